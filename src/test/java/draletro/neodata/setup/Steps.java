/*
 * Shared helpers for the setup tests. They read the app-wide started-activity queue, turn a queued
 * intent into a running activity, type text directly or as key presses, and tap views or drop-down
 * menu items. Every tap idles the main looper afterwards, and next() idles before reading, so
 * posted work has run by the time a test checks the result. launchSetup chains these to walk from
 * the launcher through the update screen to the setup form, and customPlan builds a stored
 * custom-cycle plan.
 */
package draletro.neodata.setup;

import static draletro.neodata.Install.app;
import static draletro.neodata.Install.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;

import java.util.Calendar;

import draletro.neodata.Constants;
import draletro.neodata.Install;
import draletro.neodata.model.DataPlan;

/** Small steps the setup tests share: start what the app starts, type, tap menus. */
final class Steps {
    private Steps() {
    }

    /** The activity the app asked to start last, or null. */
    static Intent next() {
        // Idles first so launches posted by the last action are queued; each call pops one entry,
        // so repeated calls return later launches.
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Intent intent) {
        try {
            // The class is loaded from the intent's component name, and a name that is not found
            // fails the test through an AssertionError.
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T a = Robolectric.buildActivity(c, intent).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String nextName() {
        Intent i = next();
        // Null when nothing was started, which is how the validation tests prove no screen
        // followed a refused form.
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * setText bypasses key handling, so a typed point reaches the field as is, unlike keys().
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types as a keyboard does, through the field's own key handling. */
    static void keys(View field, String text) {
        // The virtual keyboard map turns each character into key down and up events, so the
        // field's input filters see every key.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(key);
        }
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Taps the container that opens a drop-down menu, then the item with that id. */
    static void pick(Activity a, int containerId, int itemId) {
        click(a, containerId);
        // The menu's ListView is found inside the latest popup window the app shows. The item is
        // matched by MenuItem id rather than position, and an id that is not in the menu fails the
        // test.
        ListView list = findList(shadowOf(app()).getLatestPopupWindow().getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** A custom-cycle plan of 1.5 GB for 20 days; start moves back ten days to midnight and opens it. */
    static DataPlan customPlan(String carrier, Calendar start) {
        start.add(Calendar.DAY_OF_MONTH, -10);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        // 1536 MB is 1.5 × 1024, which matches the 1.5 GB amount and unit set next.
        DataPlan plan = Install.plan(carrier, 1536 * Install.MB);
        plan.setDataAmount(1.5f);
        plan.setDataUnit(Constants.UNIT_GB);
        plan.setCycle_type(Constants.PLAN_CYCLE_CUSTOM);
        plan.setCycle_duration_days(20);
        plan.setStart_date(start.getTimeInMillis());
        return plan;
    }

    static AppCompatActivity launchSetup() {
        // The launcher intent opens the splash screen, which launches an update screen. Its OK
        // button launches the next screen, which is returned as the setup form.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), "draletro.neodata.activities.SplashActivity");
        Robolectric.buildActivity(draletro.neodata.activities.SplashActivity.class, launcher).setup();
        Activity update = follow(next());
        click(update, com.draletro.deeta.R.id.button_ok);
        return follow(next());
    }
}
