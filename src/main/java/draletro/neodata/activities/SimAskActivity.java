/*
 * Offers two buttons, each starting a setup activity without finishing this screen, so it stays on
 * the back stack beneath the setup it opens.
 */
package draletro.neodata.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.draletro.deeta.R;

/**
 * Asks whether to follow both SIMs or one. Both SIMs go to the two-plan setup; one SIM goes to the
 * single-plan setup, the first-run one until setup is complete.
 */
public class SimAskActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_ask);

        Button bothButton = findViewById(R.id.sim_ask_both_button);
        bothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SimAskActivity.this, DualConfigPlanActivity.class));
            }
        });

        Button oneButton = findViewById(R.id.sim_ask_one_button);
        oneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The completion flag is read from the same preference file the main screen uses;
                // it defaults to false, so a missing key leads to the first-run setup.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
                if (prefs.getBoolean("sp_cfg_cpt", false)) {
                    // Once setup has been completed, the regular single-plan configuration screen
                    // is opened instead.
                    startActivity(new Intent(SimAskActivity.this, ConfigPlanActivity.class));
                } else {
                    startActivity(new Intent(SimAskActivity.this, InitialConfigActivity.class));
                }
            }
        });
    }
}
