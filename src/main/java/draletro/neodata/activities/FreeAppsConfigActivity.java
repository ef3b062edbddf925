/*
 * Lets the user pick launchable apps and a data limit in MB, in GB or as unlimited, and returns
 * them to the caller as a DataLimit extra named "model". A background task lists the apps with
 * checked ones first and hands them, with the selection set, to AppSelectionAdapter, which the
 * main thread then attaches. The unit popup sets dataUnit, and the unlimited checkbox clears and
 * disables the amount field and the unit picker. Done validates the amount and the selection and
 * shows a toast on the first failure; otherwise it sets RESULT_OK and finishes.
 */
package draletro.neodata.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import draletro.neodata.ByteUnit;
import draletro.neodata.Constants;
import draletro.neodata.adapters.AppSelectionAdapter;
import draletro.neodata.model.AppInfo;
import draletro.neodata.model.DataLimit;

public class FreeAppsConfigActivity extends AppCompatActivity {

    private RecyclerView recycler;
    private PackageManager packageManager;
    /**
     * Null until the load task creates it; Done treats null the same as an empty selection and
     * refuses to finish.
     */
    private HashSet<String> selectedPackages;

    private ArrayList<AppInfo> apps;
    /**
     * Copy of the selection sent back in the result; the load task also reads it, when set, to
     * decide which apps start checked.
     */
    private ArrayList<String> selectedList;

    private AppSelectionAdapter appAdapter;

    // 0 = MB, 1 = GB
    private int dataUnit = Constants.UNIT_MB;

    private EditText quantityInput;
    private CheckBox unlimitedCheckbox;
    private TextView unitLabel;
    private ImageView dropIcon;
    private LinearLayout unitContainer;

    private boolean isUnlimited() {
        return unlimitedCheckbox.isChecked();
    }

    private long getDataLimitBytes() {
        // Parsed again here, and Done calls this only after its checks have passed. The float
        // product is cast to long, which truncates toward zero: 1.5 with GB selected gives 1.5
        // times ByteUnit.GB's multiplier.
        float limit = Float.parseFloat(quantityInput.getText().toString());
        // Any dataUnit other than UNIT_GB falls back to the MB multiplier.
        long multiplier = dataUnit == Constants.UNIT_GB ? ByteUnit.GB.getMultiplier() : ByteUnit.MB.getMultiplier();
        return (long)(limit * multiplier);
    }

    private boolean isNotLaunchable(ApplicationInfo info) {
        // True when the package has no launcher entry, since getLaunchIntentForPackage returns
        // null then.
        return !(packageManager.getLaunchIntentForPackage(info.packageName) != null);
    }

    private void prepareSelection() {

    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = 
        (InputMethodManager)getSystemService(
            Activity.INPUT_METHOD_SERVICE
            );
        // Uses the given view's window token, so the keyboard is hidden for the window holding
        // that view.
        inputMethodManager.hideSoftInputFromWindow(
            view.getWindowToken(), 0
            );
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_free_apps_config);

        LinearLayout progressBar = findViewById(R.id.app_selection_progressbar);
        Button doneButton = findViewById(R.id.button_done);
        recycler = findViewById(R.id.recyclerview);
        quantityInput = findViewById(R.id.data_qty);
        unitLabel = findViewById(R.id.data_unit);
        dropIcon = findViewById(R.id.data_drop_ic);

        quantityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
            @Override 
            public void onFocusChange(View v, boolean hasFocus) { 
                // Reads the field's current focus rather than the hasFocus argument; both agree
                // here, and losing focus hides the keyboard.
                if(!quantityInput.hasFocus()) { 
                    hideKeyboard(v); 
                } 
            } 
        }); 


        unitContainer = findViewById(R.id.data_unit_container);
        unitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(FreeAppsConfigActivity.this, unitContainer);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_drop_data_options, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The label takes the chosen item's title; an item whose id is neither mb
                        // nor gb changes only the label and leaves dataUnit as it was.
                        unitLabel.setText(item.getTitle());
                        switch (item.getItemId()) {
                            case R.id.mb:
                                dataUnit = Constants.UNIT_MB;
                                break;
                            case R.id.gb:
                                dataUnit = Constants.UNIT_GB;
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        unlimitedCheckbox = findViewById(R.id.checkbox_unlimited);
        unlimitedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Because the text is cleared, unchecking later leaves an empty field that
                    // must be refilled before Done will accept it.
                    quantityInput.setText("");
                    quantityInput.setEnabled(false);
                    unitLabel.setEnabled(false);
                    dropIcon.setImageResource(R.drawable.ic_arrow_drop_down_disabled);
                    unitContainer.setEnabled(false);
                } else {
                    quantityInput.setEnabled(true);
                    unitLabel.setEnabled(true);
                    dropIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                    unitContainer.setEnabled(true);
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isUnlimited = isUnlimited();
                Intent returnIntent;
                if (isUnlimited) {
                    // An unlimited limit still needs at least one app.
                    if (selectedPackages == null || selectedPackages.isEmpty()) {
                        Toast.makeText(FreeAppsConfigActivity.this, R.string.free_apps_config_error_select, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prepareSelection();
                    returnIntent = new Intent();
                    selectedList = new ArrayList<>(selectedPackages);
                    // The byte limit is -1L with the unlimited flag true; no amount is parsed on
                    // this path.
                    returnIntent.putExtra("model", new DataLimit(-1L, selectedList, true));
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    // The limit is checked before the selection, so its error shows first. A lone
                    // decimal point counts as empty. The !(x > 0) test also rejects NaN, since
                    // every comparison with NaN is false.
                    if (quantityInput.getText().toString().replace(".", "").isEmpty() || !(Float.parseFloat(quantityInput.getText().toString()) > 0)) {
                        Toast.makeText(FreeAppsConfigActivity.this, R.string.free_apps_config_error_limit, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (selectedPackages == null || selectedPackages.isEmpty()) {
                        Toast.makeText(FreeAppsConfigActivity.this, R.string.free_apps_config_error_select, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prepareSelection();
                    returnIntent = new Intent();
                    // A new list is built from the set at this moment, so later changes to
                    // selectedPackages do not reach the result.
                    selectedList = new ArrayList<>(selectedPackages);
                    long byteLimit = getDataLimitBytes();
                    // isUnlimited is false on this branch, so the flag passed is false.
                    returnIntent.putExtra("model", new DataLimit(byteLimit, selectedList, isUnlimited));
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        FreeAppsLoadTask appLoadTask = new FreeAppsLoadTask();
        appLoadTask.execute(progressBar);
    }
    
    private class FreeAppsLoadTask extends AsyncTask<LinearLayout, Void, Void> {

    private LinearLayout progressView;

    @Override
    protected Void doInBackground(LinearLayout... param) {
        // Captured for onPostExecute, which runs on the main thread and hides it.
        progressView = param[0];

        packageManager = getPackageManager();
        List<ApplicationInfo> installedAppsList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        apps = new ArrayList<>();
        // Starts empty on each load; the prechecking below sets only each AppInfo's flag.
        selectedPackages = new HashSet<>();
        // selectedList is copied into a set so the loop's contains checks are hash lookups; when
        // it is null, no app starts checked.
        HashSet<String> selectedInit = selectedList != null ? new HashSet<>(selectedList) : new HashSet<>();

        for (ApplicationInfo info : installedAppsList) {
            if (isNotLaunchable(info)) {
                continue;
            }
            AppInfo a = new AppInfo();
            a.setAppName(info.loadLabel(packageManager).toString());
            a.setPackageName(info.packageName);
            a.setIcon(info.loadIcon(packageManager));
            a.setChecked(selectedInit.contains(a.getPackageName()));
            apps.add(a);
        }

        // Checked apps come first, then each group is ordered by String.compareTo of the names.
        // For example, a checked "Maps" precedes an unchecked "Alarm".
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo x, AppInfo y) {
                if(x.isChecked() == y.isChecked())
                    return x.getAppName().compareTo(y.getAppName());
                return x.isChecked() ? -1 : 1;
            }
        });

        // The adapter receives selectedPackages itself, the same set Done later reads.
        appAdapter = new AppSelectionAdapter(FreeAppsConfigActivity.this, apps, selectedPackages);
        
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);
        progressView.setVisibility(View.GONE);
        // Attached only now, after the list has been built and sorted.
        recycler.setAdapter(appAdapter);
        recycler.setLayoutManager(new LinearLayoutManager(FreeAppsConfigActivity.this));
    }
  }
}
