/*
 * Shows the dual-SIM message screen, whose single button starts InitialConfigActivity.
 */
package draletro.neodata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.draletro.deeta.R;

public class DualSimMessageActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in animation applied to this screen's opening.
        overridePendingTransition(R.anim.enter,R.anim.exit);
        setContentView(R.layout.activity_dual_sim_message);
        Button configPlanButton = findViewById(R.id.config_button);
        configPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DualSimMessageActivity.this,InitialConfigActivity.class);
                // NEW_TASK with CLEAR_TASK makes InitialConfigActivity the root of a fresh task,
                // so back from it cannot reach this screen or any earlier one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }
}
