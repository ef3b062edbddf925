/*
 * Lets the user describe a mobile data plan for one SIM subscription and stores it as JSON in
 * shared preferences. onCreateView finds the views and wires popup menus, date and time pickers
 * and checkboxes that write into fields such as planType, cycleType, the unit codes, billDate and
 * startDateTime, then calls loadSavedPlan to fill them from a stored plan. The next button runs
 * validateInput, builds a DataPlan through savePostpaidPlan or savePrepaidPlan, which both end in
 * savePlan, then marks setup as done and tells the host activity through ResetListener. Free apps
 * are picked in another activity and come back through onActivityResult into the adapter's list.
 */
package draletro.neodata.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.draletro.deeta.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import draletro.neodata.ByteUnit;
import draletro.neodata.Constants;
import draletro.neodata.SimUtils;
import draletro.neodata.activities.FreeAppsConfigActivity;
import draletro.neodata.adapters.FreeAppsAdapter;
import draletro.neodata.dialogs.CalendarDialogFragment;
import draletro.neodata.listeners.CountListener;
import draletro.neodata.listeners.ResetListener;
import draletro.neodata.listeners.ValueListener;
import draletro.neodata.model.DataLimit;
import draletro.neodata.model.DataPlan;
import draletro.neodata.model.DateTimeHolder;
import draletro.neodata.usage.PlanUsageTracker;

/**
 * Also acts as the ValueListener that receives the bill day from CalendarDialogFragment and as the
 * CountListener the free apps adapter calls with a position to remove.
 */
public class PlanConfigFragment extends Fragment implements ValueListener, CountListener {
    /**
     * The host activity, taken in onCreate; used for toasts, dialogs, preferences and
     * PlanUsageTracker.
     */
    private Context context;
    /**
     * The host activity cast in onCreate; told to reset once a plan has been saved.
     */
    private ResetListener resetListener;

    private LinearLayout startDateContainer;
    private LinearLayout startTimeContainer;

    private LinearLayout planTypeContainer;
    private LinearLayout billCycleContainer;
    private LinearLayout billDateContainer;

    private TextView planTypeText;
    private TextView billCycleText;
    private TextView billDateText;

    private ImageView dataDropIcon;
    private ImageView dailyDropIcon;
    private ImageView hotspotDropIcon;

    private TextView dataUnitText;
    private TextView dailyUnitText;
    private TextView hotspotUnitText;

    private EditText dataAmountInput;

    /**
     * From the fragment arguments, 0 when the argument is missing; both save methods copy it into
     * the plan.
     */
    private int subscriptionId;
    /**
     * From the fragment arguments, or the SIM operator name from SimUtils when that argument is
     * null.
     */
    private String carrier;

    private View postpaidLayout;
    private View prepaidLayout;

    private TextView startDateText;
    private TextView startTimeText;

    private View customCycleView;
    private View monthlyLayout;

    /**
     * Postpaid cycle kind: CYCLE_TYPE_MONTHLY uses billDate, CYCLE_TYPE_CUSTOM uses a start day
     * and a length in days. The raw code is stored in the plan and read back by loadSavedPlan.
     */
    private int cycleType = CYCLE_TYPE_MONTHLY;

    private static final int CYCLE_TYPE_MONTHLY = 0;
    private static final int CYCLE_TYPE_CUSTOM = 3;

    private PopupMenu planTypeMenu;
    private PopupMenu billCycleMenu;

    private LinearLayout dataUnitContainer;
    private int dataUnit = 0; // MB:0 GB:1

    private int planType = PLAN_TYPE_POSTPAID; // POSTPAID:0 PREPAID:1
    private static final int PLAN_TYPE_POSTPAID = 0;
    private static final int PLAN_TYPE_PREPAID = 1;

    /**
     * Unit codes shared by dataUnit, dailyUnit and hotspotUnit; they are stored as-is in the plan
     * and loadSavedPlan maps the same values back to the unit text.
     */
    private static final int GB = 1;
    private static final int MB = 0;

    /**
     * Set by onValueChanged and by the current-time button; the default of 1 already passes the
     * monthly check in validateInput.
     */
    private int billDate = 1; // 1-31
    private int dailyUnit = MB;
    private int hotspotUnit = MB;


    private LinearLayout customStartDateContainer;
    private TextView customDateText;


    private EditText customDurationInput;
    private EditText prepaidDurationInput;


    /**
     * Backing list handed to freeAppsAdapter; savePlan serializes it and onCountChanged reads the
     * removed item from it.
     */
    private ArrayList<DataLimit> freeApps;
    private FreeAppsAdapter freeAppsAdapter;
    private RecyclerView freeAppsList;

    /**
     * Start day shared by the prepaid start fields and the postpaid custom start, plus hour and
     * minute for prepaid plans. The picker listeners read it without a null check and rely on
     * updateStartDateTime, updateCustomDate, loadSavedPlan or the current-time button having
     * created it.
     */
    private DateTimeHolder startDateTime;
    /**
     * Filled only when a saved prepaid plan is loaded; savePrepaidPlan computes the end again from
     * the start and duration.
     */
    private DateTimeHolder endDateTime;
    /**
     * Set by the current-time button for prepaid plans.
     */
    private long selectedMillis;

    private TextView dataLimitTitle;
    private CheckBox unlimitedCheckBox;

