/*
 * Checks the permissions screen. Each row's button either requests its permission or opens the
 * usage-access settings, and each status icon becomes a check once its grant is in place. The
 * finish button appears only when phone state and usage access are both granted. Grants are
 * changed on the shadows, then the activity is paused and resumed because the screen re-reads its
 * state then. Finishing starts the main screen in a new, cleared task.
 */
package draletro.neodata.setup;

import static draletro.neodata.setup.Steps.click;
import static draletro.neodata.setup.Steps.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.draletro.deeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import draletro.neodata.Install;
import draletro.neodata.activities.PermissionsActivity;

/** Each row asks for its permission; finishing needs phone state and usage access. */
@RunWith(RobolectricTestRunner.class)
public class PermissionStepTest {

    /**
     * True when the status icon's drawable was created from ic_check, judged by the resource id
     * the drawable shadow recorded.
     */
    private static boolean checked(PermissionsActivity a, int iconId) {
        ImageView icon = a.findViewById(iconId);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_check;
    }

    @Test
    public void rowsAskAndFinishOpensMainScreen() {
        // Usage stats start in MODE_DEFAULT, which the screen is expected to treat as not granted.
        shadowOf(Install.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), Install.app().getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The controller is kept so the activity can be paused and resumed later to make it
        // re-check its grants.
        ActivityController<PermissionsActivity> c = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity a = c.get();
        Install.idle();
        View finish = a.findViewById(R.id.permission_finish_button);
        // Finish is hidden at first because neither required grant is present.
        assertEquals(View.GONE, finish.getVisibility());

        click(a, R.id.phone_permission_button);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        click(a, R.id.location_permission_button);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Usage access is not a runtime permission, so its row opens the system settings screen
        // instead of making a request.
        click(a, R.id.usage_permission_button);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());

        // Granting on the shadow only changes state; the pause and resume make the screen read it
        // again.
        shadowOf(Install.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        c.pause().resume();
        Install.idle();
        assertEquals(true, checked(a, R.id.phone_permission_status));
        assertEquals(false, checked(a, R.id.usage_permission_status));
        // Phone state alone does not show the finish button.
        assertEquals(View.GONE, finish.getVisibility());

        // MODE_ALLOWED for this uid and package counts as usage access.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        Install.idle();
        assertEquals(true, checked(a, R.id.usage_permission_status));
        assertEquals(false, checked(a, R.id.location_permission_status));
        // Finish shows even though location is still missing, because only phone state and usage
        // access are required.
        assertEquals(View.VISIBLE, finish.getVisibility());

        shadowOf(Install.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        c.pause().resume();
        Install.idle();
        assertEquals(true, checked(a, R.id.location_permission_status));

        finish.performClick();
        Intent main = next();
        assertEquals("draletro.neodata.activities.NeoMainActivity", main.getComponent().getClassName());
        // The equality checks the exact set of flags, so any extra flag would fail.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
    }
}
