package draletro.neodata.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.draletro.deeta.R;

import draletro.neodata.listeners.ResetListener;
import draletro.neodata.ui.PlanConfigFragment;

/**
 * First-run setup of a single plan. Once the fragment has saved the plan, the permission step
 * follows.
 */
public class InitialConfigActivity extends AppCompatActivity implements ResetListener {

    @Override
    public void onReset() {
        startActivity(new Intent(this, PermissionsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_config);

        // On recreation the fragment manager restores the fragment itself.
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
