/*
 * Picks the first screen from stored preferences, the installed version code and permission
 * checks, then finishes itself without showing a layout. The checks run in a fixed order: a
 * changed version code wins, then completed setup with both permissions, then dual-SIM detection,
 * and single-plan setup otherwise.
 */
package draletro.neodata.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;

import draletro.neodata.Constants;
import draletro.neodata.PermissionUtils;
import draletro.neodata.SimUtils;

/**
 * The launcher, also opened by every notification. Shows the update notes once per app version;
 * otherwise goes where the update notes' OK button leads. Either way the task is cleared.
 */
public class SplashActivity extends AppCompatActivity {

    private long getVersionCode() {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                Constants.SHAREDPREFERENCES_FILE, MODE_PRIVATE);

        long versionCode = getVersionCode();
        Intent intent;
        // A missing key reads -1, so a fresh install also counts as a new version. For example,
        // stored 41 and installed 42 opens the notes and stores 42, so the next launch passes this
        // check.
        if (prefs.getLong(Constants.SP_LAST_UPDATE_CODE, -1L) != versionCode) {
            prefs.edit().putLong(Constants.SP_LAST_UPDATE_CODE, versionCode).apply();
            intent = new Intent(this, UpdateActivity.class);
        } else if (prefs.contains(Constants.SP_CONFIG_COMPLETE)
                && PermissionUtils.hasPhoneStatePermission(this)
                && PermissionUtils.hasUsageStatsPermission(this)) {
            intent = new Intent(this, NeoMainActivity.class);
        } else if (SimUtils.hasDualSim(this)) {
            intent = new Intent(this, DualSimPermissionActivity.class);
        } else {
            intent = new Intent(this, InitialConfigActivity.class);
        }
        // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
