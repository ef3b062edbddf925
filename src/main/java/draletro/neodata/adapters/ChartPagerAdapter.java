/*
 * Supplies ViewPager pages built from a list of DataSummary objects, inflating a fresh view for
 * each page. The page at position 1 uses the chart layout, with a hotspot title, percentage and
 * total usage. Every other position uses the main progress layout with the carrier name and either
 * used and remaining amounts or, for unlimited plans, the total alone with an unlimited label.
 * Pages come from addPage, which does not notify the pager, so they must be added before the
 * adapter is set. Each page's progress bar animates from 0 when its view is created.
 */
package draletro.neodata.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.draletro.deeta.R;

import java.util.ArrayList;

import draletro.neodata.model.DataSummary;

public class ChartPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<DataSummary> pages;

    public ChartPagerAdapter(Context context) {
        this.context = context;
        pages = new ArrayList<>();
    }

    private void animateProgress(ProgressBar pb, int progress){
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", 0, progress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem returns the page view itself, so the key object is that view and can be
        // removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DataSummary info = pages.get(position);
        View view;

        LayoutInflater inflater = LayoutInflater.from(context);
        TextView topTopInfo, topBottomInfo, centerTopInfo, centerBottomInfo, bottomTopInfo, bottomBottomInfo;
        ProgressBar pb;

        // The layout is chosen by position, not by the summary's contents, so whatever is added
        // second gets the chart layout.
        if(position == 1) {
            view = inflater.inflate(R.layout.item_usage_chart, container, false);
            TextView topCenterInfo, centerInfo, bottomInfo;

            topCenterInfo = view.findViewById(R.id.top_center);
            pb = view.findViewById(R.id.progress_bar);
            centerInfo = view.findViewById(R.id.center);
            bottomInfo = view.findViewById(R.id.bottom);

            topCenterInfo.setText(R.string.item_chart_hotspot_title);
            centerInfo.setText(info.getPercentageFormatted());
            bottomInfo.setText(info.getTotalDataUsageFormatted());
            animateProgress(pb, info.getProgress());

        }
        else{
            view = inflater.inflate(R.layout.item_main_progress, container, false);

            topTopInfo = view.findViewById(R.id.top_top);
            topBottomInfo = view.findViewById(R.id.top_bottom);
            pb = view.findViewById(R.id.progress_bar);
            centerTopInfo = view.findViewById(R.id.center_top);
            centerBottomInfo = view.findViewById(R.id.center_bottom);
            bottomTopInfo = view.findViewById(R.id.bottom_top);
            bottomBottomInfo = view.findViewById(R.id.bottom_bottom);

            String carrierName = info.getCarrierName();
            // A missing carrier name shows as empty text.
            if(carrierName == null)
                topTopInfo.setText("");
            else
                topTopInfo.setText(carrierName);

            // For unlimited plans the usage figure is enlarged in a thin font, and the percentage
            // and both small labels keep whatever text the layout gives them.
            if(info.isUnlimited()){

                centerTopInfo.setText(info.getTotalDataUsageFormatted());
                centerTopInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36f);
                centerTopInfo.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

                bottomTopInfo.setText(context.getString(R.string.frag_plan_data_unlimited));
            }
            else{
                topBottomInfo.setText(info.getPercentageFormatted());
                centerTopInfo.setText(info.getTotalDataUsageFormatted());
                centerBottomInfo.setText(R.string.used);
                bottomTopInfo.setText(info.getRemainingDataFormatted());
                bottomBottomInfo.setText(R.string.remaining);
            }
            animateProgress(pb, info.getProgress());
        }

        // The pager expects the view to be attached to the container before it is returned.
        container.addView(view);
        return view;
    }

    public void addPage(DataSummary info){
        pages.add(info);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem uses the view as its key.
        return view == object;
    }
}