    private CheckBox dailyLimitCheckBox;
    private TextView dailyLimitTitle;
    private LinearLayout dailyLimitContainer;
    private EditText dailyLimitInput;

    private CheckBox hotspotCheckBox;
    private TextView hotspotTitle;
    private LinearLayout hotspotLimitContainer;
    private EditText hotspotInput;

    private MaterialButton currentTimeButton;

    /**
     * Expects validateInput to have passed, since it parses the amount and the custom duration
     * without checks. An unlimited plan stores 0 for both the typed amount and the byte count.
     * Only the fields of the chosen cycle are set: a custom cycle gets its start day and duration,
     * a monthly one its bill day.
     */
    private void savePostpaidPlan() {

        DataPlan model = new DataPlan();

        boolean unlimited = unlimitedCheckBox.isChecked();
        float dataAmount = unlimited ? 0.0f : Float.parseFloat(dataAmountInput.getText().toString());
        int dataUnit = this.dataUnit;
        // toBytes converts the typed amount with the chosen unit; for example 1.5 with GB becomes
        // 1500 times the MB multiplier.
        long rawDataAmount = unlimited ? 0L : toBytes(dataAmount, dataUnit);
        int billDate = this.billDate;

        int planType = this.planType;

        int cycleType = this.cycleType;

        model.setSubscription_id(subscriptionId);
        model.setCarrier(carrier);
        model.setUnlimitedData(unlimited);
        model.setDataAmount(dataAmount);
        model.setRaw_data_amount(rawDataAmount);
        model.setDataUnit(dataUnit);
        model.setPlan_type(planType);
        model.setCycle_type(cycleType);

        if (this.cycleType == CYCLE_TYPE_CUSTOM) {
            // Calculate the day start (00:00:00) in milliseconds
            Calendar calendar = Calendar.getInstance();
            calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay(),
                    0, 0, 0); // Resets time to 00:00:00
            // The six-field set above leaves milliseconds at the current instant's value, so they
            // are cleared here to get an exact midnight of the picked day.
            calendar.set(Calendar.MILLISECOND, 0);
            long startMillis = calendar.getTimeInMillis();
            int durationDays = Integer.parseInt(customDurationInput.getText().toString());
            model.setCycle_duration_days(durationDays);
            model.setStart_date(startMillis);
        } else if (this.cycleType == CYCLE_TYPE_MONTHLY) {
            model.setPostpaidBilldate(billDate);
        }

