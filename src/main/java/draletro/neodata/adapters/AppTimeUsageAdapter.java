/*
 * Fills a list with a header row followed by one row per ForegroundAppInfo from a UsageSummary.
 * The header shows the summary's formatted total foreground time and a progress bar animated to
 * the share of today already elapsed. Each later row shows one app's icon, name, foreground time
 * and last-used time. getItemViewType marks position 0 as the header, and onCreateViewHolder
 * builds the header holder for any type other than APP_TIME_VIEW_TYPE, so the two must stay in
 * step.
 */
package draletro.neodata.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;
import java.util.Calendar;

import draletro.neodata.Constants;
import draletro.neodata.model.ForegroundAppInfo;
import draletro.neodata.model.UsageSummary;

public class AppTimeUsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ForegroundAppInfo> appList;
    private String totalTimeText;

    public AppTimeUsageAdapter(Context context, UsageSummary summary) {
        // The list is kept as returned, so the row count and contents follow it at each call.
        appList = summary.getData();

        summary.getTotalTimeInForegroundDevice();

        totalTimeText = summary.getFormattedTotalTime();
    }

    private void animateProgress(ProgressBar pb, int progress){
        // Animates the bar's progress property from 0 to the target over 1.5 seconds, slowing near
        // the end; every bind replays it.
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", 0, progress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    // Percentage of the current day that has already passed
    private int getDailyProgress(){
        long start, end;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        start = cal.getTimeInMillis();
        // Adding one calendar day, rather than a fixed 24 hours, keeps the day length right on
        // days with a clock change.
        cal.add(Calendar.DATE, 1);
        end = cal.getTimeInMillis();

        long targetInMillis = end - start;

        long currentInMillis = System.currentTimeMillis() - start;

        Log.d("AppTimeUsageAdapter", "getDailyProgress: target: " + targetInMillis
                + " current: " + currentInMillis);

        // Multiplying by 100 before dividing keeps the integer result exact to the percent; at
        // 06:00 on a 24-hour day, 21,600,000 * 100 / 86,400,000 gives 25.
        int progress = (int) ((currentInMillis * 100L) / targetInMillis);

        Log.d("AppTimeUsageAdapter", "getDailyProgress: " + progress);

        return progress;
    }

    @Override
    public int getItemCount() {
        // The header row is always present: with 3 apps the count is 4, and with none it is 1.
        if(appList.size() > 0)
            return 1 + appList.size();
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        if (i == 0){
            int progress = getDailyProgress();
            TimeProgressHolder tph = (TimeProgressHolder) holder;
            tph.totalTimeText.setText(totalTimeText);
            animateProgress(tph.progressBar, progress);
        }
        else{
            // Shifts past the header, so position 1 shows appList index 0.
            int pos = i - 1;
            TimeAppHolder tah = (TimeAppHolder) holder;
            tah.icon.setImageDrawable(appList.get(pos).getIcon());
            tah.appName.setText(appList.get(pos).getAppName());
            tah.totalTime.setText(appList.get(pos).getFormattedTimeInForeground());
            tah.lastTime.setText(appList.get(pos).getFormattedLastTime());
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any other type, including the 0 returned for position 0, gets the header layout.
        if(viewType == Constants.APP_TIME_VIEW_TYPE){
            View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_usage_time, viewGroup, false);
            return new TimeAppHolder(mainView);
        }
        else{
            View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_usage_time_progress, viewGroup, false);
            return new TimeProgressHolder(mainView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0)
            return 0;
        else
            return Constants.APP_TIME_VIEW_TYPE;
    }

    /**
     * Header row views: the day progress bar and the total time text.
     */
    class TimeProgressHolder extends RecyclerView.ViewHolder{
        ProgressBar progressBar;
        TextView totalTimeText;

        public TimeProgressHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progress_bar);
            totalTimeText = itemView.findViewById(R.id.usage_time_text_view);
        }
    }

    class TimeAppHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView appName, totalTime, lastTime;

        public TimeAppHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_icon);
            appName = itemView.findViewById(R.id.item_app_name);
            totalTime = itemView.findViewById(R.id.item_usage_time_total);
            lastTime = itemView.findViewById(R.id.item_usage_last_time);
        }
    }
}
