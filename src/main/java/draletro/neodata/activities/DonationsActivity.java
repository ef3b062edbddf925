/*
 * Shows the donor list in a vertical RecyclerView fed by DonatorsAdapter, sliding in on open and
 * out on back.
 */
package draletro.neodata.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import draletro.neodata.adapters.DonatorsAdapter;

/**
 * Lists donors through DonatorsAdapter.
 */
public class DonationsActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so the reverse slide applies to the closing transition.
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the layout is set so the entry animation applies to this screen's opening.
        overridePendingTransition(R.anim.enter,R.anim.exit);
        setContentView(R.layout.activity_donations);
        RecyclerView recyclerView =findViewById(R.id.donators);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DonatorsAdapter donatorAdapter = new DonatorsAdapter();
        recyclerView.setAdapter(donatorAdapter);
    }
}
