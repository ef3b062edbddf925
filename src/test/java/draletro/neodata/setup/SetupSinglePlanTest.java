/*
 * Drives the one-plan setup screen in Robolectric the way a user would. Each test fills the form
 * by typing, tapping drop-down menus and confirming date, time or calendar dialogs, then taps
 * next. It reads back the JSON plan the screen stored in preferences and checks that the
 * permissions screen is launched next. Steps and Install supply the launching, typing and looper
 * idling, and savedPlan is the single read-back point. Dates are compared in whole seconds because
 * the test calendars still carry their milliseconds.
 */
package draletro.neodata.setup;

import static draletro.neodata.setup.Steps.click;
import static draletro.neodata.setup.Steps.keys;
import static draletro.neodata.Install.idle;
import static draletro.neodata.setup.Steps.next;
import static draletro.neodata.setup.Steps.nextName;
import static draletro.neodata.setup.Steps.pick;
import static draletro.neodata.Install.prefs;
import static draletro.neodata.setup.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import draletro.neodata.ByteUnit;
import draletro.neodata.Constants;
import draletro.neodata.Install;
import draletro.neodata.activities.ConfigPlanActivity;
import draletro.neodata.activities.FreeAppsConfigActivity;
import draletro.neodata.activities.InitialConfigActivity;
import draletro.neodata.activities.PermissionsActivity;

/** One plan on a one-SIM phone, from the launcher to the permission step. */
@RunWith(RobolectricTestRunner.class)
public class SetupSinglePlanTest {

    /**
     * Callers reach this only after tapping next, so the flag check proves the form actually
     * saved. The profile type must be 0 for this one-plan setup before the stored string is parsed
     * as an object.
     */
    private static JsonObject savedPlan() {
        assertTrue(prefs().getBoolean(Constants.SP_CONFIG_COMPLETE, false));
        assertEquals(0, prefs().getInt(Constants.SP_PLAN_PROFILE_TYPE, -1));
        return JsonParser.parseString(prefs().getString(Constants.SP_PLAN_SINGLE, null)).getAsJsonObject();
    }

    /**
     * Lays the list out first, because findViewHolderForAdapterPosition gives null for a row that
     * has not been laid out yet.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        Install.layout(list);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** A past day, picked in the date dialog the container opens. */
    private static Calendar pickDate(Activity a, int containerId) {
        Calendar day = Calendar.getInstance();
        // Five days back keeps the day in the past. The returned calendar keeps the current time
        // of day, so callers reset the hour, minute and second fields before comparing.
        day.add(Calendar.DAY_OF_MONTH, -5);
        click(a, containerId);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, and so is the month that updateDate takes, so the value
        // passes through unchanged.
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's date listener post its update to the form before the caller reads it.
        idle();
        return day;
    }

    /** Adds a group of one app with a 300 MB allowance through the app picker. */
    private static void addFreeAppGroup(AppCompatActivity setup) {
        // Uid 10060 gives the picker one known package to find among the installed apps.
        Install.installApp(10060, "com.example.free", null);
        // Runs AsyncTask work on the calling thread, so the picker's app list is filled before its
        // RecyclerView is laid out.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        click(setup, R.id.free_apps_container);
        // The request is kept so the picker's result can later be delivered against the same
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(setup).getNextStartedActivityForResult();
        // Also pops the picker's launch from the app-wide queue, so the final nextName() check
        // sees only what the next button starts.
        next();
        FreeAppsConfigActivity picker =
                Robolectric.buildActivity(FreeAppsConfigActivity.class, request.intent).setup().get();
        idle();
        RecyclerView apps = picker.findViewById(R.id.recyclerview);
        Install.layout(apps);
        // Taps only the row whose label matches the installed package, leaving every other listed
        // app unselected.
        for (int i = 0; i < apps.getChildCount(); i++) {
            View item = apps.getChildAt(i);
            if ("com.example.free".contentEquals(((TextView) item.findViewById(R.id.row_text)).getText())) {
                item.performClick();
            }
        }
        // A lone point is not a number, so done must show the limit error toast and leave the
        // picker open without a result.
        type(picker, R.id.data_qty, ".");
        click(picker, R.id.button_done);
        assertEquals(picker.getString(R.string.free_apps_config_error_limit), ShadowToast.getTextOfLatestToast());
        type(picker, R.id.data_qty, "300");
        click(picker, R.id.button_done);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Delivers the picker's result intent back to the setup screen as the system would, which
        // is what adds the group to its list.
        shadowOf(setup).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
    }

