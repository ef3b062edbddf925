/*
 * Backs a ViewPager with DualPlanFragment pages handed in through addPage, and titles each page
 * with the carrier name at the same index in the carriers array. The page count follows the added
 * pages, not the array, so the array needs an entry for every added page or getPageTitle throws an
 * out-of-bounds error.
 */
package draletro.neodata.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import draletro.neodata.ui.DualPlanFragment;
import draletro.neodata.model.SimCarrier;

public class PlanPagerAdapter extends FragmentPagerAdapter {
    private SimCarrier[] carriers;
    private ArrayList<DualPlanFragment> pages;

    public PlanPagerAdapter(Context context, FragmentManager fm, SimCarrier[] carriers) {
        super(fm);
        this.carriers = carriers;
        this.pages = new ArrayList<DualPlanFragment>();
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return carriers[position].getCarrier();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    /**
     * Appending changes getCount, so a pager already attached to this adapter has to be told
     * through notifyDataSetChanged before it shows the new page.
     */
    public void addPage(DualPlanFragment page) {
        this.pages.add(page);
    }

    public DualPlanFragment getPage(int position) {
        return this.pages.get(position);
    }
}