        savePlan(model);

    }

    /**
     * Same preconditions as savePostpaidPlan. One Calendar is reused: the end is computed first,
     * then every date and time field is overwritten for the start, so nothing from the first block
     * carries into the second.
     */
    private void savePrepaidPlan() {

        // Try reading plan inputs

        DataPlan model = new DataPlan();

        boolean unlimited = unlimitedCheckBox.isChecked();
        float dataAmount = unlimited ? 0.0f : Float.parseFloat(dataAmountInput.getText().toString());
        int dataUnit = this.dataUnit;
        long rawDataAmount = unlimited ? 0L : toBytes(dataAmount, dataUnit);

        int planType = this.planType;

        int cycleType = this.cycleType;
        int durationDays = Integer.parseInt(prepaidDurationInput.getText().toString());

        Calendar calendar = Calendar.getInstance();
        // Cleared once here; neither later set call touches milliseconds, so both the end and the
        // start have zero milliseconds.
        calendar.set(Calendar.MILLISECOND, 0);

        // End date: Day after (duration + 1) at 00:00:00
        calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay(), 0, 0, 0);
        calendar.add(Calendar.DAY_OF_YEAR, durationDays + 1); // <-- Add duration + 1 days
        // Example: a start on the 10th of a 31-day month with duration 30 adds 31 days, giving the
        // 10th of the next month at 00:00, while the start keeps its picked hour and minute.
        long endDateMillis = calendar.getTimeInMillis(); // Calculate end date first

        // Start date: Selected date with selected hour and minute
        int startHour = startDateTime.getHour();
        int startMinute = startDateTime.getMinute();
        calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay(), startHour, startMinute, 0);
        long startDateMillis = calendar.getTimeInMillis(); // Start date using selected hour and minute

        // Populate the plan model with start and end dates
        model.setSubscription_id(subscriptionId);
        model.setCarrier(carrier);
        model.setUnlimitedData(unlimited);
        model.setDataAmount(dataAmount);
        model.setRaw_data_amount(rawDataAmount);
        model.setDataUnit(dataUnit);
        model.setPlan_type(planType);
        model.setCycle_type(cycleType);
        model.setCycle_duration_days(durationDays);
        model.setStart_date(startDateMillis);
        model.setEnd_date(endDateMillis);

        savePlan(model);
    }

    /**
     * Greys out or enables the daily limit row. Disabling also clears the typed value, so
     * re-enabling starts from an empty field.
     */
    private void setDailyLimitEnabled(boolean isEnabled) {
        dailyLimitTitle.setEnabled(isEnabled);
        dailyLimitInput.setEnabled(isEnabled);
        dailyUnitText.setEnabled(isEnabled);

        if (!isEnabled) {
            dailyLimitInput.setText("");
            dailyDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_disabled);
        } else {
            dailyDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        }
    }

    /**
     * Takes the unlimited flag, so it enables the row when false. Marking unlimited also disables
     * the unit container and clears the amount, which the save methods then skip parsing.
     */
    private void setDataLimitEnabled(boolean isUnlimited) {
        dataLimitTitle.setEnabled(!isUnlimited);
        dataAmountInput.setEnabled(!isUnlimited);
        dataUnitText.setEnabled(!isUnlimited);
        dataUnitContainer.setEnabled(!isUnlimited);


        if (isUnlimited) {
            dataAmountInput.setText("");
            dataDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_disabled);
        } else {
            dataDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        }
    }

    /**
     * Hotspot counterpart of setDailyLimitEnabled; disabling clears the typed limit.
     */
    private void setHotspotLimitEnabled(boolean isEnabled) {
        hotspotTitle.setEnabled(isEnabled);
        hotspotInput.setEnabled(isEnabled);
        hotspotUnitText.setEnabled(isEnabled);

        if (!isEnabled) {
            hotspotInput.setText("");
            hotspotDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_disabled);
        } else {
            hotspotDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        }
    }

    /**
     * Whole amounts are scaled by the chosen unit. Fractional ones are multiplied by 1000 and
     * scaled by the next smaller unit, so 1.5 GB becomes 1500 with the MB multiplier and 0.25 MB
     * becomes 250 with the KB multiplier. The int cast drops any digits past the third decimal.
     */
    private long toBytes(float amount, int unit) {
        ByteUnit byteUnit;
        int base;
        if (amount % 1.0f != 0) {
            base = (int) (amount * 1000);
            byteUnit = unit == GB ? ByteUnit.MB : ByteUnit.KB;
        } else {
            base = (int) amount;
            byteUnit = unit == GB ? ByteUnit.GB : ByteUnit.MB;
        }
        return base * byteUnit.getMultiplier();
    }

    /**
     * Checks in a fixed order, hotspot, daily, data amount, then the plan-type field, and shows a
     * toast for the first failure only. Returning true from the plan-type branch is the only
     * success path, so every earlier check must already have passed.
     */
    private boolean validateInput() {
        int planType = this.planType;

        // Hotspot Limit
        if (hotspotCheckBox.isChecked()) {
            // Empty text fails before any parsing; otherwise the whole-number limit must be at
            // least 1.
            if (hotspotInput.getText().length() == 0 ||
                    (Integer.parseInt(hotspotInput.getText()+"") < 1)) {
                Toast.makeText(context, R.string.frag_plan_invalid_hotspot_limit, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        // Daily Limit
        if (dailyLimitCheckBox.isChecked() ) {
            // Same rule as the hotspot limit, with its own message.
            if (dailyLimitInput.getText().length() == 0 ||
                    (Integer.parseInt(dailyLimitInput.getText()+"") < 1)) {
                Toast.makeText(context, R.string.frag_plan_invalid_daily_limit, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        // Data Limit
        boolean isUnlimited = unlimitedCheckBox.isChecked();
        // Skipped for unlimited plans, whose amount field is cleared and disabled; otherwise the
        // amount must be strictly above 0.
        if (!isUnlimited) {
            // A lone decimal point counts as empty.
            if (dataAmountInput.getText().toString().replace(".", "").isEmpty() ||
                    !(Float.parseFloat(dataAmountInput.getText()+"") > 0)) {
                Toast.makeText(context, R.string.frag_plan_invalid_data_amount, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        // Only the duration field for the chosen plan kind is checked.
        if (planType == PLAN_TYPE_POSTPAID) {

            if (this.cycleType == CYCLE_TYPE_MONTHLY) {
                // A monthly cycle needs nothing more than a bill day above 0.
                if (billDate > 0) return true;
                Toast.makeText(context, R.string.frag_plan_invalid_billdate, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                // A custom cycle needs at least one day; empty and non-positive input show the
                // same message.
                String durationStr = customDurationInput.getText().toString();
                if (!durationStr.isEmpty()) {
                    int durationValue = Integer.parseInt(durationStr);
                    if (durationValue > 0) return true;
                    Toast.makeText(context, R.string.frag_plan_postpaid_custom_invalid_duration, Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    Toast.makeText(context, R.string.frag_plan_postpaid_custom_invalid_duration, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

        } else { // prepaid validation

            // A prepaid plan needs a duration of at least one day, with one message for empty and
            // non-positive input.
            String durationStr = prepaidDurationInput.getText().toString();

            if (!durationStr.isEmpty()) {
                int durationValue = Integer.parseInt(durationStr);
                if (durationValue > 0) return true;
                Toast.makeText(context, R.string.frag_plan_invalid_duration, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                Toast.makeText(context, R.string.frag_plan_invalid_duration, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }


    /**
     * Packs the subscription id and carrier under the keys onCreateView reads back; a null carrier
     * is replaced there by the SIM operator name.
     */
    public static PlanConfigFragment newInstance(int  subscriptionId, String carrier) {
        Bundle args = new Bundle();
        args.putString("carrier", carrier);
        args.putInt("subId", subscriptionId);

        PlanConfigFragment fragment = new PlanConfigFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PlanConfigFragment() {
        new Paint();
    }

    /**
     * The request code is 86; onActivityResult adds the app from any OK result to the list.
     */
    private void openFreeAppsConfig() {
        Intent intent = new Intent(context, FreeAppsConfigActivity.class);
        // Start the activity and wait for result
        startActivityForResult(intent, 86);
    }

    /**
     * Runs at the end of onCreateView, once every view has been found. When the configured flag
     * written by the next button is set, it fills inputs and fields from the stored plan;
     * otherwise it only shows today's start date and the cycle views for the default monthly type.
     */
    private void loadSavedPlan() {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        boolean isPlanConfigured = sp.getBoolean("sp_cfg_cpt", false);

        if (isPlanConfigured) {

            PlanUsageTracker planUsageTracker = new PlanUsageTracker(context);
            DataPlan model = planUsageTracker.getPlanModel(-1);

            // Deal with checkboxes
            boolean isUnlimited = model.isUnlimitedData();
            boolean isDailyLimit = model.isPerdaySet();
            boolean isHotspotLimit = model.isHotspotSet();


            // deal with data limit
            float dataAmount = model.getDataAmount();
            // Whole amounts show without a decimal part: 2.0 shows as 2, while 1.5 shows as 1.5.
            dataAmountInput.setText(dataAmount % 1 != 0 ? String.valueOf(dataAmount) : String.valueOf((int) dataAmount));

            int dataUnit = model.getDataUnit();
            // A code other than GB or MB leaves both the unit text and the field unchanged.
            switch (dataUnit) {
                case GB:
                    dataUnitText.setText("GB");
                    this.dataUnit = GB;
                    break;

                case MB:
                    dataUnitText.setText("MB");
                    this.dataUnit = MB;
                    break;
            }


            // deal with plan type
            int planType = model.getPlan_type();
            this.planType = planType;

            if (planType == PLAN_TYPE_POSTPAID) {
                planTypeText.setText(R.string.postpaid);
                // The switch below reads this field, so it is assigned first; updateCycleViews
                // then shows the matching postpaid layout.
                this.cycleType = model.getCycle_type();
                updateCycleViews();
                switch (cycleType) {
                    case CYCLE_TYPE_CUSTOM:
                        billCycleText.setText(R.string.frag_plan_custom);
                        // The saved start is shown and kept until another is picked.
                        Calendar start = Calendar.getInstance();
                        start.setTimeInMillis(model.getStart_date());
                        startDateTime = new DateTimeHolder();
                        startDateTime.setYear(start.get(Calendar.YEAR));
                        startDateTime.setMonth(start.get(Calendar.MONTH));
                        startDateTime.setDay(start.get(Calendar.DAY_OF_MONTH));
                        // Passing the model fills the duration field; the date text comes from the
                        // holder built just above.
                        updateCustomDate(model);
                        break;

                    case CYCLE_TYPE_MONTHLY:
                        billCycleText.setText(R.string.frag_plan_monthly);
                        // Restored into the field as well as the text, because validation and
                        // saving read the field.
                        int billDate = model.getPostpaidBilldate();
                        this.billDate = billDate;
                        billDateText.setText(String.valueOf(billDate));
                        break;
                }

                prepaidLayout.setVisibility(View.GONE);
                postpaidLayout.setVisibility(View.VISIBLE);

            } else if (planType == PLAN_TYPE_PREPAID) {
                planTypeText.setText(R.string.prepaid);
                long startDateMs = model.getStart_date();
                long endDateMs = model.getEnd_date();
                int durationDays = model.getCycle_duration_days();

                Calendar calendar = Calendar.getInstance();

                // Restore start date and time
                calendar.setTimeInMillis(startDateMs);
                // Hour and minute are restored too, because a prepaid plan starts at a chosen time
                // of day.
                if (startDateTime == null) startDateTime = new DateTimeHolder();
                startDateTime.setYear(calendar.get(Calendar.YEAR));
                startDateTime.setMonth(calendar.get(Calendar.MONTH));
                startDateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                startDateTime.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                startDateTime.setMinute(calendar.get(Calendar.MINUTE));

                // Set duration days from the saved plan
                prepaidDurationInput.setText(String.valueOf(durationDays));

                // Restore end date
                calendar.setTimeInMillis(endDateMs);
                if (endDateTime == null) endDateTime = new DateTimeHolder();
                endDateTime.setYear(calendar.get(Calendar.YEAR));
                endDateTime.setMonth(calendar.get(Calendar.MONTH));
                endDateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));

                prepaidLayout.setVisibility(View.VISIBLE);
                postpaidLayout.setVisibility(View.GONE);
                // Called after the holder is filled, so the text shows the saved start instead of
                // today.
                updateStartDateTime();
            }

            // Updating Checkboxes
            unlimitedCheckBox.setChecked(isUnlimited);
            dailyLimitCheckBox.setChecked(isDailyLimit);
            hotspotCheckBox.setChecked(isHotspotLimit);

            setDailyLimitEnabled(isDailyLimit);
            setHotspotLimitEnabled(isHotspotLimit);
            // Runs after the amount was written, so an unlimited plan ends with an empty amount
            // field.
            setDataLimitEnabled(isUnlimited);

            // Updating Daily Limit
            if (isDailyLimit) {
                long dLimitBytes = model.getDaily_limit_bytes();
                int dLimitUnit = model.getDaily_limit_unit();
                // Divides by the same unit multiplier savePlan used; these limits are saved from
                // whole numbers, so this returns the typed value, e.g. 5 GB stored as 5 times the
                // GB multiplier reads back as 5.
                int dailyLimit = (int) (dLimitBytes / (dLimitUnit == GB ? ByteUnit.GB : ByteUnit.MB).getMultiplier());
                dailyLimitInput.setText(String.valueOf(dailyLimit));
                switch (dLimitUnit) {
                    case GB:
                        dailyUnitText.setText("GB");
                        dailyUnit = GB;
                        break;

                    case MB:
                        dailyUnitText.setText("MB");
                        dailyUnit = MB;
                        break;
                }
            }

            // Updating Hotspot Limit
            if (isHotspotLimit) {
                long hsLimitBytes = model.getHotspot_limit_bytes();
                int hsLimitUnit = model.getHotspot_limit_unit();
                // Same read-back as the daily limit, using the hotspot unit.
                int hsLimit = (int) (hsLimitBytes / (hsLimitUnit == GB ? ByteUnit.GB : ByteUnit.MB).getMultiplier());
                hotspotInput.setText(String.valueOf(hsLimit));
                switch (hsLimitUnit) {
                    case GB:
                        hotspotUnitText.setText("GB");
                        hotspotUnit = GB;
                        break;

                    case MB:
                        hotspotUnitText.setText("MB");
                        hotspotUnit = MB;
                        break;
                }
            }

            // Restoring Apps
            restoreFreeApps(model);

        } else {
            // With no saved plan, today becomes the prepaid start and the cycle views follow the
            // default monthly type.
            updateStartDateTime();
            updateCycleViews();
        }

    }

    /**
     * Adds what both plan types share, the hotspot and daily limits and the free apps, then writes
     * the whole model as JSON and sets the profile type to single. Limits are parsed without
     * checks, so validateInput must run first. An unchecked limit leaves its unit and byte fields
     * unset on the model.
     */
    private void savePlan(DataPlan model) {
        com.google.gson.Gson gson = new com.google.gson.Gson();

        boolean isHotspotLimit = hotspotCheckBox.isChecked();
        model.setHotspotSet(isHotspotLimit);

        boolean isDailyLimit = dailyLimitCheckBox.isChecked();
        model.setPerdaySet(isDailyLimit);

        if (isHotspotLimit) {
            int hotspotLimit = Integer.parseInt(hotspotInput.getText().toString());
            int hotspotUnit = this.hotspotUnit;
            // The int limit widens to a whole float, so toBytes takes its whole-number path with
            // GB or MB.
            long hotspotLimitBytes = toBytes(hotspotLimit, hotspotUnit);
            model.setHotspot_limit_unit(hotspotUnit);
            model.setHotspot_limit_bytes(hotspotLimitBytes);
        }
        if (isDailyLimit) {
            int dailyLimit = Integer.parseInt(dailyLimitInput.getText().toString());
            int dailyUnit = this.dailyUnit;
            long dailyLimitBytes = toBytes(dailyLimit, dailyUnit);
            model.setDaily_limit_unit(dailyUnit);
            model.setDaily_limit_bytes(dailyLimitBytes);
        }

        // An empty list is stored as null, which restoreFreeApps reads as having no apps.
        model.setFree_apps(freeApps.isEmpty() ? null : gson.toJson(freeApps));

        String modelStr = gson.toJson(model);
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        // apply writes in the background; the next button's own edit to the same preferences file
        // follows after this returns.
        sp.edit().putString("sp_pl_sg", modelStr).putInt("sp_pl_pr_ty", Constants.PROFILE_TYPE_SINGLE).apply();
    }

    /**
     * The model supplies only the duration; a null model leaves the typed one. The date shown comes
     * from startDateTime and is set to today when the holder is still null.
     */
    private void updateCustomDate(DataPlan model) {
        if (model != null) customDurationInput.setText(String.valueOf(model.getCycle_duration_days()));

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd / MMM / yyyy");

        if (startDateTime == null) {
            startDateTime = new DateTimeHolder();
            startDateTime.setYear(calendar.get(Calendar.YEAR));
            startDateTime.setMonth(calendar.get(Calendar.MONTH));
            startDateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            // This three-field set keeps the current time of day, which the date-only format
            // ignores.
            calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay());
        }
        String startDateStr = sdf.format(calendar.getTime());
        customDateText.setText(startDateStr);
    }

    /**
     * Any other cycle code leaves both views as they are.
     */
    private void updateCycleViews() {
        if (cycleType == CYCLE_TYPE_CUSTOM) {
            customCycleView.setVisibility(View.VISIBLE);
            monthlyLayout.setVisibility(View.GONE);
        } else if (cycleType == CYCLE_TYPE_MONTHLY) {
            monthlyLayout.setVisibility(View.VISIBLE);
            customCycleView.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a JSON array of DataLimit as savePlan writes it; each entry is handed to the adapter
     * in order.
     */
    private void restoreFreeApps(DataPlan model) {
        String savedApps = model.getFreeApps();
        if (savedApps != null) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            DataLimit[] restoredApps = gson.fromJson(savedApps, DataLimit[].class);
            for (DataLimit app : restoredApps) {
                freeAppsAdapter.addGroup(app);
            }
        }
    }


    /**
     * Creates the holder as today when it is missing, otherwise formats the held date; the time
     * text always comes from the holder.
     */
    private void updateStartDateTime() {
        // Update start date and time display
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd / MMM / yyyy");

        if (startDateTime == null) {
            startDateTime = new DateTimeHolder();
            startDateTime.setYear(calendar.get(Calendar.YEAR));
            startDateTime.setMonth(calendar.get(Calendar.MONTH));
            startDateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));

            String startDateStr = sdf.format(calendar.getTime());
            startDateText.setText(startDateStr);

        } else {
            calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay());
            String startDateStr = sdf.format(calendar.getTime());
            startDateText.setText(startDateStr);
        }
        // 24-hour and zero-padded, so hour 9 and minute 5 show as 09:05; Locale.US keeps ASCII
        // digits.
        String startTimeStr = String.format(Locale.US, "%02d:%02d", startDateTime.getHour(), startDateTime.getMinute());
        startTimeText.setText(startTimeStr);
    }


    /**
     * Hides the soft keyboard for the window of the given view; it goes through getActivity, so
     * the fragment must be attached.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Called by the adapter with a position to remove. The item is read before removal so the undo
     * action can reinsert that same item at the same position.
     */
    @Override
    public void onCountChanged(int pos) {
        DataLimit model = freeApps.get(pos);
        freeAppsAdapter.removeGroup(pos);
        final Snackbar snackbar = Snackbar.make(freeAppsList,
                R.string.group_removed,
                Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.undo), view -> {
            // on undo
            freeAppsAdapter.insertGroup(model, pos);
        });
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Receives the bill day from CalendarDialogFragment, which gets this fragment as its target;
     * the current-time button calls it as well.
     */
    @Override
    public void onValueChanged(int value) {
        this.billDateText.setText(String.valueOf(value));
        this.billDate = value;
    }

    /**
     * Only the result code is checked; an OK result must carry a DataLimit parcelable under the
     * model extra, which is added to the adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            DataLimit selectedApp = data.getParcelableExtra("model");
            freeAppsAdapter.addGroup(selectedApp);
        }
    }

    /**
     * The host activity must implement ResetListener, or this cast throws ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        resetListener = (ResetListener) getActivity();
    }

    /**
     * Finds views and installs listeners. Order matters mostly at the end, where loadSavedPlan
     * needs every view and field assigned.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_planconfig, container, false);

        // Initialize carrier and subscription ID from arguments
        carrier = getArguments().getString("carrier", null);
        subscriptionId = getArguments().getInt("subId", 0);

        // If carrier is null, get it from SimUtils
        if (carrier == null) {
            carrier = SimUtils.getSimOperatorName(context);
        }


        postpaidLayout = view.findViewById(R.id.postpaid_layout);
        prepaidLayout = view.findViewById(R.id.prepaid_layout);


        // Find the start date and time TextViews once
        startDateText = prepaidLayout.findViewById(R.id.prepaid_start_date);
        startTimeText = prepaidLayout.findViewById(R.id.prepaid_start_time);


        // Container that opens the free apps picker
        RelativeLayout freeAppsContainer = view.findViewById(R.id.free_apps_container);

        // Predictive item animations are enabled so removals and undo insertions animate with the
        // DefaultItemAnimator set below.
        LinearLayoutManager nonScrollableLayoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };


        // Find reference to the title, checkbox
        dataLimitTitle = view.findViewById(R.id.data_limit_title);
        unlimitedCheckBox = view.findViewById(R.id.checkbox_unlimited);

        // Find reference to the RecyclerView
        freeAppsList = view.findViewById(R.id.recycler_free_apps);

        // Set the RecyclerView's LayoutManager
        freeAppsList.setLayoutManager(nonScrollableLayoutManager);
        freeAppsList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        freeApps = new ArrayList<>();
        freeAppsAdapter = new FreeAppsAdapter(context, freeApps, this);
        freeAppsList.setAdapter(freeAppsAdapter);

        // Add appropriate decoration
        androidx.recyclerview.widget.DividerItemDecoration separator = new androidx.recyclerview.widget.DividerItemDecoration(context, androidx.recyclerview.widget.DividerItemDecoration.VERTICAL);
        separator.setDrawable(context.getDrawable(R.drawable.divider));
        freeAppsList.addItemDecoration(separator);

        freeAppsContainer.setOnClickListener(v -> openFreeAppsConfig());

        // FIND BUTTON REFERENCES

        billDateText = postpaidLayout.findViewById(R.id.postpaid_bill_date);
        dataAmountInput = view.findViewById(R.id.data_qty);
        dataUnitText = view.findViewById(R.id.data_unit);
        dataDropIcon = view.findViewById(R.id.data_drop_ic);

        billCycleText = view.findViewById(R.id.bill_cycle);
        planTypeText = view.findViewById(R.id.plan_type);

        monthlyLayout = view.findViewById(R.id.postpaid_monthly);
        customCycleView = view.findViewById(R.id.postpaid_custom);

        // Checkbox Unlimited
        unlimitedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setDataLimitEnabled(isChecked));


        // Hides the keyboard once the amount field loses focus.
        dataAmountInput.setOnFocusChangeListener((v2, hasFocus) -> {
            if (!dataAmountInput.hasFocus()) {
                hideKeyboard(v2);
            }
        });


        customDurationInput = customCycleView.findViewById(R.id.postpaid_custom_duration);

        // Find the button and text view within customCycleView
        customStartDateContainer = customCycleView.findViewById(R.id.postpaid_custom_start_date_container);
        customDateText = customCycleView.findViewById(R.id.postpaid_custom_date);

        // Opens a date picker seeded from startDateTime; the chosen day is written back and shown
        // by updateCustomDate(null), which keeps the typed duration.
        customStartDateContainer.setOnClickListener(v -> {
            int year = startDateTime.getYear();
            int month = startDateTime.getMonth();
            int day = startDateTime.getDay();

            DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                    startDateTime.setYear(selectedYear);
                    startDateTime.setMonth(selectedMonth);
                    startDateTime.setDay(selectedDay);

                    updateCustomDate(null);
                }
            }, year, month, day);
            // Set the maxDate to today's date
            DatePicker datePicker = datePickerDialog.getDatePicker();
            // Today is the latest day that can be picked, so a start cannot lie in the future.
            datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
        });

        dataUnitContainer = view.findViewById(R.id.data_unit_container);
        // Builds a new menu on each click; the picked title is shown and the item id sets the unit
        // code.
        dataUnitContainer.setOnClickListener(v -> {
            PopupMenu dataUnitDropDownMenu = new PopupMenu(getActivity(), dataUnitContainer);
            dataUnitDropDownMenu.getMenuInflater().inflate(R.menu.menu_drop_data_options, dataUnitDropDownMenu.getMenu());

            dataUnitDropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    dataUnitText.setText(item.getTitle());
                    switch (item.getItemId()) {
                        case R.id.gb:
                            dataUnit = GB;
                            break;

                        case R.id.mb:
                            dataUnit = MB;
                            break;
                    }
                    return true;
                }
            });

            dataUnitDropDownMenu.show();
        });

        billCycleContainer = view.findViewById(R.id.bill_cycle_container);
        // billCycleMenu is read when the container is clicked, so assigning it just below is
        // enough.
        billCycleContainer.setOnClickListener(v -> billCycleMenu.show());

        billCycleMenu = new PopupMenu(getActivity(), billCycleContainer);
        billCycleMenu.getMenuInflater().inflate(R.menu.menu_drop_data_cycle, billCycleMenu.getMenu());

        billCycleMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                billCycleText.setText(item.getTitle());
                switch (item.getItemId()) {
                    case R.id.monthly:
                        cycleType = CYCLE_TYPE_MONTHLY;

                        updateCycleViews();

                        break;

                    case R.id.custom:
                        cycleType = CYCLE_TYPE_CUSTOM;

                        updateCycleViews();

                        // Fills the duration field from the stored plan when switching to a custom
                        // cycle.
                        PlanUsageTracker planUsageTracker = new PlanUsageTracker(context);
                        DataPlan model = planUsageTracker.getPlanModel(-1);
                        updateCustomDate(model);
                        break;
                }
                return true;
            }
        });

        billDateContainer = view.findViewById(R.id.bill_date_container);
        billDateContainer.setOnClickListener(view1 -> {
            // The dialog opens at the current bill day and reports the choice through
            // onValueChanged on this target fragment.
            CalendarDialogFragment calendarDialog = CalendarDialogFragment.newInstance(billDate);
            calendarDialog.setTargetFragment(this, 0); // Set the target fragment
            calendarDialog.show(getActivity().getSupportFragmentManager(), "CalendarDialog");
        });

        prepaidDurationInput = view.findViewById(R.id.prepaid_duration);
        startDateContainer = view.findViewById(R.id.start_date_container);

        // Same as the custom start picker, but the result is shown through updateStartDateTime,
        // which also refreshes the time text.
        startDateContainer.setOnClickListener(v -> {
            // Get the current stored values to pre-populate the DatePicker
            int year = startDateTime.getYear();
            int month = startDateTime.getMonth(); // Note: Months are 0-indexed in DatePickerDialog
            int day = startDateTime.getDay();

            DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                    startDateTime.setYear(selectedYear);
                    startDateTime.setMonth(selectedMonth);
                    startDateTime.setDay(selectedDay);

                    updateStartDateTime();
                }
            }, year, month, day);
            // Set the maxDate to today's date
            DatePicker datePicker = datePickerDialog.getDatePicker();
            datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
        });

        startTimeContainer = view.findViewById(R.id.start_time_container);
        // A 24-hour picker seeded from the held hour and minute.
        startTimeContainer.setOnClickListener(v -> {
            // Get the current stored values to pre-populate the TimePicker
            int hour = startDateTime.getHour();
            int minute = startDateTime.getMinute();

            TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    startDateTime.setHour(selectedHour);
                    startDateTime.setMinute(selectedMinute);

                    updateStartDateTime();
                }
            }, hour, minute, true);
            timePickerDialog.show();
        });


        planTypeContainer = view.findViewById(R.id.plan_type_container);
        // Like billCycleMenu, planTypeMenu is read only at click time.
        planTypeContainer.setOnClickListener(v -> planTypeMenu.show());

        planTypeMenu = new PopupMenu(getActivity(), planTypeContainer);
        planTypeMenu.getMenuInflater().inflate(R.menu.menu_drop_plan_type, planTypeMenu.getMenu());

        planTypeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                planTypeText.setText(item.getTitle());
                switch (item.getItemId()) {
                    case R.id.postpaid_type:
                        planType = PLAN_TYPE_POSTPAID;

                        // change views
                        prepaidLayout.setVisibility(View.GONE);
                        postpaidLayout.setVisibility(View.VISIBLE);

                        // Postpaid shows the layout for the current cycle type.
                        updateCycleViews();
                        break;

                    case R.id.prepaid_type:
                        planType = PLAN_TYPE_PREPAID;

                        // change views
                        prepaidLayout.setVisibility(View.VISIBLE);
                        postpaidLayout.setVisibility(View.GONE);

                        // Prepaid refreshes the start text, creating the start holder if needed.
                        updateStartDateTime();
                        break;
                }
                return true;
            }
        });


        // set click listener on next button
        Button nextButton = view.findViewById(R.id.button_next);
        // Nothing is saved unless every check passes. The configured flag is written after the
        // plan, and loadSavedPlan reads a plan only when that flag is set.
        nextButton.setOnClickListener(v -> {
            boolean validated = validateInput();
            if (!validated) return;

            SharedPreferences sp = context.getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

            if (planType == PLAN_TYPE_POSTPAID) {
                savePostpaidPlan();
            } else {
                savePrepaidPlan();
            }

            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("sp_cfg_cpt", true);
            editor.putInt("sp_lst_prc", 0);
            editor.apply();

            // The host activity decides what follows a save.
            resetListener.onReset();

        });

        // Daily Limit START         ************************************************

        dailyLimitCheckBox = view.findViewById(R.id.perday_checkbox);
        dailyLimitTitle = view.findViewById(R.id.set_perday_title);
        dailyLimitInput = view.findViewById(R.id.daily_limit);
        dailyUnitText = view.findViewById(R.id.daily_unit);
        dailyDropIcon = view.findViewById(R.id.daily_drop_ic);
        dailyLimitContainer = view.findViewById(R.id.daily_limit_container);
        // Same unit menu as the data amount, writing dailyUnit.
        dailyLimitContainer.setOnClickListener(v -> {
            PopupMenu dailyUnitDropDownMenu = new PopupMenu(getActivity(), dailyLimitContainer);
            dailyUnitDropDownMenu.getMenuInflater().inflate(R.menu.menu_drop_data_options, dailyUnitDropDownMenu.getMenu());

            dailyUnitDropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    dailyUnitText.setText(item.getTitle());
                    switch (item.getItemId()) {
                        case R.id.gb:
                            dailyUnit = GB;
                            break;

                        case R.id.mb:
                            dailyUnit = MB;
                            break;
                    }
                    return true;
                }
            });
            dailyUnitDropDownMenu.show();
        });

        // Checking enables the daily row; unchecking disables and clears it.
        dailyLimitCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setDailyLimitEnabled(isChecked));


        currentTimeButton = view.findViewById(R.id.current_time_btn);
        // Sets the start for the current plan kind to now: a monthly postpaid plan gets today's
        // day of month as bill day, a custom one today's date, a prepaid one today with the
        // current hour and minute. A fresh holder replaces the old one.
        currentTimeButton.setOnClickListener(v -> {
            int type = this.planType;
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd / MMM / yyyy");
            if (type == PLAN_TYPE_POSTPAID) {
                if (cycleType == CYCLE_TYPE_MONTHLY) {
                    // Routed through onValueChanged so the text and billDate change together.
                    onValueChanged(calendar.get(Calendar.DAY_OF_MONTH));
                } else if (cycleType == CYCLE_TYPE_CUSTOM) {
                    startDateTime = new DateTimeHolder();
                    startDateTime.setYear(calendar.get(Calendar.YEAR));
                    startDateTime.setMonth(calendar.get(Calendar.MONTH));
                    startDateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));

                    String startDateStr = sdf.format(calendar.getTime());
                    customDateText.setText(startDateStr);
                }
            } else {
                startDateTime = new DateTimeHolder();
                startDateTime.setYear(calendar.get(Calendar.YEAR));
                startDateTime.setMonth(calendar.get(Calendar.MONTH));
                startDateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                startDateTime.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                startDateTime.setMinute(calendar.get(Calendar.MINUTE));

                selectedMillis = calendar.getTimeInMillis();
                String startDateStr = sdf.format(calendar.getTime());
                startDateText.setText(startDateStr);

                String startTimeStr = String.format(Locale.US, "%02d:%02d", startDateTime.getHour(), startDateTime.getMinute());
                startTimeText.setText(startTimeStr);
            }
            Toast.makeText(context, R.string.widget_updated, Toast.LENGTH_SHORT).show();
        });

        // Daily Limit END         ************************************************


        // Hotspot Limit START              *************************************************

        hotspotCheckBox = view.findViewById(R.id.hotspot_checkbox);
        hotspotTitle = view.findViewById(R.id.set_hotspot_title);
        hotspotInput = view.findViewById(R.id.hotspot_limit);
        hotspotUnitText = view.findViewById(R.id.hotspot_unit);
        hotspotDropIcon = view.findViewById(R.id.hotspot_drop_ic);
        hotspotLimitContainer = view.findViewById(R.id.hotspot_limit_container);
        // Same unit menu again, writing hotspotUnit.
        hotspotLimitContainer.setOnClickListener(v -> {
            PopupMenu hotspotUnitDropDownMenu = new PopupMenu(getActivity(), hotspotLimitContainer);
            hotspotUnitDropDownMenu.getMenuInflater().inflate(R.menu.menu_drop_data_options, hotspotUnitDropDownMenu.getMenu());

            hotspotUnitDropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    hotspotUnitText.setText(item.getTitle());
                    switch (item.getItemId()) {
                        case R.id.gb:
                            hotspotUnit = GB;
                            break;

                        case R.id.mb:
                            hotspotUnit = MB;
                            break;
                    }
                    return true;
                }
            });

            hotspotUnitDropDownMenu.show();
        });

        hotspotCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setHotspotLimitEnabled(isChecked));

        // Hotspot Limit END              *************************************************
        // Restore the saved plan
        loadSavedPlan();
        return view;
    }


}
