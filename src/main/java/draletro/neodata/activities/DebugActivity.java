/*
 * Opens the system usage-access settings if any activity handles that intent, and writes to a text
 * view whether the screen was found. It then checks READ_PHONE_STATE: when a rationale is due it
 * shows a toast, otherwise it requests the permission. The result callback shows the same toast
 * only on refusal.
 */
package draletro.neodata.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.draletro.deeta.R;

import draletro.neodata.Constants;

public class DebugActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        // Receives the status message about the settings screen.
        TextView textView = findViewById(R.id.content6);
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

        // The settings screen opens only when some activity can handle the usage-access intent;
        // the text reports which case applies.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent,89);
            textView.setText("Se encontr\u00f3 intent");
        }else {
            textView.setText("Please open settings, your model can't be forced to open it");

        }
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            setContentView(R.layout.activity_debug);
        } else {
            // A rationale is due after an earlier denial; in that case only a toast is shown and
            // no request is made on this run.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                Toast.makeText(this,"Permissions needed to show debug log",Toast.LENGTH_SHORT).show();
            } else {
                // The request code must match the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes fall through the switch and nothing is done.
        switch (requestCode){
            case Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE:
                // An empty grantResults, as when the request is cancelled, counts as a refusal and
                // shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                   Toast.makeText(this,"Permissions needed to show debug log",Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }
}
