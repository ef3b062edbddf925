/*
 * Fills two text views from the app's own PackageInfo: the label loaded through the package
 * manager, and the version name inserted into a formatted string resource.
 */
package draletro.neodata.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draletro.deeta.R;

/**
 * Shows the app's name and version, both read from the package info.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView nameView = findViewById(R.id.about_app_name);
        TextView versionView = findViewById(R.id.about_version);
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            nameView.setText(packageInfo.applicationInfo.loadLabel(packageManager));
            versionView.setText(getString(R.string.about_version, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
