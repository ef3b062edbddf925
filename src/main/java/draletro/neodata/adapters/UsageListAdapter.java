package draletro.neodata.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.draletro.deeta.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import draletro.neodata.activities.DailyUsageActivity;
import draletro.neodata.model.AppUsageInfo;
import draletro.neodata.model.DataSummary;
import draletro.neodata.model.HotspotUsage;
import draletro.neodata.model.UsageGroup;
import draletro.neodata.usage.PlanUsageTracker;

/**
 * Row layout: position 0 is a header, then one row per UsageGroup in appList, then one row per
 * AppUsageInfo in groupList. With 2 groups and 3 apps there are 6 rows: the header, groups at 1–2
 * and apps at 3–5.
 */
public class UsageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<UsageGroup> appList;
    private Context context;
    private DataSummary planUsage;
    private DataSummary planUsageToday;
    private ArrayList<AppUsageInfo> groupList;
    private DecimalFormat decimalFormat;
    private PlanUsageTracker planTracker;
    private boolean hasPlan;
    /**
     * This is an id handed to planTracker, not an adapter position.
     */
    private int position;

    public UsageListAdapter(Context context, DataSummary planUsage, ArrayList<UsageGroup> appList, ArrayList<AppUsageInfo> groupList, PlanUsageTracker planTracker, boolean isLoading, int position) {
        this.context = context;
        this.appList = appList;
        this.planUsage = planUsage;
        this.groupList = groupList;


        this.position = position;
        decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        this.planTracker = planTracker;
        hasPlan = planTracker.isHotspotEnabled(position);

        // planUsageToday is built only when hasPlan. Only the pager header reads it, and that
        // header exists only when hasPlan, so it is never null there.
        if(hasPlan){

            // While loading, today's summary shows zero usage and progress.
            if(isLoading)
                planUsageToday = new DataSummary(false, planUsage.isPerDay(),
                        0,
                        0,
                        0, 0, null);
            else{
                HotspotUsage todayUsage = planTracker.loadCurrentPlanUsage(position);
                planUsageToday = new DataSummary(false, planUsage.isPerDay(),
                        todayUsage.getProgress(),
                        todayUsage.getPercentage(),
                        todayUsage.getTotalDataUsage(), 0, null);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        if(holder instanceof ProgressHolder){
            ProgressHolder ph = (ProgressHolder) holder;

            ph.dateText.setText(planTracker.getDaysLeftLabelById(position));
            ph.topTopText.setText(planUsage.getCarrierName());

            if(planUsage.isUnlimited()) {

                if (planUsage.isPerDay()) {
                    ph.topBottomText.setText(planUsage.getPercentageFormatted());
                    ph.centerTopText.setText(planUsage.getTotalDataUsageFormatted());
                    ph.centerBottomText.setText(R.string.used_today);

                    ph.bottomTopText.setText(planUsage.getRemainingDataFormatted());
                    ph.bottomBottomText.setText(R.string.remaining);
                } else {
                    // Unlimited plans that are not per day show total usage in an enlarged top
                    // line instead of a percentage.
                    ph.topTopText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                    ph.topBottomText.setText(planUsage.getTotalDataUsageFormatted());

                    ph.topBottomText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f);

                    ph.centerBottomText.setText(context.getString(R.string.frag_plan_data_unlimited));

                }
            }
            else{
                ph.topBottomText.setText(planUsage.getPercentageFormatted());
                ph.centerTopText.setText(planUsage.getTotalDataUsageFormatted());

                if(planUsage.isPerDay())
                    ph.centerBottomText.setText(R.string.used_today);
                else
                    ph.centerBottomText.setText(R.string.used);

                ph.bottomTopText.setText(planUsage.getRemainingDataFormatted());
                ph.bottomBottomText.setText(R.string.remaining);
            }

            // Progress always animates from 0, so every rebind replays the animation.
            animateProgress(ph.progressBar, planUsage.getProgress());
        }

        else if(holder instanceof PagerHolder){
            PagerHolder ph = (PagerHolder) holder;
            ph.dateText.setText(planTracker.getDaysLeftLabelById(position));

            ChartPagerAdapter chartPagerAdapter = new ChartPagerAdapter(context);
            // Order matters here. ChartPagerAdapter draws page 1 with the chart layout, so today's
            // summary must be added second. Pages are added before setAdapter so the pager sees
            // both.
            chartPagerAdapter.addPage(planUsage);
            chartPagerAdapter.addPage(planUsageToday);
            ph.pager.setAdapter(chartPagerAdapter);

            ph.dots.setupWithViewPager(ph.pager, true);
            // Opens on today's page.
            ph.pager.setCurrentItem(1);
        }

        else if(holder instanceof GroupHolder){
            // Minus 1 skips the header, so position 1 is appList index 0.
            UsageGroup usageItem = appList.get(i - 1);
            GroupIconsAdapter gIAdapter = new GroupIconsAdapter(context, usageItem.getFreeAppsList());
            GroupAppsAdapter gAAdapter = new GroupAppsAdapter(context, usageItem.getFreeAppsList());

            GroupHolder gh = (GroupHolder) holder;
            gh.iconsView.setLayoutManager(new GridLayoutManager(context, 2));
            gh.iconsView.setAdapter(gIAdapter);

            gh.appsView.setLayoutManager(new LinearLayoutManager(context));
            gh.appsView.setAdapter(gAAdapter);

            gh.limitText.setText(usageItem.getDataLimitFormated(context));
            gh.usageText.setText(usageItem.getGroupUsageFormatted());
            gh.totalUsageText.setText(usageItem.getTotalGroupUsageFormatted());

        }
        else{
            // Skips the header and the group rows. With 2 groups, position 4 is groupList index 1.
            int pos = i - appList.size() - 1;
            AppUsageInfo appItem = groupList.get(pos);
            AppHolder ah = (AppHolder) holder;
            ah.icon.setImageDrawable(groupList.get(pos).getIcon());
            ah.appName.setText(groupList.get(pos).getAppName());
            ah.totalUsage.setText(appItem.getTotalDataUsageFormatted());
            ah.upUsage.setText(appItem.getUpDataUsageFormatted());
            ah.downUsage.setText(appItem.getDownDataUsageFormatted());

            ah.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DailyUsageActivity.class);
                    intent.putExtra("model", appItem);
                    intent.putExtra("usage_type", 0);
                    context.startActivity(intent);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // With no app rows only the header is shown, even when appList holds groups.
        if(groupList.size() > 0)
            return appList.size() + groupList.size() + 1;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 0 and any unknown type fall through to the progress header layout.
        if(i == 1) {
            View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_usage_list_app, viewGroup, false);
            return new AppHolder(mainView);
        }
        else if(i == 2){
            View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_usage_list_group, viewGroup, false);
            return new GroupHolder(mainView);
        }
        else if(i == 3){
            View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_usage_chart_pager, viewGroup, false);
            return new PagerHolder(mainView);
        }
        else {
            View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_main_progress, viewGroup, false);
            return new ProgressHolder(mainView);
        }
    }

    // 0: progress header, 1: app row, 2: group row, 3: chart pager header
    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            if (hasPlan)
                return 3;

            else
                return 0;
        }
        else{
            // Positions 1 through appList.size() are group rows.
            if(position <= appList.size())
                return 2;

            else
                return 1;
        }
    }

    /**
     * Animates from 0 to progress over 1.5 s, slowing toward the end.
     */
    private void animateProgress(ProgressBar pb, int progress){
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", 0, progress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }


    class PagerHolder extends RecyclerView.ViewHolder{
        TextView dateText;
        ViewPager pager;
        TabLayout dots;

        public PagerHolder(View view) {
            super(view);
            dateText = view.findViewById(R.id.bill_date);
            pager = view.findViewById(R.id.view_pager);
            dots = view.findViewById(R.id.dots);
        }
    }

    class ProgressHolder extends RecyclerView.ViewHolder{
        TextView dateText;
        ProgressBar progressBar;
        TextView topTopText, topBottomText,
                centerTopText, centerBottomText,
                bottomTopText, bottomBottomText;


        public ProgressHolder(View view) {
            super(view);
            dateText = view.findViewById(R.id.bill_date);
            progressBar = view.findViewById(R.id.progress_bar);
            topTopText = view.findViewById(R.id.top_top);
            topBottomText = view.findViewById(R.id.top_bottom);
            centerTopText = view.findViewById(R.id.center_top);
            centerBottomText = view.findViewById(R.id.center_bottom);
            bottomTopText = view.findViewById(R.id.bottom_top);
            bottomBottomText = view.findViewById(R.id.bottom_bottom);
        }
    }

    class GroupHolder extends RecyclerView.ViewHolder{
        RecyclerView iconsView, appsView;
        TextView usageText, limitText, totalUsageText;

        public GroupHolder(View view) {
            super(view);

            iconsView = view.findViewById(R.id.recyclerview_icons);
            appsView = view.findViewById(R.id.recyclerview_apps);
            limitText = view.findViewById(R.id.textview_limit);
            usageText = view.findViewById(R.id.textview_usage);
            totalUsageText = view.findViewById(R.id.textview_total_usage);
        }
    }

    class AppHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView appName, totalUsage, upUsage, downUsage;

        public AppHolder(View view){
            super(view);
            icon = view.findViewById(R.id.item_icon);
            appName = view.findViewById(R.id.item_app_name);
            totalUsage = view.findViewById(R.id.item_data_usage);
            upUsage = view.findViewById(R.id.item_data_usage_up);
            downUsage = view.findViewById(R.id.item_data_usage_dn);
        }
    }
}
