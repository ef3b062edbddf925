package draletro.neodata.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.draletro.deeta.R;

import draletro.neodata.listeners.ResetListener;
import draletro.neodata.ui.PermissionFragment;

/**
 * The permission step after setup. The fragment's finish button opens the main screen, clearing
 * the task so Back cannot return to setup.
 */
public class PermissionsActivity extends AppCompatActivity implements ResetListener {

    @Override
    public void onReset() {
        Intent intent = new Intent(this, NeoMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        if (savedInstanceState != null) {
            return;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, PermissionFragment.newInstance())
                .commit();
    }
}
