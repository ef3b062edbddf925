/*
 * Feeds a mix of call sessions to the session's snapshot store and checks how they become stored
 * counters. A second SDK start then reads those counters back from the database, to show they
 * persist. The call helper builds plain sessions whose phase drives both direction flags.
 */
package app.calls.log;

import app.TestSdk;
import app.network.NetworkZone.PlanType;
import app.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CallUsageTest {

    static CallSession call(PlanType zone, long time, int seconds, int phase) {
        // Phase 1 sets the first flag and phase 2 the second, so phase 3 leaves both false. The
        // same time and seconds fill both pairs of arguments.
        return new CallSession(zone, null, time, seconds, phase, null, time, seconds, false, phase == 1, phase == 2);
    }

    static List<String> codes(NetUsage[] usages) {
        List<String> codes = new ArrayList<>();
        for (NetUsage usage : usages) {
            // Renders each counter as "type/direction=value", so the stored set can be compared
            // without regard to order.
            codes.add(usage.getType() + "/" + usage.direction + "=" + usage.getValue());
        }
        return codes;
    }

    @Test
    public void callsBecomeStoredCountersPerZoneAndDirection() {
        TestSdk.start();
        long t = System.currentTimeMillis() - 60000L;
        TreeMap<Long, CallEntry> entries = new TreeMap<>();
        entries.put(t + 1, new CallEntry(t + 1, 10, 1));
        entries.put(t + 2, new CallEntry(t + 2, 15, 2));
        entries.put(t + 3, new CallEntry(t + 3, 5, 1));
        CallSession[] calls = {
                call(PlanType.HOME, t, 30, 1),
                call(PlanType.WORK, t, 45, 2),
                new CallSession(PlanType.ROAMING, new CallEntry(t, 20, 1), t, 99, 2, null, t, 0, false, true, false),
                call(PlanType.SPENT_OUT, t, 1, 3),
                new CallSession(PlanType.SPENT_OUT, null, t, 0, 1, entries, t, 0, false, true, false),
                null,
        };

        // For this mix of sessions, including a null one, aggregate returns 1; for an empty array
        // it returns 0.
        assertEquals(1, Monitor.getSession().snapshotStore.aggregate(calls));
        // the aggregator trimmed the first and last entries of its own copy only
        assertEquals(3, calls[4].getEntries().size());

        // after a restart the counters come back from the SDK's database
        TestSdk.start();
        List<String> stored = codes(Monitor.getInstance().getSnapshots());
        // Nine counters come from the six inputs, checked by containsAll, so their order does not
        // matter.
        assertEquals(9, stored.size());
        assertTrue(stored.containsAll(List.of("5/1=1", "6/1=30", "8/0=1", "9/0=45", "11/1=1", "12/1=20",
                "2/1=1", "0/0=1", "1/0=15")));
        // The last call timestamp is at least the sessions' time. Aggregating nothing leaves it no
        // lower and the counter count at 9.
        long runTime = AppPrefs.getLastCallTs(0L);
        assertTrue(runTime >= t);

        assertEquals(0, Monitor.getSession().snapshotStore.aggregate(new CallSession[0]));
        assertEquals(9, Monitor.getInstance().getSnapshots().length);
        assertTrue(AppPrefs.getLastCallTs(0L) >= runTime);
    }
}
