/*
 * Walks a fresh install from the launcher through the update notes to plan setup, then launches
 * again to check that the notes are not shown twice. Each step builds an activity, reads the
 * intent it started from Robolectric's records, and builds the next screen from that intent.
 */
package draletro.neodata.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.draletro.deeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * No plan or preference state is set, so the run starts from an empty install.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * A fresh install on a one-SIM phone: launcher -> update notes -> OK -> plan setup; the next
     * launch of the same version skips the notes.
     */
    @Test
    public void freshInstallShowsUpdateNotesThenPlanSetup() {
        // Resolves the launcher intent against the manifest, as the home screen would, and checks
        // that the first match is the splash.
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        // On a fresh install, the splash starts the update notes first.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());

        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        update.findViewById(R.id.button_ok).performClick();
        // Idles the main looper so that work posted by the OK click runs before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(InitialConfigActivity.class.getName(), next.getComponent().getClassName());

        // Launching again with the same intent skips the notes, so OK must have recorded this
        // version as seen. No plan exists yet, so setup comes next.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(InitialConfigActivity.class.getName(), next.getComponent().getClassName());
    }
}
