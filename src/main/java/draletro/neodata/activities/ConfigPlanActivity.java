/*
 * Hosts the single-plan setup screen: on first creation it places a PlanConfigFragment, built with
 * 0 and null, in the fragment container. As the ResetListener it ends with RESULT_OK once onReset
 * is called, and up in the toolbar acts like back.
 */
package draletro.neodata.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.draletro.deeta.R;

import draletro.neodata.listeners.ResetListener;
import draletro.neodata.ui.PlanConfigFragment;

public class ConfigPlanActivity extends androidx.appcompat.app.AppCompatActivity implements ResetListener {

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves as back: the activity closes through onBackPressed before the superclass
        // handles navigation.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onReset() {
        // The Intent carries no extras, so the caller learns only the result code.
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_plan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (findViewById(R.id.fragment_container) != null) {
            // A non-null state means the fragment manager restores the earlier fragment itself;
            // adding another here would stack a second copy in the container.
            if (savedInstanceState != null) {
                return;
            }
            PlanConfigFragment planConfigFragment = PlanConfigFragment.newInstance(0, null);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, planConfigFragment)
                    .commit();
        }
    }
}