    @Test
    public void monthlyPlanWithBillDayLimitsAndFreeAppGroup() {
        AppCompatActivity setup = Steps.launchSetup();
        assertTrue(setup instanceof InitialConfigActivity);

        type(setup, R.id.data_qty, "2");
        pick(setup, R.id.data_unit_container, R.id.gb);

        // Position 14 in the calendar grid is the 15th day, because positions count from 0.
        // Picking it closes the dialog fragment and writes "15" to the bill date field.
        click(setup, R.id.bill_date_container);
        Fragment calendar = setup.getSupportFragmentManager().findFragmentByTag("CalendarDialog");
        row(calendar.getView().findViewById(R.id.calendar_grid), 14).itemView.performClick();
        idle();
        assertNull(setup.getSupportFragmentManager().findFragmentByTag("CalendarDialog"));
        assertEquals("15", ((TextView) setup.findViewById(R.id.postpaid_bill_date)).getText().toString());

        click(setup, R.id.perday_checkbox);
        // the limits take whole numbers: a typed point is refused
        keys(setup.findViewById(R.id.daily_limit), "10.0");
        click(setup, R.id.hotspot_checkbox);
        // Keyed as "1.", the point is dropped and 1 remains; with GB picked next this is stored as
        // one GB multiplier.
        keys(setup.findViewById(R.id.hotspot_limit), "1.");
        pick(setup, R.id.hotspot_limit_container, R.id.gb);

        addFreeAppGroup(setup);
        RecyclerView groups = setup.findViewById(R.id.recycler_free_apps);
        assertEquals(1, groups.getAdapter().getItemCount());
        // Deleting the only group empties the list, and the snackbar's action then restores it.
        // This shows that the undo puts back the same group before saving.
        row(groups, 0).itemView.findViewById(R.id.delete_group).performClick();
        idle();
        assertEquals(0, groups.getAdapter().getItemCount());
        setup.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(1, groups.getAdapter().getItemCount());

        click(setup, R.id.button_next);
        JsonObject plan = savedPlan();
        assertEquals(0, plan.get("plan_type").getAsInt());
        assertEquals(0, plan.get("cycle_type").getAsInt());
        assertEquals(15, plan.get("postpaid_billdate").getAsInt());
        assertEquals(2f, plan.get("data_amount").getAsFloat(), 0f);
        // The GB item picked above is stored as unit 1, and plan type 0 with cycle type 0 are the
        // defaults left untouched.
        assertEquals(1, plan.get("data_unit").getAsInt());
        assertEquals(2 * ByteUnit.GB.getMultiplier(), plan.get("raw_data_amount").getAsLong());
        assertTrue(plan.get("is_perday_set").getAsBoolean());
        // The keyed 10.0 lost its point and became 100, which is read as MB, so 100 MB in bytes is
        // expected.
        assertEquals(100 * ByteUnit.MB.getMultiplier(), plan.get("daily_limit_bytes").getAsLong());
        assertTrue(plan.get("is_hotspot_set").getAsBoolean());
        assertEquals(ByteUnit.GB.getMultiplier(), plan.get("hotspot_limit_bytes").getAsLong());
        // The free app groups are stored as a JSON string inside the plan, so they are parsed a
        // second time to reach the first group.
        JsonObject group = JsonParser.parseString(plan.get("free_apps").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("com.example.free", group.getAsJsonArray("packages").get(0).getAsString());
        assertEquals(300 * ByteUnit.MB.getMultiplier(), group.get("dataLimit").getAsLong());
        assertEquals(PermissionsActivity.class.getName(), nextName());
    }

    @Test
    public void customCycleWithUnlimitedData() {
        AppCompatActivity setup = Steps.launchSetup();
        // Unlimited data with no amount typed must still pass validation, storing 0 raw bytes.
        click(setup, R.id.checkbox_unlimited);
        pick(setup, R.id.bill_cycle_container, R.id.custom);
        type(setup, R.id.postpaid_custom_duration, "10");
        // picking the start keeps the typed duration
        Calendar start = pickDate(setup, R.id.postpaid_custom_start_date_container);
        click(setup, R.id.button_next);

        JsonObject plan = savedPlan();
        assertTrue(plan.get("is_unlimited_data").getAsBoolean());
        assertEquals(0, plan.get("raw_data_amount").getAsLong());
        // Cycle type 3 is what the custom menu item is saved as.
        assertEquals(3, plan.get("cycle_type").getAsInt());
        assertEquals(10, plan.get("cycle_duration_days").getAsInt());
        // The stored start is midnight of the picked day. Milliseconds are left in both values and
        // removed by the division by 1000.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        assertEquals(start.getTimeInMillis() / 1000, plan.get("start_date").getAsLong() / 1000);
        assertEquals(PermissionsActivity.class.getName(), nextName());
    }

    @Test
    public void prepaidPlanWithStartTimeAndDuration() {
        AppCompatActivity setup = Steps.launchSetup();
        // With no unit picked, 500 is read as MB, which the raw amount check below confirms.
        type(setup, R.id.data_qty, "500");
        pick(setup, R.id.plan_type_container, R.id.prepaid_type);
        Calendar start = pickDate(setup, R.id.start_date_container);
        click(setup, R.id.start_time_container);
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(14, 30);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("14:30", ((TextView) setup.findViewById(R.id.prepaid_start_time)).getText().toString());
        type(setup, R.id.prepaid_duration, "30");
        click(setup, R.id.button_next);

        JsonObject plan = savedPlan();
        assertEquals(1, plan.get("plan_type").getAsInt());
        assertEquals(500 * ByteUnit.MB.getMultiplier(), plan.get("raw_data_amount").getAsLong());
        assertEquals(30, plan.get("cycle_duration_days").getAsInt());
        // The prepaid start joins the picked date with the 14:30 time, seconds zeroed.
        start.set(Calendar.HOUR_OF_DAY, 14);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        assertEquals(start.getTimeInMillis() / 1000, plan.get("start_date").getAsLong() / 1000);
        // The end is midnight 31 days after the start day. For example, a start five days ago with
        // a 30-day duration ends at the midnight that begins day 26 from today.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.add(Calendar.DAY_OF_YEAR, 31);
        assertEquals(start.getTimeInMillis() / 1000, plan.get("end_date").getAsLong() / 1000);
        assertFalse(plan.get("is_unlimited_data").getAsBoolean());
        assertEquals(PermissionsActivity.class.getName(), nextName());
    }

    /** A saved custom plan reopens with its fractional amount and its own start, and keeps both. */
    @Test
    public void savedCustomPlanReopensWithItsAmountAndStart() {
        Calendar start = Calendar.getInstance();
        // customPlan moves start back ten days to midnight, so start now holds the exact start the
        // saved plan must keep.
        Install.single(Steps.customPlan("Carrier A", start));

        AppCompatActivity config = Robolectric.buildActivity(ConfigPlanActivity.class).setup().get();
        idle();
        // The fractional 1.5 amount must reach the field unrounded, and saving unchanged must keep
        // both it and the start.
        assertEquals("1.5", Install.text(config.getWindow().getDecorView(), R.id.data_qty));
        click(config, R.id.button_next);
        JsonObject plan = savedPlan();
        assertEquals(1.5f, plan.get("data_amount").getAsFloat(), 0f);
        assertEquals(start.getTimeInMillis() / 1000, plan.get("start_date").getAsLong() / 1000);
    }
}
