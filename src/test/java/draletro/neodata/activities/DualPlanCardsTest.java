/*
 * Checks that, when the platform reports SDK 28, two paired plans get one card each in the main
 * screen's plan list. Each card shows carrier, used bytes, percent and days left, and tapping a
 * card opens the dual usage screen for that plan. setUp saves the real SDK_INT and overwrites the
 * static field through reflection; tearDown writes it back so later tests see the true value. Both
 * subscriptions get the same TelephonyManager, so one stream of traffic counts for both plans.
 */
package draletro.neodata.activities;

import static draletro.neodata.Install.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import draletro.neodata.Install;
import draletro.neodata.model.DataPlan;
import draletro.neodata.usage.PlanUsageTracker;
import host.NetworkStatsHost;

/** Two plans before Android 10 show one card per plan on the mobile tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DualPlanCardsTest {
    /**
     * The real SDK level, captured before the override so tearDown can restore it.
     */
    private int sdk;

    @Before
    public void setUp() {
        sdk = Build.VERSION.SDK_INT;
        // SDK 28 is below Android 10, the case in which one card per plan is expected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Install.backgroundTasks();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void cardsShowEachPlanAndOpenItsUsage() throws Exception {
        // Limits of 1024 MB and 2048 MB make the same usage give different percentages.
        DataPlan first = Install.plan("Carrier A", 1024 * MB);
        first.setSubscription_id(1);
        DataPlan second = Install.plan("Carrier B", 2048 * MB);
        second.setSubscription_id(2);
        Install.pair(first, second);
        TelephonyManager telephony = Install.app().getSystemService(TelephonyManager.class);
        // Mapping both subscription ids to one manager makes both plans read the same traffic, so
        // both cards show 512 MB.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(2, telephony);
        long t = new PlanUsageTracker(Install.app()).getCycleStartMillis(first);
        // 500 MB down plus 12 MB up is 512 MB, booked at the first plan's cycle start so it falls
        // inside the cycle.
        NetworkStatsHost.addTraffic(10001, ConnectivityManager.TYPE_MOBILE, 500 * MB, 12 * MB, t);

        NeoMainActivity main = Robolectric.buildActivity(NeoMainActivity.class).setup().get();
        Install.settle();
        RecyclerView cards = main.findViewById(R.id.plans_recycler);
        assertEquals(2, cards.getAdapter().getItemCount());
        // The days-left label comes from the app's own tracker. The test expects that same label
        // on both cards.
        String daysLeft = new PlanUsageTracker(main).getDaysLeftLabel(first);
        // 512 of 1024 MB gives 50%, and 512 of 2048 MB gives 25%.
        assertEquals(Arrays.asList("Carrier A", "512 MB", "50%", daysLeft),
                cardTexts(cards, 0));
        assertEquals(Arrays.asList("Carrier B", "512 MB", "25%", daysLeft),
                cardTexts(cards, 1));

        // Tapping the second card should record a start of DualUsageActivity. That intent is then
        // used to build the activity.
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(Install.app()).getNextStartedActivity();
        assertEquals(DualUsageActivity.class.getName(), intent.getComponent().getClassName());
        DualUsageActivity usage = Robolectric.buildActivity(DualUsageActivity.class, intent).setup().get();
        Install.settle();
        List<String> texts = Install.texts(usage.findViewById(R.id.main_recycler));
        // The check uses containsAll rather than equality because the usage list holds more texts
        // than these three.
        assertTrue(texts.containsAll(Arrays.asList("Carrier B", "512 MB", "25%")));
    }

    /**
     * Collects a card's four texts in a fixed order: carrier, usage, percent, days left. The card
     * must already be laid out, or the view holder is null.
     */
    private static List<String> cardTexts(RecyclerView cards, int position) {
        View card = cards.findViewHolderForAdapterPosition(position).itemView;
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.carrier, R.id.usage, R.id.percent_usage, R.id.days_left})
            texts.add(((TextView) card.findViewById(id)).getText().toString());
        return texts;
    }
}
