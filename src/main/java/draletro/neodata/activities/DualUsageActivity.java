/*
 * Shows usage for one plan by placing a UsageFragment, built from the "planId" extra, in the
 * fragment container. The screen has a toolbar with an up arrow and slide animations on entry and
 * on back.
 */
package draletro.neodata.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.draletro.deeta.R;

import draletro.neodata.ui.UsageFragment;

public class DualUsageActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so the reverse slide applies to the closing transition.
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.enter,R.anim.exit);
        setContentView(R.layout.activity_dual_usage);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Defaults to 0 when the extra is absent.
        int planId = getIntent().getIntExtra("planId",0);

        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager restores the earlier UsageFragment, so none is
            // added.
            if (savedInstanceState != null) {
                return;
            }
            UsageFragment usageFragment = UsageFragment.newInstance(planId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, usageFragment)
                    .commit();
        }
    }
}
