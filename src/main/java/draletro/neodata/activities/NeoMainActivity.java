/*
 * Hosts a tab bar whose selection decides what fills a single fragment container, beside a
 * RecyclerView for plan cards that stays hidden unless the dual-plan case applies. onCreate wires
 * the tab listener and renders the initially selected tab, then starts the usage notification
 * service when its preference allows. showTab either replaces the container's fragment or, when
 * the cards are shown instead, removes whatever fragment is there, so the two never appear
 * together.
 */
package draletro.neodata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.draletro.deeta.R;

import java.util.ArrayList;

import draletro.neodata.Constants;
import draletro.neodata.SimUtils;
import draletro.neodata.adapters.PlanAdapter;
import draletro.neodata.model.DataPlan;
import draletro.neodata.model.PlanPair;
import draletro.neodata.services.UsageNotificationService;
import draletro.neodata.ui.MainUsageFragment;
import draletro.neodata.ui.SettingsFragment;
import draletro.neodata.ui.ToolsFragment;
import draletro.neodata.ui.UsageFragment;
import draletro.neodata.usage.PlanUsageTracker;

/**
 * The main screen: one tab at a time for mobile usage, Wi-Fi usage, tools and settings. Two plans
 * before Android 10 show the plan cards instead of the mobile usage list.
 */
public class NeoMainActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private RecyclerView plansRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neo_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        plansRecycler = findViewById(R.id.plans_recycler);
        plansRecycler.setLayoutManager(new LinearLayoutManager(this));

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The listener fires only on later changes, so the tab selected at start has to be
        // rendered here explicitly.
        showTab(tabLayout.getSelectedTabPosition());

        // The usage notification runs unless its switch was turned off, as after a boot.
        if (getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE).getBoolean("sp_tool_not_act", true)) {
            // ContextCompat calls startForegroundService on Android 8 and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, new Intent(this, UsageNotificationService.class));
        }
    }

    /**
     * Tabs: 0 mobile usage, 1 Wi-Fi usage, 2 tools, 3 settings.
     */
    private void showTab(int position) {
        Fragment fragment;
        // Hidden first on every call, and made visible again only by the dual-plan branch, so
        // every other tab hides the cards.
        plansRecycler.setVisibility(View.GONE);
        if (position == 0) {
            PlanUsageTracker tracker = new PlanUsageTracker(this);
            // Cards are built only for a dual profile before Android 10: the main plan first, then
            // the secondary one.
            if (tracker.getSavedProfileType() == Constants.PROFILE_TYPE_DUAL && !SimUtils.isAndroidQOrLater()) {
                PlanPair planPair = tracker.loadPlanPair();
                ArrayList<DataPlan> plans = new ArrayList<>();
                plans.add(planPair.getMainPlanModel());
                plans.add(planPair.getSecondaryPlanModel());
                plansRecycler.setAdapter(new PlanAdapter(this, plans, tracker));
                plansRecycler.setVisibility(View.VISIBLE);
                // A null fragment tells the code below to empty the container instead of replacing
                // its content.
                fragment = null;
            } else {
                fragment = UsageFragment.newInstance(-1);
            }
        } else if (position == 1) {
            fragment = MainUsageFragment.newInstance();
        } else if (position == 2) {
            fragment = ToolsFragment.newInstance();
        } else {
            // Any other position, including -1, which getSelectedTabPosition returns when no tab
            // is selected, falls through to settings.
            fragment = SettingsFragment.newInstance();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
        } else if (current != null) {
            // Removing the current fragment keeps an old usage list or other tab from staying
            // visible under the plan cards.
            fragmentManager.beginTransaction().remove(current).commit();
        }
    }

    /**
     * The plan screens are started from the settings rows with REQUEST_CODE_SETTINGS; after
     * ConfigPlanActivity saves, the usage is shown again for the new plan. DualConfigPlanActivity
     * goes on to the permission step instead, which opens this screen anew.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_SETTINGS && resultCode == RESULT_OK) {
            TabLayout.Tab usageTab = tabLayout.getTabAt(0);
            // Selecting a tab that is already selected only triggers onTabReselected, which does
            // nothing here, so the usage tab is redrawn directly instead.
            if (usageTab.isSelected()) {
                showTab(0);
            } else {
                usageTab.select();
            }
        }
    }
}
