/*
 * Shows the update notes and a list from UpdatesAdapter, then decides where the app goes next when
 * OK is tapped. If the setup key is stored and both phone-state and usage-stats permissions are
 * granted, it opens NeoMainActivity. Otherwise it sends the user to DualSimPermissionActivity on
 * devices with two or more phone slots, and to InitialConfigActivity on the rest. Every
 * destination is started in a new, cleared task.
 */
package draletro.neodata.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import draletro.neodata.PermissionUtils;
import draletro.neodata.adapters.UpdatesAdapter;

public class UpdateActivity extends AppCompatActivity {
    private SharedPreferences prefs;

    private boolean hasPermissions(){
        return PermissionUtils.hasPhoneStatePermission(this) &&
                PermissionUtils.hasUsageStatsPermission(this);
    }

    /**
     * Only the presence of the key counts; its stored value is not read.
     */
    private boolean isConfigured(){
        return prefs.contains("sp_cfg_cpt");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        prefs = getApplicationContext().getSharedPreferences(
                "sp_my_sh_pr_86",
                MODE_PRIVATE);

        // The two arguments fill the placeholders in the update_notes string resource.
        String updateNotes = getString(R.string.update_notes,
                "2.7.4", "15/06/2021");

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setAdapter(new UpdatesAdapter(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        TextView textView = findViewById(R.id.updates_text);
        textView.setText(updateNotes);

        Button button = findViewById(R.id.button_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isConfigured() && hasPermissions()){
                    Intent intent = new Intent(UpdateActivity.this,
                            NeoMainActivity.class);
                    // Clearing the task removes this screen from the back stack, so pressing back
                    // does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else {
                    Intent intent;

                    TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // Stays 1 when no TelephonyManager is available, which leads to the single-SIM
                    // setup.
                    int phoneCount = 1;
                    if (tMgr != null) {
                        phoneCount = tMgr.getPhoneCount();
                    }

                    // Two or more slots, for example 2 on a dual-SIM phone, go to the dual-SIM
                    // permission screen first.
                    if (phoneCount >= 2) {
                        intent = new Intent(UpdateActivity.this,
                                DualSimPermissionActivity.class);
                    } else
                        intent = new Intent(UpdateActivity.this,
                                InitialConfigActivity.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }
}
