/*
 * Checks that the plan form rejects each kind of bad input. For each case it opens a fresh setup
 * screen, applies the input, taps next and expects the matching toast. The stored plan must stay
 * as it was, and no further activity may be started. The cases cover an empty or non-numeric
 * amount, a checked limit left empty or at zero, and missing or zero custom and prepaid durations.
 * They also cover a stored monthly plan whose bill day is 0.
 */
package draletro.neodata.setup;

import static draletro.neodata.setup.Steps.click;
import static draletro.neodata.setup.Steps.nextName;
import static draletro.neodata.setup.Steps.pick;
import static draletro.neodata.Install.prefs;
import static draletro.neodata.setup.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.appcompat.app.AppCompatActivity;

import com.draletro.deeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import draletro.neodata.Constants;
import draletro.neodata.Install;
import draletro.neodata.activities.InitialConfigActivity;

/** The plan form refuses bad input with its own message and saves nothing. */
@RunWith(RobolectricTestRunner.class)
public class SetupValidationTest {

    /**
     * The stored plan is read before the screen opens, so "unchanged" compares against whatever
     * the test put there, null included. The screen is built directly instead of through the
     * launcher. nextName() drains one queued launch and must find none.
     */
    private static void refuses(int message, Consumer<AppCompatActivity> input) {
        String before = prefs().getString(Constants.SP_PLAN_SINGLE, null);
        AppCompatActivity setup = Robolectric.buildActivity(InitialConfigActivity.class).setup().get();
        Install.idle();
        input.accept(setup);
        click(setup, R.id.button_next);
        assertEquals(setup.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(before, prefs().getString(Constants.SP_PLAN_SINGLE, null));
        assertNull(nextName());
    }

    @Test
    public void badInputIsRefusedWithItsMessage() {
        // An untouched form has no amount at all, which is refused the same way as a lone point.
        refuses(R.string.frag_plan_invalid_data_amount, a -> { });
        refuses(R.string.frag_plan_invalid_data_amount, a -> type(a, R.id.data_qty, "."));
        refuses(R.string.frag_plan_invalid_hotspot_limit, a -> {
            type(a, R.id.data_qty, "1");
            click(a, R.id.hotspot_checkbox);
        });
        refuses(R.string.frag_plan_invalid_daily_limit, a -> {
            type(a, R.id.data_qty, "1");
            click(a, R.id.perday_checkbox);
            type(a, R.id.daily_limit, "0");
        });
        refuses(R.string.frag_plan_postpaid_custom_invalid_duration, a -> {
            type(a, R.id.data_qty, "1");
            pick(a, R.id.bill_cycle_container, R.id.custom);
            // Both an empty and a zero custom duration must be refused with the same message.
            type(a, R.id.postpaid_custom_duration, "");
        });
        refuses(R.string.frag_plan_postpaid_custom_invalid_duration, a -> {
            type(a, R.id.data_qty, "1");
            pick(a, R.id.bill_cycle_container, R.id.custom);
            type(a, R.id.postpaid_custom_duration, "0");
        });
        refuses(R.string.frag_plan_invalid_duration, a -> {
            type(a, R.id.data_qty, "1");
            // Switching to prepaid without typing a duration, or typing 0, is refused.
            pick(a, R.id.plan_type_container, R.id.prepaid_type);
        });
        refuses(R.string.frag_plan_invalid_duration, a -> {
            type(a, R.id.data_qty, "1");
            pick(a, R.id.plan_type_container, R.id.prepaid_type);
            type(a, R.id.prepaid_duration, "0");
        });
    }

    /** A saved monthly plan without a bill day cannot be saved again until one is picked. */
    @Test
    public void monthlyPlanWithoutBillDayIsRefused() {
        // The stored plan has an amount but bill day 0, and the completion flag makes the form
        // load it. The empty input then proves that reopening alone does not pass, and the raw
        // string must survive unchanged.
        prefs().edit().putBoolean(Constants.SP_CONFIG_COMPLETE, true)
                .putString(Constants.SP_PLAN_SINGLE, "{\"data_amount\":1.0,\"postpaid_billdate\":0}").commit();
        refuses(R.string.frag_plan_invalid_billdate, a -> { });
    }
}
