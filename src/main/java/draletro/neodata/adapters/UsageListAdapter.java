/*
 * Builds a data-usage dashboard list for one plan. The first row shows the plan summary, either as
 * a single progress card or, when the tracker reports hotspot enabled for the plan, as a two-page
 * pager holding the plan and hotspot summaries. Group rows follow, each with a two-column icon
 * grid and an app list, then app rows that open DailyUsageActivity for the tapped app. The hotspot
 * flag is read once in the constructor, and getItemViewType, getItemCount and onBindViewHolder all
 * map positions from that flag and the current sizes of groups and apps.
 */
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

import draletro.neodata.Constants;
import draletro.neodata.activities.DailyUsageActivity;
import draletro.neodata.model.AppUsageInfo;
import draletro.neodata.model.DataSummary;
import draletro.neodata.model.HotspotUsage;
import draletro.neodata.model.UsageGroup;
import draletro.neodata.usage.PlanUsageTracker;

/**
 * Row layout: position 0 is a header, then one row per UsageGroup in groups, then one row per
 * AppUsageInfo in apps. With 2 groups and 3 apps there are 6 rows: the header, groups at 1–2
 * and apps at 3–5.
 */
public class UsageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * groups and apps are kept by reference, and row positions are worked out from their sizes on
     * every call, so a change to either list needs a matching notify call.
     */
    private ArrayList<UsageGroup> groups;
    private Context context;
    /**
     * The summary for the plan itself; it is shown in either header and is the first pager page.
     */
    private DataSummary planUsage;
    private DataSummary hotspotUsage;
    private ArrayList<AppUsageInfo> apps;
    private DecimalFormat decimalFormat;
    private PlanUsageTracker planTracker;
    /**
     * Decides the header type and whether hotspotUsage is built.
     */
    private boolean hotspotEnabled;
    /**
     * Identifies the plan to PlanUsageTracker for the hotspot flag, the hotspot usage and the
     * days-left label.
     */
    private int planId;

    /**
     * noUsageTracking affects only the hotspot summary; planUsage is shown as given.
     */
    public UsageListAdapter(Context context, DataSummary planUsage, ArrayList<UsageGroup> groups, ArrayList<AppUsageInfo> apps, PlanUsageTracker planTracker, boolean noUsageTracking, int planId) {
        this.context = context;
        this.groups = groups;
        this.planUsage = planUsage;
        this.apps = apps;


        this.planId = planId;
        decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        this.planTracker = planTracker;
        // Read once, so a change to the plan's hotspot setting shows only in a new adapter.
        hotspotEnabled = planTracker.isHotspotEnabled(planId);

        // hotspotUsage is built only when hotspotEnabled. Only the pager header reads it, and that
        // header exists only when hotspotEnabled, so it is never null there.
        if(hotspotEnabled){

            // Without usage tracking, the hotspot summary shows zero usage and progress.
            if(noUsageTracking)
                hotspotUsage = new DataSummary(false, planUsage.isPerDay(),
                        0,
                        0,
                        0, 0, null);
            else{
                HotspotUsage hotspot = planTracker.loadCurrentPlanUsage(planId);
                // The per-day flag is copied from the plan summary, while progress, percentage and
                // total usage come from the tracker's result.
                hotspotUsage = new DataSummary(false, planUsage.isPerDay(),
                        hotspot.getProgress(),
                        hotspot.getPercentage(),
                        hotspot.getTotalDataUsage(), 0, null);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        // Dispatches on the holder's class, which onCreateViewHolder set from the view type for
        // this position.
        if(holder instanceof ProgressHolder){
            ProgressHolder ph = (ProgressHolder) holder;

            // The days-left label is fetched from the tracker on every bind.
            ph.dateText.setText(planTracker.getDaysLeftLabelById(planId));
            ph.topTopText.setText(planUsage.getCarrierName());

            if(planUsage.isUnlimited()) {

                // An unlimited plan counted per day is shown like a limited one, with percentage,
                // today's usage and remaining data.
                if (planUsage.isPerDay()) {
                    ph.topBottomText.setText(planUsage.getPercentageFormatted());
                    ph.centerTopText.setText(planUsage.getTotalDataUsageFormatted());
                    ph.centerBottomText.setText(R.string.used_today);

                    ph.bottomTopText.setText(planUsage.getRemainingDataFormatted());
                    ph.bottomBottomText.setText(R.string.remaining);
                } else {
                    // Without a per-day count, the total usage goes in the enlarged top slot with
                    // the unlimited label below it, and the center-top and bottom texts keep their
                    // layout text.
                    ph.topTopText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                    ph.topBottomText.setText(planUsage.getTotalDataUsageFormatted());

                    ph.topBottomText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f);

                    ph.centerBottomText.setText(context.getString(R.string.frag_plan_data_unlimited));

                }
            }
            else{
                ph.topBottomText.setText(planUsage.getPercentageFormatted());
                ph.centerTopText.setText(planUsage.getTotalDataUsageFormatted());

                // Per-day plans label the used amount as today's usage.
                if(planUsage.isPerDay())
                    ph.centerBottomText.setText(R.string.used_today);
                else
                    ph.centerBottomText.setText(R.string.used);

                ph.bottomTopText.setText(planUsage.getRemainingDataFormatted());
                ph.bottomBottomText.setText(R.string.remaining);
            }

            // Runs from 0 on each bind, so scrolling the header back into view replays the
            // animation.
            animateProgress(ph.progressBar, planUsage.getProgress());
        }

        else if(holder instanceof PagerHolder){
            PagerHolder ph = (PagerHolder) holder;
            ph.dateText.setText(planTracker.getDaysLeftLabelById(planId));

            // A new pager adapter is made on every bind.
            ChartPagerAdapter chartPagerAdapter = new ChartPagerAdapter(context);
            // Order matters here. ChartPagerAdapter draws page 1 with the chart layout, so the
            // hotspot summary must be added second. Pages are added before setAdapter so the pager
            // sees both.
            chartPagerAdapter.addPage(planUsage);
            chartPagerAdapter.addPage(hotspotUsage);
            ph.pager.setAdapter(chartPagerAdapter);

            // The second argument keeps the dot tabs in step if the pager's adapter changes.
            ph.dots.setupWithViewPager(ph.pager, true);
            // Opens on the hotspot page.
            ph.pager.setCurrentItem(1);
        }

        else if(holder instanceof GroupHolder){
            // Minus 1 skips the header, so position 1 is groups index 0.
            UsageGroup usageItem = groups.get(i - 1);
            // Both nested lists are built from the same free-apps list of the group.
            GroupIconsAdapter iconsAdapter = new GroupIconsAdapter(context, usageItem.getFreeAppsList());
            GroupAppsAdapter appsAdapter = new GroupAppsAdapter(context, usageItem.getFreeAppsList());

            GroupHolder gh = (GroupHolder) holder;
            // Icons are laid out two per row.
            gh.iconsView.setLayoutManager(new GridLayoutManager(context, 2));
            gh.iconsView.setAdapter(iconsAdapter);

            // The group's apps are listed one per row.
            gh.appsView.setLayoutManager(new LinearLayoutManager(context));
            gh.appsView.setAdapter(appsAdapter);

            gh.limitText.setText(usageItem.getDataLimitFormatted(context));
            gh.usageText.setText(usageItem.getGroupUsageFormatted());
            gh.totalUsageText.setText(usageItem.getTotalGroupUsageFormatted());

        }
        else{
            // Skips the header and the group rows. With 2 groups, position 4 is apps index 1.
            int pos = i - groups.size() - 1;
            AppUsageInfo appItem = apps.get(pos);
            AppHolder ah = (AppHolder) holder;
            // Icon and name are read from the same apps entry as appItem.
            ah.icon.setImageDrawable(apps.get(pos).getIcon());
            ah.appName.setText(apps.get(pos).getAppName());
            ah.totalUsage.setText(appItem.getTotalDataUsageFormatted());
            ah.upUsage.setText(appItem.getUpDataUsageFormatted());
            ah.downUsage.setText(appItem.getDownDataUsageFormatted());

            // A new listener replaces the old one on each bind; it captures appItem, so a tap
            // opens the app bound at that moment.
            ah.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DailyUsageActivity.class);
                    // The model extra carries the app record; this putExtra overload requires
                    // AppUsageInfo to be Parcelable or Serializable.
                    intent.putExtra("model", appItem);
                    intent.putExtra("usage_type", 0);
                    context.startActivity(intent);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // With no app rows only the header is shown, even when groups is not empty.
        if(apps.size() > 0)
            return groups.size() + apps.size() + 1;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any other type, including the 0 used for the plain progress header, gets ProgressHolder.
        if(viewType == Constants.APP_VIEW_TYPE) {
            View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_usage_list_app, viewGroup, false);
            return new AppHolder(mainView);
        }
        else if(viewType == Constants.GROUP_VIEW_TYPE){
            View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_usage_list_group, viewGroup, false);
            return new GroupHolder(mainView);
        }
        else if(viewType == Constants.CHART_PAGER_TYPE){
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
        // With 2 groups, positions 1 and 2 return GROUP_VIEW_TYPE and positions 3 onward return
        // APP_VIEW_TYPE; position 0 depends only on hotspotEnabled.
        if(position == 0) {
            if (hotspotEnabled)
                return Constants.CHART_PAGER_TYPE;

            else
                return 0;
        }
        else{
            // Positions 1 through groups.size() are group rows.
            if(position <= groups.size())
                return Constants.GROUP_VIEW_TYPE;

            else
                return Constants.APP_VIEW_TYPE;
        }
    }

    /**
     * Animates the progress property from 0 to the target over 1.5 seconds, with a slowing finish.
     */
    private void animateProgress(ProgressBar pb, int progress){
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", 0, progress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }


    /**
     * Header used when hotspot is on: the days-left label, the pager, and a TabLayout that serves
     * as page dots.
     */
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

    /**
     * Header used when hotspot is off; the six text views follow the top, center and bottom slots
     * of the item_main_progress layout.
     */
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

    /**
     * Group row: two nested lists plus the limit, usage and total usage texts.
     */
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

    /**
     * App row: icon, name, and total, upload and download usage.
     */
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
