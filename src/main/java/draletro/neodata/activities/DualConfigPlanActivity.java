/*
 * Collects two data plans, one per SIM, on two tabbed DualPlanFragment pages. Carriers come from
 * the saved plan pair when dual setup was finished before, and otherwise from the active
 * subscriptions. With no second carrier the screen hands over to single-plan setup and closes. The
 * Next button validates both pages and builds a DataPlan from each. It stores both as Gson JSON in
 * the "sp_my_sh_pr_86" preferences with the dual profile type and the completion flag, then opens
 * PermissionsActivity.
 */
package draletro.neodata.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.draletro.deeta.R;

import java.util.ArrayList;
import java.util.List;

import draletro.neodata.Constants;
import draletro.neodata.adapters.PlanPagerAdapter;
import draletro.neodata.model.DataPlan;
import draletro.neodata.model.PlanPair;
import draletro.neodata.model.SimCarrier;
import draletro.neodata.ui.DualPlanFragment;
import draletro.neodata.usage.PlanUsageTracker;

public class DualConfigPlanActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Opened in onCreate and used again by savePlan.
     */
    private SharedPreferences prefs;

    /**
     * toArray into a size-2 array: with a single subscription the second slot is null, with none
     * (a null list) both are, and with more than two a longer array comes back.
     */
    private SimCarrier[] getDualSimCarriers(){
        SubscriptionManager subscriptionManager = SubscriptionManager.from(this);
        List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        // A null list is treated as empty, which leaves both array slots null.
        if (subscriptions == null) subscriptions = new ArrayList<>();
        ArrayList<SimCarrier> carriers = new ArrayList<>();
        for(SubscriptionInfo subscription:subscriptions){
            carriers.add(new SimCarrier(subscription.getCarrierName().toString(),subscription.getSubscriptionId()));
            Log.d("DualConfigPlanActivity","getDualSimCarriers: "+subscription.getCarrierName()+ " id: "+subscription.getSubscriptionId());
        }
        return carriers.toArray(new SimCarrier[2]);
    }
    /**
     * Always two entries, main plan first and secondary second, each made from the stored carrier
     * name and subscription id.
     */
    private SimCarrier[] buildCarriersFromPlan(PlanPair planPair){
        ArrayList<SimCarrier> carriers = new ArrayList<>();
        DataPlan mainPlan = planPair.getMainPlanModel();
        DataPlan secondaryPlan = planPair.getSecondaryPlanModel();
        carriers.add(new SimCarrier(mainPlan.getCarrier(),mainPlan.getSubscription_id()));
        carriers.add(new SimCarrier(secondaryPlan.getCarrier(),secondaryPlan.getSubscription_id()));
        return carriers.toArray(new SimCarrier[2]);
    }

    private void openPermissionsScreen(){
        startActivity(new Intent(this,PermissionsActivity.class));
    }

    private void savePlan(DataPlan firstPlan,DataPlan secondPlan){
        Gson gson = new Gson();
        String firstPlanJson = gson.toJson(firstPlan);
        String secondPlanJson = gson.toJson(secondPlan);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sp_pl_pr_ty",Constants.PROFILE_TYPE_DUAL);// store plan pair
        // The first page's plan goes under "sp_pl_0" and the second page's under "sp_pl_1".
        editor.putString("sp_pl_0",firstPlanJson);// store main or first plan model
        editor.putString("sp_pl_1",secondPlanJson);// store secondary or second plan model
        // onCreate reads this flag as isConfigCompleted on the next visit.
        editor.putBoolean("sp_cfg_cpt",true);
        // apply writes to disk in the background, but the values are already visible through the
        // same preferences object.
        editor.apply();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dual_config);
        prefs = getApplicationContext().getSharedPreferences("sp_my_sh_pr_86",MODE_PRIVATE);
        boolean isConfigCompleted = prefs.getBoolean("sp_cfg_cpt",false);
        PlanUsageTracker planUsageTracker = new PlanUsageTracker(this);
        int profileType = planUsageTracker.getSavedProfileType();
        SimCarrier[] carriers;
        // Saved plans are used only when setup was completed and the saved profile is dual; any
        // other state reads the live SIMs.
        if (isConfigCompleted && profileType==Constants.PROFILE_TYPE_DUAL){
            final PlanPair planPair = planUsageTracker.loadPlanPair();
            carriers = buildCarriersFromPlan(planPair);
        } else {
            carriers = getDualSimCarriers();
        }
        // With fewer than two active SIMs, single-plan setup takes over, as on SimAskActivity's
        // one-SIM choice.
        if (carriers[1] == null) {
            // Completed setup goes to ConfigPlanActivity and a first run to InitialConfigActivity.
            // finish removes this screen so back does not return to it, and return skips the pager
            // setup that needs carriers[1].
            startActivity(new Intent(this, isConfigCompleted ? ConfigPlanActivity.class : InitialConfigActivity.class));
            finish();
            return;
        }
        ViewPager viewPager = findViewById(R.id.view_pager);
        final PlanPagerAdapter pagerAdapter = new PlanPagerAdapter(this,getSupportFragmentManager(),carriers);
        // Pages 0 and 1 are looked up by these indexes in the click handler.
        pagerAdapter.addPage(DualPlanFragment.newInstance(0,carriers[0].getCarrier(),carriers[0].getSubscriptionId()));
        pagerAdapter.addPage(DualPlanFragment.newInstance(1,carriers[1].getCarrier(),carriers[1].getSubscriptionId()));
        // Keeps both page fragments alive while switching tabs so their inputs are still there
        // when Next reads them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        Button btnNext = findViewById(R.id.button_next);
        btnNext.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View view) {
                DualPlanFragment firstPage = pagerAdapter.getPage(0);
                DualPlanFragment secondPage = pagerAdapter.getPage(1);
                // && stops at the first failure, so the second page is not validated when the
                // first one fails.
                boolean validation = firstPage.validateInput() && secondPage.validateInput();
                if (validation){
                    DataPlan firstPlan = firstPage.buildPlan();
                    DataPlan secondPlan = secondPage.buildPlan();
                    // Plans are saved before the permissions screen opens; nothing is saved when
                    // either page fails.
                    savePlan(firstPlan,secondPlan);
                    openPermissionsScreen();
                }
            }
        });
    }
}
