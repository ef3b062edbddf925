/*
 * Shows data usage as one summary row followed by one row per app. Position 0 uses the Wi-Fi
 * progress layout, with the plan's days-left label, total usage, the device's Wi-Fi IP address and
 * a progress bar. The app rows show icon, name and total, up and down usage, and tapping one opens
 * DailyUsageActivity for that app. The constructor may replace the given summary with hotspot
 * usage for the plan, and binding reads that stored summary. getItemViewType and
 * onCreateViewHolder must agree that only position 0 is the summary row.
 */
package draletro.neodata.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import draletro.neodata.Constants;
import draletro.neodata.activities.DailyUsageActivity;
import draletro.neodata.model.AppUsageInfo;
import draletro.neodata.model.DataSummary;
import draletro.neodata.model.HotspotUsage;
import draletro.neodata.usage.PlanUsageTracker;

public class UsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private DecimalFormat decimalFormat;
    private PlanUsageTracker planManager;
    private ArrayList<AppUsageInfo> appUsages;
    private DataSummary usageSummary;
    private Context context;
    private int planId;
    private boolean hotspotEnabled;

    public UsageAdapter(Context context, DataSummary usageSummary, ArrayList<AppUsageInfo> appUsages,
            PlanUsageTracker planManager, boolean noUsageTracking, int planId) {
        this.context = context;
        this.usageSummary = usageSummary;
        this.appUsages = appUsages;
        this.planId = planId;
        decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        this.planManager = planManager;
        // When the hotspot is enabled, the summary is built from its usage, or zeroed when usage
        // tracking is off.
        hotspotEnabled = planManager.isHotspotEnabled(planId);
        // The passed summary is kept only when the hotspot is off. With the hotspot on and
        // tracking off, every number is 0. With tracking on, progress, percentage and total come
        // from the hotspot usage, the next value is 0 and the last is null.
        if (hotspotEnabled) {
            if (noUsageTracking) {
                this.usageSummary = new DataSummary(false, false, 0, 0, 0, 0, null);
            } else {
                HotspotUsage hotspot = planManager.loadCurrentPlanUsage(planId);
                this.usageSummary = new DataSummary(false, false, hotspot.getProgress(), hotspot.getPercentage(),
                        hotspot.getTotalDataUsage(), 0, null);
            }
        }
    }

    private String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return Formatter.formatIpAddress(ip);
    }

    private void animateProgress(ProgressBar pb, int progress) {
        // Animates the bar's progress property from 0 up to the target over 1500 ms, slowing
        // toward the end. It restarts from 0 on every bind.
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", 0, progress);
        animation.setDuration(1500); // in milliseconds
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    @Override
    public int getItemCount() {
        // The summary row is always present, so an empty list still gives 1 row, and five apps
        // give 6.
        if (appUsages.size() > 0) {
            return appUsages.size() + 1;
        } else {
            return 1;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class follows the view type chosen for the position, so a WifiHolder means
        // position 0.
        if (holder instanceof WifiHolder) {
            // The label is for the plan id passed to the constructor.
            String nextBillDay = planManager.getDaysLeftLabelById(planId);
            ((WifiHolder) holder).billDateView.setText(nextBillDay);
            ((WifiHolder) holder).centerView.setText(usageSummary.getTotalDataUsageFormatted());
            ((WifiHolder) holder).bottomView.setText(getWifiIpAddress());
            // The bar always animates to 100 here. The summary's own progress value is not used
            // for it.
            animateProgress(((WifiHolder) holder).progressBar, 100);
        } else {
            // Subtracts the summary row, so position 1 shows appUsages[0]. The list must hold at
            // least position - 1 + 1 entries, which getItemCount ensures.
            int k = position - 1;
            final AppUsageInfo model = appUsages.get(k);
            ((AppUsageHolder) holder).iconView.setImageDrawable(appUsages.get(k).getIcon());
            ((AppUsageHolder) holder).nameView.setText(appUsages.get(k).getAppName());
            ((AppUsageHolder) holder).totalView.setText(model.getTotalDataUsageFormatted());
            ((AppUsageHolder) holder).upView.setText(model.getUpDataUsageFormatted());
            ((AppUsageHolder) holder).downView.setText(model.getDownDataUsageFormatted());
            ((AppUsageHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, DailyUsageActivity.class);
                    // DailyUsageActivity receives the bound app's usage object under "model" and
                    // usage_type 1. The listener captures model, so a recycled row shows whichever
                    // app it was last bound to.
                    intent.putExtra("model", model);
                    intent.putExtra("usage_type", 1);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // Only Constants.APP_VIEW_TYPE gets the app layout, and every other type gets the summary
        // layout. getItemViewType returns 0 for position 0, so this split works only while
        // APP_VIEW_TYPE is not 0.
        if (viewType == Constants.APP_VIEW_TYPE) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_usage_list_app, viewGroup, false);
            AppUsageHolder vh = new AppUsageHolder(view);
            return vh;

        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_wifi_progress, viewGroup, false);
            WifiHolder wh = new WifiHolder(view);
            return wh;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return Constants.APP_VIEW_TYPE;
        }
    }

    /**
     * Views of the summary row: the days-left label, progress bar, total usage text and IP address
     * text.
     */
    class WifiHolder extends RecyclerView.ViewHolder {
        TextView billDateView;
        ProgressBar progressBar;
        TextView centerView;
        TextView bottomView;

        public WifiHolder(View itemView) {
            super(itemView);
            billDateView = itemView.findViewById(R.id.bill_date);
            progressBar = itemView.findViewById(R.id.progress_bar);
            centerView = itemView.findViewById(R.id.center);
            bottomView = itemView.findViewById(R.id.bottom);
        }

    }

    /**
     * Views of one app row: icon, name, and total, upload and download usage texts.
     */
    class AppUsageHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView totalView;
        TextView upView;
        TextView downView;

        public AppUsageHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.item_icon);
            nameView = itemView.findViewById(R.id.item_app_name);
            totalView = itemView.findViewById(R.id.item_data_usage);
            upView = itemView.findViewById(R.id.item_data_usage_up);
            downView = itemView.findViewById(R.id.item_data_usage_dn);
        }
    }
}
