/*
 * Guards dual-SIM setup behind READ_PHONE_STATE. The OK button moves on at once when the
 * permission is held and otherwise asks for it through requestPhonePermission; a grant in
 * onRequestPermissionsResult moves on the same way. Moving on depends on the active SIM count. Two
 * or more SIMs lead to SimAskActivity, or on versions above P to a warning dialog that ends in
 * InitialConfigActivity; fewer lead straight to InitialConfigActivity. The two flags record that a
 * plain request was made and that app details settings were opened after a permanent refusal.
 */
package draletro.neodata.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.draletro.deeta.R;

import draletro.neodata.Constants;
import draletro.neodata.PermissionUtils;
import draletro.neodata.SimUtils;

public class DualSimPermissionActivity extends AppCompatActivity {
    /**
     * Set only by the plain request branch; the denial handler acts on it.
     */
    private boolean permissionRequested = false;
    /**
     * Once true, later OK clicks without the permission open app details settings instead of
     * requesting, whenever no rationale is due.
     */
    private boolean settingsOpened = false;

    private void requestPhonePermission() {
        // Below API 23 this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A rationale is due after an earlier denial, so the system dialog can still appear
            // and the request is repeated.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE);
            } else if (settingsOpened) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE);
                permissionRequested = true;
            }
        }
    }

    private void proceedAfterPermission() {
        if (SimUtils.getActiveSimCount(this) >= 2) {
            // SDK above P is Android 10 or later; after the warning the user goes to the
            // single-plan config instead of the SIM choice.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                showAndroid10Warning();
            else
                openSimAskScreen();
        } else {
            openInitialConfig();
        }
    }

    private void openSimAskScreen() {
        Intent intent = new Intent(this, SimAskActivity.class);
        startActivity(intent);
    }

    private void openInitialConfig() {
        Intent intent = new Intent(this, InitialConfigActivity.class);
        startActivity(intent);
    }

    private void showAndroid10Warning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Android 10 incompatibility")
                .setMessage(R.string.dual_sim_android_10)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Pressing OK continues to single-plan setup.
                        openInitialConfig();
                    }
                });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_sim_permission);
        Button btnOk = findViewById(R.id.button_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionUtils.hasPhoneStatePermission(DualSimPermissionActivity.this)) {
                    proceedAfterPermission();
                } else {
                    requestPhonePermission();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE:
                // An empty grantResults, as when the request is cancelled, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    proceedAfterPermission();
                } else {
                    // A denial with no rationale after this screen's own request means the system
                    // will not show the dialog again. App details settings open once, and from
                    // then on requestPhonePermission takes its settings branch.
                    if (permissionRequested && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                        if (!settingsOpened) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                        settingsOpened = true;
                    }
                }
                return;
        }
    }
}
