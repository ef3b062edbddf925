/*
 * Runs the main settings screen: a switch starts or stops FloatIndicatorService and records that
 * choice, and a list of launchable apps shows which packages are selected. A background task reads
 * the stored selection and the installed apps and builds the adapter, which the main thread then
 * attaches. Each resume checks the overlay and usage-access permissions and, if either is missing,
 * shows a dialog linking to a settings screen. On stop, the switch state and the selection are
 * written back to the shared preferences file, and the service is sent a start request again if
 * the switch is on.
 */
package draletro.neodata.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import draletro.neodata.DividerDecoration;
import draletro.neodata.PermissionUtils;
import draletro.neodata.adapters.AppListAdapter;
import draletro.neodata.model.AppInfo;
import draletro.neodata.services.FloatIndicatorService;

public class FloatMainActivity extends AppCompatActivity {

    private Switch mainSwitch;
    private RecyclerView appRecycler;
    private PackageManager packageManager;

    private AppListAdapter appListAdapter;
    /**
     * Null until the load task sets it; volatile because that task writes it on a worker thread
     * while onStop reads it on the main thread.
     */
    private volatile HashSet<String> selectedPackages;
    /**
     * Kept so onPause can dismiss the dialog. Each resume may build a new one, and without the
     * dismissal those dialogs would pile up.
     */
    private AlertDialog mPermissionDialog;

    private void startIndicatorService() {
        Intent i = new Intent(this, FloatIndicatorService.class);
        startService(i);
    }

    private void stopIndicatorService() {
        Intent i = new Intent(this, FloatIndicatorService.class);
        stopService(i);
    }

    private void setServiceActive(boolean isActive) {
        Context mContext = getApplicationContext();
        SharedPreferences mPrefs = mContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        Editor editor = mPrefs.edit();
        editor.putBoolean("sp_fnactive", isActive);
        editor.apply();
    }

    private boolean isServiceActive() {
        Context mContext = getApplicationContext();
        SharedPreferences mPrefs = mContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        // Defaults to true, so before anything is stored the switch starts on.
        return mPrefs.getBoolean("sp_fnactive", true);
    }

    private boolean isNotLaunchable(ApplicationInfo info) {
        // True when the package has no launcher entry, since getLaunchIntentForPackage returns
        // null then.
        return !(packageManager.getLaunchIntentForPackage(info.packageName) != null);
    }

    /**
     * If selectedPackages is still null because loading has not finished, the stored list is left
     * as it is. When the switch is on, startService sends another start request, so an already
     * running service is asked to start again after the list is stored.
     */
    private void saveSettings(){
        Context mContext = getApplicationContext();
        SharedPreferences mPrefs = mContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        Editor editor = mPrefs.edit();
        if (selectedPackages != null) {
            editor.putStringSet("sp_fialist", selectedPackages);
        }
        editor.apply();
        if (mainSwitch.isChecked()) {
            Intent i = new Intent(this, FloatIndicatorService.class);
            startService(i);
        }
    }

    private void persistSwitchState() {
        // Writes the same flag the switch listener writes on each toggle, so the stored value
        // matches the switch when the activity stops.
        boolean checked = mainSwitch.isChecked();
        setServiceActive(checked);
    }

    private void showPermissionDialog(boolean overlayGranted, boolean usageGranted) {
        LayoutInflater inflater = getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.dialog_permissions_view, null);

        ImageView overlayImageView = dialogLayout.findViewById(R.id.dialog_permission_overlay_image);
        ImageView usageStatsImageView = dialogLayout.findViewById(R.id.dialog_permission_usagestats_image);

        // Granted permissions get a check icon and missing ones a close icon.
        overlayImageView.setImageResource(overlayGranted ? R.drawable.ic_check : R.drawable.ic_close);
        usageStatsImageView.setImageResource(usageGranted ? R.drawable.ic_check: R.drawable.ic_close);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setNegativeButton(R.string.dialog_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Usage access is requested first, and overlay settings open only once usage
                // access is granted. The dialog appears only when something is missing, so in that
                // case the overlay permission is the missing one.
                if (!usageGranted) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(intent);
                }
            }
        });
        mPermissionDialog = builder.show();
    }

    private void checkPermissions() {
        // Both permissions are rechecked on each resume, so after the user returns from a settings
        // screen the dialog reappears only if one is still missing.
        boolean overlayGranted = PermissionUtils.canDrawOverlays(this);
        boolean usageStatsGranted = PermissionUtils.hasUsageStatsPermission(this);

        if (!overlayGranted || !usageStatsGranted) {
            showPermissionDialog(overlayGranted, usageStatsGranted);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_float_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        mainSwitch = findViewById(R.id.float_main_switch);
        appRecycler = findViewById(R.id.app_selection_recycler_view);
        packageManager = getPackageManager();

        LinearLayout progressBar = findViewById(R.id.app_selection_progressbar);


        // Set before the listener is attached, so restoring the stored state does not start or
        // stop the service.
        mainSwitch.setChecked(isServiceActive());
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startIndicatorService();
                } else {
                    stopIndicatorService();
                }
                // Persisted at once, so the stored flag follows each toggle and not just onStop.
                setServiceActive(isChecked);
            }
        });
        MainAppLoadTask appLoadTask = new MainAppLoadTask();
        appLoadTask.execute(progressBar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null until the first dialog has been shown.
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPermissions();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stores the switch state first, then the selection; saveSettings also reads the switch to
        // decide whether to send the start request.
        persistSwitchState();
        saveSettings();
    }

    private class MainAppLoadTask extends AsyncTask<LinearLayout, Void, Void> {

        private LinearLayout progressView;

        @Override
        protected Void doInBackground(LinearLayout... param) {
            progressView = param[0];

            Context mContext = getApplicationContext();
            SharedPreferences mPrefs = mContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

            List<ApplicationInfo> installedAppsList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            // Copied into a new HashSet because the set that SharedPreferences returns must not be
            // modified. The copy is what the adapter receives and what saveSettings later stores.
            selectedPackages = new HashSet<>(mPrefs.getStringSet("sp_fialist", new HashSet<String>()));
            ArrayList<AppInfo> apps = new ArrayList<>();

            // With no stored selection, setChecked is skipped and each AppInfo keeps the checked
            // state it was constructed with; otherwise only stored packages are checked.
            boolean prefsAreEmpty = selectedPackages.isEmpty();

            for (ApplicationInfo info : installedAppsList) {
                if (isNotLaunchable(info)) {
                    continue;
                }
                AppInfo a = new AppInfo();
                a.setAppName(info.loadLabel(packageManager).toString());
                a.setPackageName(info.packageName);
                a.setIcon(info.loadIcon(packageManager));
                if (!prefsAreEmpty) {
                    a.setChecked(selectedPackages.contains(a.getPackageName()));
                }
                apps.add(a);
            }

            // Uses AppInfo's natural ordering rather than the checked-first comparator of the
            // other screens.
            Collections.sort(apps);

            appListAdapter = new AppListAdapter(FloatMainActivity.this, apps, selectedPackages);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Runs on the main thread, so views are updated here rather than in doInBackground.
            progressView.setVisibility(View.GONE);
            appRecycler.setAdapter(appListAdapter);
            appRecycler.setLayoutManager(new LinearLayoutManager(FloatMainActivity.this));
            appRecycler.addItemDecoration(new DividerDecoration(FloatMainActivity.this, R.drawable.divider_left_margin));
        }
    }
}
