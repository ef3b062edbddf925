/*
 * Checks that tapping an app's row on the main screen opens a per-day bar chart for the current
 * plan cycle, and that tapping a bar switches the day's figures. The test books mobile and Wi-Fi
 * traffic for one app uid at known offsets from the cycle start, then builds and settles the main
 * activity. Robolectric records started activities instead of launching them, so the recorded
 * intent is used to build the chart activity. Figures are compared with spaces removed, so "10 MB"
 * and "10MB" both pass.
 */
package draletro.neodata.activities;

import static draletro.neodata.Install.MB;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import draletro.neodata.Constants;
import draletro.neodata.Install;
import draletro.neodata.model.DataPlan;
import draletro.neodata.usage.PlanUsageTracker;
import host.NetworkStatsHost;

/** A tap on an app in the usage list opens its daily usage chart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DailyUsageTest {
    /**
     * One day in milliseconds (86,400,000), used to place traffic whole days after the cycle
     * start.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Runs before each test; the uid 10001 passed here is the uid the test books its traffic
     * against.
     */
    @Before
    public void setUp() {
        Install.backgroundTasks();
        Install.installApp(10001, "com.example.video", "Video");
    }

    /**
     * A custom 5-day cycle that starts two midnights ago makes today day index 2, and the chart
     * gets one bar per cycle day.
     */
    @Test
    public void showsOneBarPerCycleDayAndTheTappedDaysFigures() throws Exception {
        // A 5-day cycle that began two days ago at midnight
        long start = new PlanUsageTracker(Install.app()).getStartOfDayMillis() - 2 * DAY;
        DataPlan plan = Install.plan("Carrier A", 1024 * MB);
        plan.setCycle_type(Constants.PLAN_CYCLE_CUSTOM);
        plan.setCycle_duration_days(5);
        plan.setStart_date(start);
        Install.single(plan);
        // Mobile traffic lands on day 0, one second after the start, with 10 MB down and 1 MB up,
        // and on day 2 with 20 MB down and 2 MB up.
        NetworkStatsHost.addTraffic(10001, ConnectivityManager.TYPE_MOBILE, 10 * MB, MB, start + 1000);
        NetworkStatsHost.addTraffic(10001, ConnectivityManager.TYPE_MOBILE, 20 * MB, 2 * MB, start + 2 * DAY);
        // The Wi-Fi traffic on day 1 is expected to be left out, so bar 1 stays at 0 despite its
        // 500 MB.
        NetworkStatsHost.addTraffic(10001, ConnectivityManager.TYPE_WIFI, 500 * MB, 0, start + DAY);

        NeoMainActivity main = Robolectric.buildActivity(NeoMainActivity.class).setup().get();
        Install.settle();
        RecyclerView list = main.findViewById(R.id.main_recycler);
        // The row at adapter position 1 is expected to belong to the video app. The click only
        // records an intent, which is read back from the shadow application.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(Install.app()).getNextStartedActivity();
        assertEquals(DailyUsageActivity.class.getName(), intent.getComponent().getClassName());

        DailyUsageActivity daily = Robolectric.buildActivity(DailyUsageActivity.class, intent).setup().get();
        BarChart chart = daily.findViewById(R.id.barchart);
        List<BarEntry> bars = chart.getData().getDataSetByIndex(0).getValues();
        // Five bars match the five cycle days. Each expected height is download plus upload for
        // that day: 10+1 = 11 MB and 20+2 = 22 MB, with a tolerance of 1 byte.
        assertEquals(5, bars.size());
        float[] expected = {11 * MB, 0, 22 * MB, 0, 0};
        for (int i = 0; i < 5; i++)
            assertEquals(expected[i], bars.get(i).getY(), 1f);
        // Before any tap, the detail rows show the cycle's first day.
        assertDay(daily, start, "10MB", "1MB", "11MB");

        // With five bars across the width, 2.5/5 of it falls in the middle of the third bar, index
        // 2, which is day start + 2 days.
        float x = chart.getWidth() * 2.5f / 5;
        chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
        // A lone ACTION_UP at that point is expected to select the bar and refresh the rows to day
        // 2's figures.
        assertDay(daily, start + 2 * DAY, "20MB", "2MB", "22MB");
    }

    /**
     * Checks the date row in dd-MM-yyyy form in the default time zone, then the three byte figures
     * with spaces removed.
     */
    private static void assertDay(DailyUsageActivity daily, long day, String down, String up, String total) {
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date(day)), text(daily, R.id.date));
        assertEquals(down, text(daily, R.id.download_usage).replace(" ", ""));
        assertEquals(up, text(daily, R.id.upload_usage).replace(" ", ""));
        assertEquals(total, text(daily, R.id.total_usage).replace(" ", ""));
    }

    /**
     * Reads a TextView's text by id. An id that is not in the layout makes findViewById return
     * null, which fails here.
     */
    private static String text(DailyUsageActivity daily, int id) {
        return ((TextView) daily.findViewById(id)).getText().toString();
    }
}
