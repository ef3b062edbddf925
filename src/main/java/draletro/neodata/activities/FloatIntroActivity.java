/*
 * Runs a two-page intro whose second page lets the user pick from the launchable installed apps.
 * onCreate builds the pager and starts a background load that lists the apps, prechecks those in
 * Constants.DEFAULT_CHECKED_APPS and hands the sorted list to AppListAdapter. On page 0 the button
 * advances to page 1. On page 1 it stores the checked package names and a cleared sp_fifirst flag
 * in the shared preferences file, then opens FloatMainActivity. The apps field is written by the
 * load thread and read by the button handler on the main thread.
 */
package draletro.neodata.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.draletro.deeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import draletro.neodata.Constants;
import draletro.neodata.adapters.AppListAdapter;
import draletro.neodata.model.AppInfo;

public class FloatIntroActivity extends AppCompatActivity {

    private ViewPager pager;
    private IntroPagerAdapter pagerAdapter;
    private Button nextButton;
    /**
     * Layouts inflated per pager page; its length sets the page count and decides which position
     * labels the button Done.
     */
    private int[] layoutIds;

    private RecyclerView recyclerView;
    private AppListAdapter appListAdapter;
    private PackageManager packageManager;
    private HashSet<String> defaultChecked;
    private HashSet<String> selectedPackages;
    /**
     * Null until the load task finishes; volatile because the load thread writes it and the Done
     * handler on the main thread reads it.
     */
    private volatile ArrayList<AppInfo> apps;

    /**
     * True when the package has no launcher entry, since getLaunchIntentForPackage returns null
     * then; such apps are left out of the list.
     */
    private boolean isNotLaunchable(ApplicationInfo info) {
        return !(packageManager.getLaunchIntentForPackage(info.packageName) != null);
    }

    private void saveSelectedApps(){
        HashSet<String> selectedApps = new HashSet<>();

        // If Done is pressed before loading ends, apps is still null, so an empty set is stored
        // under sp_fialist.
        if (apps == null) {
            apps = new ArrayList<>();
        }
        for (AppInfo a : apps) {
            if (a.isChecked()) {
                selectedApps.add(a.getPackageName());
            }
        }

        Context mContext = getApplicationContext();
        // FloatMainActivity's load task reads sp_fialist from this same file, so the set stored
        // here becomes its starting selection.
        SharedPreferences mPrefs = mContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        Editor editor = mPrefs.edit();
        editor.putStringSet("sp_fialist", selectedApps);
        editor.apply();
    }

    private void finishIntro(){
        Context mContext = getApplicationContext();
        SharedPreferences mPrefs = mContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        Editor editor = mPrefs.edit();
        // The flag is cleared before leaving, and finish() then drops the intro from the back
        // stack, so Back from the main screen does not return here.
        editor.putBoolean("sp_fifirst", false);
        editor.apply();
        Intent i = new Intent(this, FloatMainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back on the second page returns to the first instead of closing the activity; only on
        // page 0 does it leave.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.content_float_intro);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Passed to the load task, which hides it once the list is ready.
        LinearLayout progressBar = findViewById(R.id.app_selection_progressbar);

        pager = findViewById(R.id.intro_indicators_view_pager);
        nextButton = findViewById(R.id.intro_indicators_next_button);
        recyclerView = findViewById(R.id.intro_recycler_view);
        pagerAdapter = new IntroPagerAdapter();

        layoutIds = new int[] {
            R.layout.intro_indicators_1,
            R.layout.intro_indicators_2};

        pager.setAdapter(pagerAdapter);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 0 the button only advances. On the last page it saves and then finishes,
                // so the selection is stored before the activity ends.
                if (pager.getCurrentItem() == 0) {
                    pager.setCurrentItem(1);
                } else {
                    saveSelectedApps();
                    finishIntro();
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost page on screen. During a swipe from page 0 to 1 it
                // stays 0 and the label reads Next. Once page 1 settles, position becomes 1, which
                // equals layoutIds.length - 1, and Done is shown.
                if (position == layoutIds.length - 1) {
                    nextButton.setText(getString(R.string.done));
                } else {
                    nextButton.setText(getString(R.string.next));
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        IntroAppLoadTask appLoadTask = new IntroAppLoadTask();
        appLoadTask.execute(progressBar);
    }

    private class IntroAppLoadTask extends AsyncTask<LinearLayout, Void, Void> {

        private LinearLayout progressView;

        @Override
        protected Void doInBackground(LinearLayout... param) {
            progressView = param[0];

            // Assigned here, before the first isNotLaunchable call, which needs it.
            packageManager = getPackageManager();
            List<ApplicationInfo> installedAppsList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            defaultChecked = new HashSet<>(Constants.DEFAULT_CHECKED_APPS);

            ArrayList<AppInfo> list = new ArrayList<>();
            selectedPackages = new HashSet<>();

            for (ApplicationInfo info : installedAppsList) {
                if (isNotLaunchable(info)) {
                    continue;
                }
                AppInfo a = new AppInfo();
                a.setAppName(info.loadLabel(packageManager).toString());
                a.setPackageName(info.packageName);
                a.setIcon(info.loadIcon(packageManager));
                // Only apps listed in Constants.DEFAULT_CHECKED_APPS start checked.
                a.setChecked(defaultChecked.contains(a.getPackageName()));
                list.add(a);
            }

            // Checked apps come first, then each group is ordered by String.compareTo of the
            // names. For example, a checked "Maps" precedes an unchecked "Alarm", and because the
            // comparison is case-sensitive, "Zoo" precedes "alpha".
            Collections.sort(list, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo x, AppInfo y) {
                    if(x.isChecked() == y.isChecked())
                        return x.getAppName().compareTo(y.getAppName());
                    return x.isChecked() ? -1 : 1;
                }
            });

            appListAdapter = new AppListAdapter(FloatIntroActivity.this, list, selectedPackages);
            // Published only once complete, so Done never reads a list still being built.
            apps = list;
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // progressView was captured in doInBackground from the argument that execute received.
            progressView.setVisibility(View.GONE);
            recyclerView.setAdapter(appListAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(FloatIntroActivity.this));
        }
    }

    private class IntroPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return layoutIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false and the view is added by hand, so the same view can be both
            // attached and returned as the key.
            View view = inflater.inflate(layoutIds[position], parent, false);
            parent.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup parent, int position, Object object) {
            View view = (View)object;
            parent.removeView(view);
        }
    }
}
