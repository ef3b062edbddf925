/*
 * Lets the user turn usage monitoring on or off and pick a dark-mode option for it. Both choices
 * are stored as booleans in the "sp_my_sh_pr_86" preferences file. The main switch starts
 * UsageNotificationService as a foreground service or stops it, then stores its state. The
 * dark-mode switch stores its state and, when monitoring is on, stops and restarts the service.
 * Both switches are set from the stored values before their listeners are attached, and each value
 * defaults to true when it has never been saved.
 */
package draletro.neodata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.core.content.ContextCompat;

import com.draletro.deeta.R;

import draletro.neodata.services.UsageNotificationService;

public class ToolNotificationActivity extends AppCompatActivity {

    private void startMonitoring() {
        // ContextCompat calls startForegroundService on Android 8.0 and later, and plain
        // startService before that.
        ContextCompat.startForegroundService(this, new Intent(this, UsageNotificationService.class));
    }

    private void stopMonitoring() {
        stopService( new Intent(this,UsageNotificationService.class));

    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so a
     * read right after this sees the new value.
     */
    private void savePreference(boolean value, String key){
        getApplicationContext().getSharedPreferences(
                "sp_my_sh_pr_86", MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    private boolean isDarkModeOn(){
        return getApplicationContext()
                .getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE)
                .getBoolean("sp_tool_not_dm", true);
    }

    private boolean isActivityTrackingOn(){
        return getApplicationContext()
                .getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE)
                .getBoolean("sp_tool_not_act", true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves the same as the back button.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_notification);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Switch mainSwitch = findViewById(R.id.main_switch);
        Switch darkModeSwitch = findViewById(R.id.dark_mode_switch);

        // These values are set before the listeners below exist, so restoring the saved state does
        // not start or stop the service.
        mainSwitch.setChecked(isActivityTrackingOn());
        darkModeSwitch.setChecked(isDarkModeOn());

        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    startMonitoring();
                else
                    stopMonitoring();

                savePreference(isChecked, "sp_tool_not_act");
            }
        });

        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePreference(isChecked, "sp_tool_not_dm");

                // Restart the running service so it picks up the new setting
                if(mainSwitch.isChecked()){
                    stopMonitoring();
                    startMonitoring();
                }
            }
        });
    }
}
