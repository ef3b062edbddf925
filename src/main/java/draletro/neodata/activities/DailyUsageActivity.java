/*
 * Charts one app's network usage day by day over the current plan cycle. onCreate reads the app
 * and network type from the intent and gets the plan and its cycle start from PlanUsageTracker.
 * buildDailyUsageList then splits the cycle into daily windows, each summed by queryUsage through
 * NetworkStatsManager. The resulting list of UsageRecord is shared by the bars, the x-axis labels
 * and the selection listener, which all index it by bar position. Selecting a bar writes that
 * day's date, download, upload and total into the text views, and the first bar is selected as the
 * screen opens.
 */
package draletro.neodata.activities;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.draletro.deeta.R;

import java.util.ArrayList;
import java.util.Calendar;

import draletro.neodata.ByteUnit;
import draletro.neodata.Constants;
import draletro.neodata.model.AppUsageInfo;
import draletro.neodata.model.DataPlan;
import draletro.neodata.model.UsageRecord;
import draletro.neodata.usage.PlanUsageTracker;

public class DailyUsageActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Filled only by the chart's selection listener with the chosen day's figures.
     */
    private TextView downloadText,uploadText,totalText,dateText;
    /**
     * Kept as a field so onResume can redraw it.
     */
    private BarChart barChart;
    /**
     * Sums received and sent bytes for uid between start and end on networkType.
     */
    private UsageRecord queryUsage(long start,long end,int uid,int networkType){
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) getSystemService(Context.NETWORK_STATS_SERVICE);
        // A null subscriber id is passed; the returned stats are read bucket by bucket and closed
        // afterwards.
        NetworkStats nwStats = networkStatsManager.queryDetailsForUid(networkType, null, start, end, uid);
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long rxusage = 0;
        long txusage = 0;
        // The loop reads a bucket before testing hasNextBucket, so the body runs at least once.
        do {
            nwStats.getNextBucket(bucket);
            int record_uid = bucket.getUid();
            // Only application uids, root and tethering traffic are summed; buckets from other
            // system uids are skipped.
            if ((record_uid>=Process.FIRST_APPLICATION_UID && record_uid<=Process.LAST_APPLICATION_UID) || record_uid==Process.ROOT_UID || record_uid==NetworkStats.Bucket.UID_TETHERING) {
                rxusage+=bucket.getRxBytes();
                txusage+=bucket.getTxBytes();
            }
        } while (nwStats.hasNextBucket());
        nwStats.close();
        // Total is download plus upload, e.g. 3,000 bytes received and 1,000 sent give 4,000.
        long usage = rxusage+txusage;
        Log.d("AppUsageActivity","getDailyUsageForApp: uid: "+uid+" total: "+usage+" Download: "+rxusage+" Upload: "+txusage);
        return new UsageRecord(start,end,usage,rxusage,txusage);
    }
    /**
     * Returns followingDays + 1 records. The first runs from cycleStart itself, not midnight, to
     * 23:59:59 of that day; each later one covers a whole day from 00:00:00 to 23:59:59. Example:
     * followingDays 29 gives 30 records.
     */
    private ArrayList<UsageRecord> buildDailyUsageList(AppUsageInfo appUsageInfo, long cycleStart,int followingDays,int usageType){
        ArrayList<UsageRecord> list = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cycleStart);
        calendar.set(Calendar.HOUR_OF_DAY,23);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,59);
        // End of the first window is cycleStart's day at 23:59:59. The millisecond field of
        // cycleStart is kept, since only hour, minute and second are set.
        long end = calendar.getTimeInMillis();
        list.add(queryUsage(cycleStart,end,appUsageInfo.getUid(),usageType));
        for(int i = 0;i<followingDays;i++){
            // One second past 23:59:59 is 00:00:00 of the next day, which starts the next window.
            calendar.add(Calendar.SECOND,1);
            long start = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY,23);
            calendar.set(Calendar.MINUTE,59);
            calendar.set(Calendar.SECOND,59);
            end = calendar.getTimeInMillis();
            list.add(queryUsage(start,end,appUsageInfo.getUid(),usageType));
        }
        return list;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usage);
        downloadText = findViewById(R.id.download_usage);
        uploadText = findViewById(R.id.upload_usage);
        totalText = findViewById(R.id.total_usage);
        dateText = findViewById(R.id.date);
        TextView appNameText = findViewById(R.id.item_app_name);

        ImageView appIcon = findViewById(R.id.app_icon);

        AppUsageInfo appUsageInfo = getIntent().getParcelableExtra("model");
        // Without the extra, mobile traffic is charted.
        int usageType = getIntent().getIntExtra("usage_type",ConnectivityManager.TYPE_MOBILE);
        appNameText.setText(appUsageInfo.getAppName());
        // If the package is not found, the stack trace is printed and the icon view keeps whatever
        // it showed.
        try {
            Drawable drawable = getPackageManager().getApplicationIcon(appUsageInfo.getPackageName());
            appIcon.setImageDrawable(drawable);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final PlanUsageTracker planUsageTracker = new PlanUsageTracker(this);
        DataPlan dataPlan = planUsageTracker.getPlanModel(-1L);
        long cycleStart = planUsageTracker.getCycleStartMillis(dataPlan);
        int cycleDays = dataPlan.getCycle_duration_days();
        // Postpaid plans get cycleDays records in all and other plan types one more. With a 30-day
        // cycle, postpaid gives 29 following days and 30 bars, while other types give 30 following
        // days and 31 bars.
        int followingDays = dataPlan.getPlan_type()==Constants.PLAN_TYPE_POSTPAID?cycleDays-1:cycleDays;
        final ArrayList<UsageRecord> dailyUsageList = buildDailyUsageList(appUsageInfo,cycleStart,followingDays,usageType);
        // graph creation
        barChart = findViewById(R.id.barchart);

        ArrayList<BarEntry> barEntries = new ArrayList<>();
        // Largest daily total, used to hide labels on small bars.
        long max = 0;
        for (int i=0;i<dailyUsageList.size();i++)
        {
            long total_usage = dailyUsageList.get(i).getTotalUsage();
            if (total_usage>max)
                max = total_usage;
            // The x value is the list index, which the axis formatter and selection listener cast
            // back to look up the record.
            barEntries.add(new BarEntry(i,total_usage));
        }
        ByteUnit.fromBytes(max);
        BarDataSet barDataSet = new BarDataSet(barEntries,"Download");
        // Final copy so the anonymous formatter can read it.
        final long maxValue = max;
        barDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getBarLabel(BarEntry barEntry) {
                // With a top bar of 2,000,000 bytes, a bar of 150,000 bytes is under the 200,000
                // threshold and shows no label.
                long value = (long) barEntry.getY();
                // hide labels of bars below 10% of the highest one
                if (value<maxValue*0.1)
                    return "";
                return planUsageTracker.formatBytesWithUnit(value);
            }

            @Override
            public String getFormattedValue(float value) {
                return super.getFormattedValue(value);
            }
        });
        barDataSet.setValueTextColor(Color.WHITE);
        barDataSet.setValueTextSize(8);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setLabelRotationAngle(90);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The axis value is cast to an int list index, and the label is formatDate over
                // that record's start and end.
                UsageRecord usageRecord = dailyUsageList.get((int)value);
                String date = planUsageTracker.formatDate(usageRecord.getStartTime(),usageRecord.getEndTime());
                return date;
            }
        });
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        // Both axes start at zero so bar heights compare from a common base.
        leftAxis.setAxisMinimum(0);
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setTextColor(Color.WHITE);
        rightAxis.setAxisMinimum(0);

        // Both axes label their values as byte amounts through formatBytesWithUnit.
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return planUsageTracker.formatBytesWithUnit((long) value);
            }
        });
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return planUsageTracker.formatBytesWithUnit((long) value);
            }
        });

        BarData data = new BarData(barDataSet);
        barChart.animateY(2500);
        barChart.getDescription().setEnabled(false);
        barChart.setDrawValueAboveBar(true);
        barChart.setDrawBorders(true);
        barChart.setBorderColor(Color.GRAY);
        barChart.setBorderWidth(0.4f);
        barChart.getLegend().setEnabled(false);
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight highlight) {
                // The entry's x is the list index set when the bars were built.
                UsageRecord usageRecord = dailyUsageList.get((int)e.getX());
                dateText.setText(planUsageTracker.formatDate(usageRecord.getStartTime(),usageRecord.getEndTime()));
                downloadText.setText(planUsageTracker.formatBytesWithUnit(usageRecord.getRxUsage()));
                uploadText.setText(planUsageTracker.formatBytesWithUnit(usageRecord.getTxUsage()));
                totalText.setText(planUsageTracker.formatBytesWithUnit(usageRecord.getTotalUsage()));
            }

            @Override
            public void onNothingSelected() {
                // With nothing selected, the first record is shown, running from cycleStart to the
                // end of that day.
                UsageRecord usageRecord = dailyUsageList.get(0);
                dateText.setText(planUsageTracker.formatDate(usageRecord.getStartTime(),usageRecord.getEndTime()));
                downloadText.setText(planUsageTracker.formatBytesWithUnit(usageRecord.getRxUsage()));
                uploadText.setText(planUsageTracker.formatBytesWithUnit(usageRecord.getTxUsage()));
                totalText.setText(planUsageTracker.formatBytesWithUnit(usageRecord.getTotalUsage()));
            }
        });
        barChart.setData(data);
        // Runs after setData so bar 0 of dataset 0 exists; the true flag fires onValueSelected,
        // which fills the text views with the first day at start.
        barChart.highlightValue(0, 0, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AppUsageActivity","barWidth: ");
        // Redraws the chart each time the screen comes back.
        barChart.invalidate();
    }
}
