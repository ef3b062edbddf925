/*
 * Follows the launcher through the splash screen to the main screen on an install that already has
 * a plan and has seen this version's notes. It then selects each tab in turn and checks which
 * fragment fills the shared container. For some tabs it also checks one known string. Each step
 * settles pending work before reading views.
 */
package draletro.neodata.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.draletro.deeta.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import draletro.neodata.Constants;
import draletro.neodata.Install;
import draletro.neodata.ui.MainUsageFragment;
import draletro.neodata.ui.SettingsFragment;
import draletro.neodata.ui.ToolsFragment;
import draletro.neodata.ui.UsageFragment;

/**
 * Runs on a screen 2000dp tall, set by the resource qualifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainScreenTest {

    @Before
    public void setUp() {
        Install.backgroundTasks();
    }

    /** On a set-up install the launcher lands on the main screen, which switches tabs. */
    @Test
    public void launcherOpensMainScreenWhichSwitchesBetweenItsTabs() throws Exception {
        // With a saved plan and a stored last-update code that matches the installed version, the
        // splash is expected to go straight to the main screen rather than to the update notes or
        // setup.
        Install.single(Install.plan("Carrier A", 1024 * Install.MB));
        long versionCode = Install.app().getPackageManager()
                .getPackageInfo(Install.app().getPackageName(), 0).getLongVersionCode();
        // commit() writes synchronously, so the value is stored before the splash reads it.
        Install.prefs().edit().putLong(Constants.SP_LAST_UPDATE_CODE, versionCode).commit();

        Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = shadowOf(Install.app()).getNextStartedActivity();
        assertEquals(NeoMainActivity.class.getName(), next.getComponent().getClassName());

        NeoMainActivity main = Robolectric.buildActivity(NeoMainActivity.class, next).setup().get();
        Install.settle();
        // The first tab is expected to show UsageFragment with the saved plan's carrier name.
        assertTrue(shown(main) instanceof UsageFragment);
        assertTrue(Install.texts(main.findViewById(R.id.fragment_container)).contains("Carrier A"));

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Indexed by tab position: 0 usage, 1 main usage, 2 tools, 3 settings.
        Class<?>[] pages = {UsageFragment.class, MainUsageFragment.class, ToolsFragment.class,
                SettingsFragment.class};
        // Visits tabs 1, 2 and 3 and ends on 0, so returning to the first tab is checked as well
        // as leaving it.
        for (int i : new int[] {1, 2, 3, 0}) {
            tabs.getTabAt(i).select();
            Install.settle();
            assertEquals(pages[i], shown(main).getClass());
            List<String> texts = Install.texts(main.findViewById(R.id.fragment_container));
            // The tools and settings tabs are each spot-checked by one known string.
            if (i == 2)
                assertTrue(texts.contains(main.getString(R.string.tool_title_notification)));
            if (i == 3)
                assertTrue(texts.contains(main.getString(R.string.settings_data)));
        }
    }

    /**
     * Returns the fragment currently in the container, or null if there is none.
     */
    private static Fragment shown(NeoMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
