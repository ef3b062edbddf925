/*
 * Aggregates calls spread over several days and loads them through UsageLoader with a rounding
 * rule. The result arrives asynchronously, through onStart and then onResult. The test then
 * filters the records to a range of days and reads the counters by direction and zone.
 */
package app.calls.log;

import android.os.Looper;

import app.TestSdk;
import app.network.NetworkZone.PlanType;
import app.report.Period;
import app.report.filter.CounterType;
import app.util.TimeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static app.calls.log.CallUsageTest.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageLoaderTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void loadsRoundedMinutesPerDay() throws Exception {
        TestSdk.start();
        // day0 is the start of the day three days back; the call at day0 + 5 days lies after the
        // loaded range.
        long day0 = TimeFormat.toDayStart(System.currentTimeMillis()) - 3 * DAY;
        Monitor.getSession().snapshotStore.aggregate(new CallSession[]{
                call(PlanType.HOME, day0 + 10 * 3600000L, 30, 1),
                call(PlanType.ROAMING, day0 + DAY + 3600000L, 50, 2),
                call(PlanType.WORK, day0 + 2 * DAY + 3600000L, 70, 1),
                call(PlanType.SPENT_OUT, day0 + 2 * DAY + 7200000L, 10, 2),
                call(PlanType.HOME, day0 + 5 * DAY, 40, 1),
        });
        // With a 60 s minimum and 30 s steps, HOME 30 s becomes 60, WORK 70 s becomes 90 and
        // SPENT_OUT 10 s becomes 60. These give the asserted totals: MT 150, MO 110 with ROAMING
        // 50, and 260 overall.
        RoundingRule rule = new RoundingRule();
        rule.setMinimum(60);
        rule.setStep(30);
        List<String> events = new ArrayList<>();
        List<List<UsageLoader.UsageRecord>> results = new ArrayList<>();
        UsageLoader loader = new UsageLoader();

        assertNotNull(loader.load(new UsageLoader.UsageCallback() {
            public void onStart() {
                events.add("start");
            }

            public void onResult(List<UsageLoader.UsageRecord> records) {
                events.add("result");
                results.add(records);
            }
        }, day0 + 3600000L, day0 + 2 * DAY + 3 * 3600000L, rule));
        // Polls for up to 500 × 10 ms, idling the main looper each time so that callbacks posted
        // there can run.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of("start", "result"), events);
        List<UsageLoader.UsageRecord> records = results.get(0);
        assertEquals(3, records.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(day0 + i * DAY, records.get(i).timestamp);
        }
        UsageLoader.UsageRecord all = loader.filterRecords(records, day0, day0 + 2 * DAY);
        UsageCounters in = loader.selectCounters(all, Period.Direction.MT);
        UsageCounters out = loader.selectCounters(all, Period.Direction.MO);
        assertEquals(150, loader.getCounterValue(in, CounterType.TOTAL));
        assertEquals(60, loader.getCounterValue(in, CounterType.HOME));
        assertEquals(90, loader.getCounterValue(in, CounterType.WORK));
        assertEquals(110, loader.getCounterValue(out, CounterType.TOTAL));
        assertEquals(50, loader.getCounterValue(out, CounterType.ROAMING));
        assertEquals(60, loader.getCounterValue(out, CounterType.NON_ROAMING));
        assertEquals(260, loader.selectCounters(all, null).getTotal());
        // Day 1 alone holds only the roaming call, which has phase 2: 50 in MO and nothing in MT.
        UsageLoader.UsageRecord middle = loader.filterRecords(records, day0 + DAY, day0 + DAY);
        assertEquals(0, loader.selectCounters(middle, Period.Direction.MT).getTotal());
        assertEquals(50, loader.selectCounters(middle, Period.Direction.MO).getTotal());
    }
}
