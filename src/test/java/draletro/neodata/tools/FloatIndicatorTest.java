/*
 * Covers the floating usage indicator from its tools card to its overlay. The first tap leads to
 * an intro that stores the default watched-app set, and later taps skip straight to the main
 * screen. The main screen asks for overlay permission, starts and stops the service from its
 * switch, and writes edits to the watched list when it stops. The service test feeds network type
 * and foreground events and advances the main looper, showing an overlay with the app's mobile
 * usage for a few seconds. The overlay is shown only for a watched app on mobile data.
 */
package draletro.neodata.tools;

import static draletro.neodata.Install.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import draletro.neodata.activities.FloatIntroActivity;
import draletro.neodata.activities.FloatMainActivity;
import draletro.neodata.services.FloatIndicatorService;
import draletro.neodata.usage.FloatIndicator;

@RunWith(RobolectricTestRunner.class)
public class FloatIndicatorTest {

    @Before
    public void setUp() {
        // A direct executor runs AsyncTask work at once, so app lists load before the tests lay
        // them out.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        // Clears the indicator's static "instance" field, so state held by one test is not seen by
        // the next.
        ReflectionHelpers.setStaticField(FloatIndicator.class, "instance", null);
        // Uids 10050 and 10051 tie these packages to the usage that mobile() records per uid.
        installApp(10050, "com.whatsapp", null);
        installApp(10051, "org.example.notes", null);
    }

    @Test
    public void introStoresUsualAppsThenMainScreenRunsTheServiceAndEditsTheList() throws Exception {
        single(plan("Carrier", 1000 * MB));
        Intent first = CoverageMapTest.tapTool(1);
        assertEquals(FloatIntroActivity.class.getName(), first.getComponent().getClassName());

        FloatIntroActivity intro = Robolectric.buildActivity(FloatIntroActivity.class, first).setup().get();
        idle();
        Button next = intro.findViewById(R.id.intro_indicators_next_button);
        next.performClick();
        // Two taps pass the intro, which stores a set holding only the uid-10050 package even
        // though both apps are installed, then launches the main screen.
        next.performClick();
        assertEquals(Set.of("com.whatsapp"), prefs().getStringSet("sp_fialist", null));
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(FloatMainActivity.class.getName(), main.getComponent().getClassName());
        // Once the intro has run, the same card goes straight to the main screen.
        assertEquals(FloatMainActivity.class.getName(), CoverageMapTest.tapTool(1).getComponent().getClassName());

        // With overlays refused, the main screen opens a dialog whose positive button sends the
        // user to the system overlay settings.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<FloatMainActivity> controller = Robolectric.buildActivity(FloatMainActivity.class, main).setup();
        FloatMainActivity activity = controller.get();
        idle();
        Dialog permissions = ShadowDialog.getLatestDialog();
        assertTrue(permissions.isShowing());
        ((android.app.AlertDialog) permissions).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        Switch onOff = activity.findViewById(R.id.float_main_switch);
        // Turning the switch off stops the service and turning it back on starts it; each
        // assertion pops one queue entry.
        onOff.setChecked(false);
        assertEquals(FloatIndicatorService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        onOff.setChecked(true);
        assertEquals(FloatIndicatorService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        RecyclerView list = activity.findViewById(R.id.app_selection_recycler_view);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.row_text).equals("org.example.notes")) row.performClick();
        }
        // Stopping the screen is what writes the edited list and the switch state.
        controller.pause().stop();
        // a restart reads the list back from the stored file
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        assertEquals(Set.of("com.whatsapp", "org.example.notes"), prefs().getStringSet("sp_fialist", null));
        assertTrue(prefs().getBoolean("sp_fnactive", false));
    }

    @Test
    public void leavingTheMainScreenBeforeTheAppsLoadKeepsTheStoredList() {
        // A no-op executor keeps the app list from ever loading, so leaving must not overwrite the
        // stored set with an empty one.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        prefs().edit().putStringSet("sp_fialist", Set.of("com.whatsapp")).commit();
        Robolectric.buildActivity(FloatMainActivity.class).setup().pause().stop();
        assertEquals(Set.of("com.whatsapp"), prefs().getStringSet("sp_fialist", null));
    }

    @Test
    public void watchedAppOnMobileDataShowsItsUsageForAFewSeconds() {
        single(plan("Carrier", 1000 * MB));
        // 300 MB of mobile usage for uid 10050 against the 1000 MB plan gives the 30 percent
        // progress checked below.
        mobile(10050, 300 * MB);
        prefs().edit().putStringSet("sp_fialist", Set.of("com.whatsapp")).commit();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        Robolectric.buildService(FloatIndicatorService.class).create().startCommand(0, 1);

        network(connectivity, ConnectivityManager.TYPE_MOBILE);
        shadowOf(usage).addEvent("com.whatsapp", System.currentTimeMillis() - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // After two seconds the foreground event has been seen and one overlay view is attached,
        // showing "300 MB" and progress 30, that is 300 / 1000 × 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<View> shown = windows.getViews();
        assertEquals(1, shown.size());
        assertEquals("300 MB", text(shown.get(0), R.id.float_indicator_app_usage));
        assertEquals(30, ((ProgressBar) shown.get(0).findViewById(R.id.float_indicator_progress_bar)).getProgress());
        // Three more seconds, five in all, and the overlay has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(windows.getViews().isEmpty());

        // The unwatched app comes forward first. Then, on Wi-Fi, the watched app comes forward,
        // and neither case may show an overlay.
        shadowOf(usage).addEvent("org.example.notes", System.currentTimeMillis() - 50, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        network(connectivity, ConnectivityManager.TYPE_WIFI);
        shadowOf(usage).addEvent("com.whatsapp", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(windows.getViews().isEmpty());
    }

    /**
     * Reports a connected, available network of the given type with subtype 0 as the active one.
     */
    private static void network(ConnectivityManager connectivity, int type) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
