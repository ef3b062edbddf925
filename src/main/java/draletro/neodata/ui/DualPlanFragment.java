/*
 * Builds and edits one SIM subscription's data plan: data allowance or unlimited, postpaid or
 * prepaid type, billing cycle, hotspot cap and a list of free apps. onCreateView binds every
 * control and its listener, then loadSavedPlan fills the form from the stored plan when a
 * saved-config flag is set. Otherwise it seeds today's start date. Pickers, popup menus and
 * dialogs write into shared fields such as planType, cycleType, dataUnitType, billDate and
 * startDate. The host calls validateInput and then buildPlan to get a DataPlan from those fields
 * and the inputs. The free-app list is shared with its adapter, edited through child activity
 * results and a swipe-style removal with undo.
 */
package draletro.neodata.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.draletro.deeta.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import draletro.neodata.ByteUnit;
import draletro.neodata.Constants;
import draletro.neodata.activities.FreeAppsConfigActivity;
import draletro.neodata.adapters.FreeAppsAdapter;
import draletro.neodata.dialogs.CalendarDialogFragment;
import draletro.neodata.listeners.CountListener;
import draletro.neodata.listeners.ValueListener;
import draletro.neodata.model.DataLimit;
import draletro.neodata.model.DataPlan;
import draletro.neodata.model.DateTimeHolder;
import draletro.neodata.usage.PlanUsageTracker;

/**
 * One form instance serves one subscription. ValueListener receives the bill day from the calendar
 * dialog, and CountListener receives the position of a free app the adapter asks to remove.
 */
public class DualPlanFragment extends Fragment implements ValueListener, CountListener {

  // Common controls
  private TextView dataLimitTitle;
  private EditText dataAmountInput;
  private ImageView dataDropIcon;
  private TextView dataUnitText;
  private CheckBox unlimitedCheckBox;
  private LinearLayout dataUnitContainer;
  private EditText prepaidDurationInput;

  private TextView planTypeText;
  private LinearLayout planTypeContainer;
  private PopupMenu planTypeMenu;
  private View postpaidLayout;
  private View prepaidLayout;

  private TextView startDateText; // prepaid start date
  private TextView startTimeText;
  private LinearLayout startDateContainer;
  private LinearLayout startTimeContainer;

  private CheckBox hotspotCheckBox;
  private TextView hotspotUnitText;
  private LinearLayout hotspotLimitContainer;
  private TextView hotspotTitle;
  private EditText hotspotLimitInput;
  private ImageView hotspotDropIcon;

  // Postpaid controls
  private TextView billDateText;
  private LinearLayout billDateContainer;
  /**
   * Defaults to day 1, so a monthly postpaid plan passes validation even if the user never opens
   * the calendar dialog.
   */
  private int billDate = 1;
  private LinearLayout billCycleContainer;
  private TextView billCycleText;
  private PopupMenu billCycleMenu;

  // Postpaid Custom controls
  private View postpaidMonthlyLayout, postpaidCustomLayout;
  private EditText customDurationInput;
  private TextView customDateText;
  private LinearLayout customStartDateContainer;

  /**
   * Holds the host activity, taken in onCreate. It is used for dialogs, toasts, the adapter and
   * PlanUsageTracker.
   */
  private Context appContext;
  private int cycleType = Constants.PLAN_CYCLE_MONTHLY; // 0 monthly; 3 custom
  private int dataUnitType = Constants.UNIT_MB; // 0 mb; 1 gb;
  private int planType = Constants.PLAN_TYPE_POSTPAID; // 0postpaid; 1 prepaid
  private int hotspotUnitType = Constants.UNIT_MB; // 0 mb; 1 gb;

  /**
   * Both subscriptionId and carrier come from the arguments set in newInstance. carrier prefixes
   * every validation toast so the user can tell which SIM failed.
   */
  private int subscriptionId;
  private String carrier;
  /**
   * Shared by the prepaid start date/time pickers and the postpaid custom start picker. It stays
   * null until updateStartDateTime, showCustomPeriod or loadSavedPlan creates it.
   */
  private DateTimeHolder startDate;
  /**
   * Filled only when a saved prepaid plan is loaded. buildPrepaidPlan computes its end time afresh
   * rather than reading this.
   */
  private DateTimeHolder endDate;

  private RecyclerView freeAppsList;
  /**
   * This same list object is handed to FreeAppsAdapter and later serialized to JSON by both plan
   * builders.
   */
  private ArrayList<DataLimit> freeApps;
  private FreeAppsAdapter freeAppsAdapter;

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them. Data
   * arrives through newInstance's arguments instead.
   */
  public DualPlanFragment() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before onCreateView, so appContext is ready when views and dialogs are built there.
    appContext = getActivity();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    View result = inflater.inflate(R.layout.fragment_dual_config, container, false);
    getArguments().getInt("dualPlanPosition");
    // Reads the values packed by newInstance. getArguments() must be non-null, so the fragment
    // should be created through that factory.
    carrier = getArguments().getString("carrier");
    subscriptionId = getArguments().getInt("subId");
    this.postpaidLayout = result.findViewById(R.id.postpaid_layout);
    this.prepaidLayout = result.findViewById(R.id.prepaid_layout);
    // The start date and time labels are looked up inside the prepaid layout, not the whole view.
    this.startDateText = prepaidLayout.findViewById(R.id.prepaid_start_date);
    this.startTimeText = prepaidLayout.findViewById(R.id.prepaid_start_time);

    this.dataLimitTitle = result.findViewById(R.id.data_limit_title);
    this.unlimitedCheckBox = result.findViewById(R.id.checkbox_unlimited);

    // Free apps list
    final RelativeLayout freeAppsContainer = result.findViewById(R.id.free_apps_container);
    freeAppsList = result.findViewById(R.id.recycler_free_apps);
    // Overriding supportsPredictiveItemAnimations to true lets the item animator animate rows
    // entering or leaving from outside the visible area, as with undo reinsertion.
    final LinearLayoutManager linearLayoutManager =
        new LinearLayoutManager(appContext) {
          @Override
          public boolean supportsPredictiveItemAnimations() {
            return true;
          }
        };
    freeAppsList.setLayoutManager(linearLayoutManager);
    freeAppsList.setItemAnimator(new DefaultItemAnimator());
    freeApps = new ArrayList<>();
    // Passing this as the listener routes remove requests from rows to onCountChanged.
    freeAppsAdapter = new FreeAppsAdapter(appContext, freeApps, this);
    freeAppsList.setAdapter(freeAppsAdapter);
    // Vertical orientation, so dividers go between rows.
    DividerItemDecoration dividerDecoration = new DividerItemDecoration(appContext, DividerItemDecoration.VERTICAL);
    dividerDecoration.setDrawable(appContext.getDrawable(R.drawable.divider));
    freeAppsList.addItemDecoration(dividerDecoration);
    // A tap on the free-apps area opens the app picker activity. Its result comes back in
    // onActivityResult.
    freeAppsContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openFreeAppsConfig();
          }
        });

    // Postpaid
    billDateText = postpaidLayout.findViewById(R.id.postpaid_bill_date);
    dataAmountInput = result.findViewById(R.id.data_qty);
    dataUnitText = result.findViewById(R.id.data_unit);
    dataDropIcon = result.findViewById(R.id.data_drop_ic);
    billCycleText = result.findViewById(R.id.bill_cycle);
    planTypeText = result.findViewById(R.id.plan_type);
    postpaidMonthlyLayout = result.findViewById(R.id.postpaid_monthly);
    postpaidCustomLayout = result.findViewById(R.id.postpaid_custom);

    // The checked state is passed straight through, so checking "unlimited" disables and clears
    // the amount controls.
    unlimitedCheckBox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setDataInputEnabled(isChecked);
          }
        });
    // When the amount field loses focus, the soft keyboard is hidden.
    dataAmountInput.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View view, boolean hasFocus) {
            if (dataAmountInput.hasFocus()) return;
            hideKeyboard(view);
          }
        });

    customDurationInput = postpaidCustomLayout.findViewById(R.id.postpaid_custom_duration);
    customStartDateContainer =
        postpaidCustomLayout.findViewById(R.id.postpaid_custom_start_date_container);
    customDateText = postpaidCustomLayout.findViewById(R.id.postpaid_custom_date);
    customStartDateContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Reads startDate without a null check. This container shows only in custom cycle
            // mode, and choosing that mode from the menu or loading a saved custom plan both fill
            // startDate first.
            int year = startDate.getYear();
            int month = startDate.getMonth();
            int day = startDate.getDay();
            DatePickerDialog datePickerDialog =
                new DatePickerDialog(
                    appContext,
                    new DatePickerDialog.OnDateSetListener() {
                      @Override
                      public void onDateSet(DatePicker view, int year, int month, int day) {
                        startDate.setYear(year);
                        startDate.setMonth(month);
                        startDate.setDay(day);
                        // The new start date is already in startDate, and the typed duration stays.
                        showCustomPeriod(null);
                      }
                    },
                    year,
                    month,
                    day);
            // Capping the picker at the current time keeps the custom cycle start from lying in
            // the future.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
          }
        });

    dataUnitContainer = result.findViewById(R.id.data_unit_container);
    dataUnitContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A fresh popup is built on each tap. The chosen item's title becomes the shown unit,
            // and its id sets dataUnitType.
            final PopupMenu popupMenu = new PopupMenu(getActivity(), dataUnitContainer);
            popupMenu.getMenuInflater().inflate(R.menu.menu_drop_data_options, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                  @Override
                  public boolean onMenuItemClick(MenuItem item) {
                    dataUnitText.setText(item.getTitle());
                    switch (item.getItemId()) {
                      case R.id.mb:
                        dataUnitType = Constants.UNIT_MB;
                        break;
                      case R.id.gb:
                        dataUnitType = Constants.UNIT_GB;
                        break;
                    }
                    return true;
                  }
                });
            popupMenu.show();
          }
        });

    billCycleContainer = result.findViewById(R.id.bill_cycle_container);
    // The listener refers to billCycleMenu, which is created just below. That order works because
    // the click can only fire after onCreateView has finished.
    billCycleContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            billCycleMenu.show();
          }
        });
    billCycleMenu = new PopupMenu(getActivity(), billCycleContainer);
    billCycleMenu.getMenuInflater().inflate(R.menu.menu_drop_data_cycle, billCycleMenu.getMenu());
    billCycleMenu.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            billCycleText.setText(item.getTitle());
            switch (item.getItemId()) {
              case R.id.monthly:
                cycleType = Constants.PLAN_CYCLE_MONTHLY;
                updateCycleVisibility();
                break;
              case R.id.custom:
                cycleType = Constants.PLAN_CYCLE_CUSTOM;
                updateCycleVisibility();
                // On switching to a custom cycle, the stored plan for this subscription pre-fills
                // the duration field and the start label through showCustomPeriod.
                DataPlan cachedPlan =
                    new PlanUsageTracker(appContext).getPlanModel(subscriptionId);
                showCustomPeriod(cachedPlan);
                break;
            }
            return true;
          }
        });

    billDateContainer = result.findViewById(R.id.bill_date_container);
    billDateContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The dialog opens on the current billDate. Setting this fragment as target lets the
            // chosen day reach onValueChanged.
            CalendarDialogFragment calendarDialog = CalendarDialogFragment.newInstance(billDate);
            calendarDialog.setTargetFragment(DualPlanFragment.this, 0);
            calendarDialog.show(getActivity().getSupportFragmentManager(), "CalendarDialog");
          }
        });

    prepaidDurationInput = result.findViewById(R.id.prepaid_duration);
    startDateContainer = result.findViewById(R.id.start_date_container);
    startDateContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            int year = startDate.getYear();
            int month = startDate.getMonth();
            int day = startDate.getDay();
            DatePickerDialog datePickerDialog =
                new DatePickerDialog(
                    appContext,
                    new DatePickerDialog.OnDateSetListener() {
                      @Override
                      public void onDateSet(DatePicker view, int year, int month, int day) {
                        startDate.setYear(year);
                        startDate.setMonth(month);
                        startDate.setDay(day);
                        // Refreshes both the date and time labels from the updated startDate.
                        updateStartDateTime();
                      }
                    },
                    year,
                    month,
                    day);
            // The same no-future-date limit applies to the prepaid start date.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
          }
        });
    startTimeContainer = result.findViewById(R.id.start_time_container);
    startTimeContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            int hour = startDate.getHour();
            int minute = startDate.getMinute();
            // The final true argument makes the dialog use a 24-hour clock, matching the HH:mm
            // label written by updateStartDateTime.
            TimePickerDialog timePickerDialog =
                new TimePickerDialog(
                    appContext,
                    new TimePickerDialog.OnTimeSetListener() {
                      @Override
                      public void onTimeSet(TimePicker view, int hour, int minute) {
                        startDate.setHour(hour);
                        startDate.setMinute(minute);
                        updateStartDateTime();
                      }
                    },
                    hour,
                    minute,
                    true);
            timePickerDialog.show();
          }
        });
    planTypeContainer = result.findViewById(R.id.plan_type_container);
    planTypeContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            planTypeMenu.show();
          }
        });
    // Built after the container's click listener is set, like the bill cycle menu. The listener
    // only uses it on a later tap.
    planTypeMenu = new PopupMenu(getActivity(), planTypeContainer);
    planTypeMenu.getMenuInflater().inflate(R.menu.menu_drop_plan_type, planTypeMenu.getMenu());
    planTypeMenu.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            planTypeText.setText(item.getTitle());
            switch (item.getItemId()) {
              case R.id.postpaid_type:
                planType = Constants.PLAN_TYPE_POSTPAID;
                prepaidLayout.setVisibility(View.GONE);
                postpaidLayout.setVisibility(View.VISIBLE);
                // Going back to postpaid re-applies the monthly or custom sub-layout for the
                // current cycleType.
                updateCycleVisibility();
                break;
              case R.id.prepaid_type:
                planType = Constants.PLAN_TYPE_PREPAID;
                prepaidLayout.setVisibility(View.VISIBLE);
                postpaidLayout.setVisibility(View.GONE);
                // Switching to prepaid makes sure startDate exists, using today if none was set,
                // and shows it in the prepaid labels.
                updateStartDateTime();
                break;
            }
            return true;
          }
        });

    hotspotCheckBox = result.findViewById(R.id.hotspot_checkbox);
    hotspotTitle = result.findViewById(R.id.set_hotspot_title);
    hotspotLimitInput = result.findViewById(R.id.hotspot_limit);
    hotspotUnitText = result.findViewById(R.id.hotspot_unit);
    hotspotDropIcon = result.findViewById(R.id.hotspot_drop_ic);
    hotspotLimitContainer = result.findViewById(R.id.hotspot_limit_container);
    hotspotLimitContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Uses the same MB/GB menu as the data amount, but writes hotspotUnitType and the
            // hotspot unit label.
            final PopupMenu popupMenu = new PopupMenu(getActivity(), hotspotLimitContainer);
            popupMenu.getMenuInflater().inflate(R.menu.menu_drop_data_options, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                  @Override
                  public boolean onMenuItemClick(MenuItem item) {
                    hotspotUnitText.setText(item.getTitle());
                    switch (item.getItemId()) {
                      case R.id.mb:
                        hotspotUnitType = Constants.UNIT_MB;
                        break;
                      case R.id.gb:
                        hotspotUnitType = Constants.UNIT_GB;
                        break;
                    }
                    return true;
                  }
                });
            popupMenu.show();
          }
        });
    hotspotCheckBox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The sense here is the reverse of the unlimited box: checked enables the hotspot
            // controls, and unchecked clears and disables them.
            setHotspotEnabled(isChecked);
          }
        });

    // Runs last because it calls setChecked and menu-dependent helpers that need every view and
    // listener above to be in place.
    loadSavedPlan();
    return result;
  }

  /**
   * Each call with a plan resets the duration field to that plan's value. It also sets startDate to
   * today if it is still null before showing it.
   */
  private void showCustomPeriod(DataPlan cachedPlan) {
    // With a null plan the duration field is left as typed. That is how the date picker callback
    // refreshes only the date label.
    if (cachedPlan != null) customDurationInput.setText(String.valueOf(cachedPlan.getCycle_duration_days()));
    Calendar calendar = Calendar.getInstance();
    // The pattern gives a two-digit day, the short month name in the default locale and a
    // four-digit year, separated by " / ".
    SimpleDateFormat formatter = new SimpleDateFormat("dd / MMM / yyyy");
    if (startDate == null) {
      startDate = new DateTimeHolder();
      startDate.setYear(calendar.get(Calendar.YEAR));
      startDate.setMonth(calendar.get(Calendar.MONTH));
      startDate.setDay(calendar.get(Calendar.DATE));
    } else {
      // Only year, month and day are copied from startDate. The time fields still hold the current
      // time, but the pattern does not show them.
      calendar.set(Calendar.YEAR, startDate.getYear());
      calendar.set(Calendar.MONTH, startDate.getMonth());
      calendar.set(Calendar.DATE, startDate.getDay());
    }
    String start = formatter.format(calendar.getTime());
    customDateText.setText(start);
  }

  private void updateCycleVisibility() {
    // If cycleType is neither monthly nor custom, the visibility of both sub-layouts is left
    // unchanged.
    if (cycleType == Constants.PLAN_CYCLE_CUSTOM) {
      postpaidCustomLayout.setVisibility(View.VISIBLE);
      postpaidMonthlyLayout.setVisibility(View.GONE);
    } else if (cycleType == Constants.PLAN_CYCLE_MONTHLY) {
      postpaidCustomLayout.setVisibility(View.GONE);
      postpaidMonthlyLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Restores the free-app list from the plan's JSON array of DataLimit, adding each item through
   * the adapter. A null JSON string adds nothing.
   */
  private void addFreeApps(DataPlan model) {
    String freeAppsJSON = model.getFreeApps();
    if (freeAppsJSON != null) {
      DataLimit[] cachedList =
          new Gson().fromJson(freeAppsJSON, DataLimit[].class);
      for (DataLimit item : cachedList) {
        freeAppsAdapter.addGroup(item);
      }
    }
  }

  /**
   * Makes startDate non-null, defaulting to today, and writes its date to the prepaid date label
   * and its hour and minute to the time label.
   */
  private void updateStartDateTime() {
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat formatter = new SimpleDateFormat("dd / MMM / yyyy");
    if (startDate == null) {
      startDate = new DateTimeHolder();
      startDate.setYear(calendar.get(Calendar.YEAR));
      startDate.setMonth(calendar.get(Calendar.MONTH));
      startDate.setDay(calendar.get(Calendar.DATE));
      String start = formatter.format(calendar.getTime());
      startDateText.setText(start);
    } else {
      calendar.set(Calendar.YEAR, startDate.getYear());
      calendar.set(Calendar.MONTH, startDate.getMonth());
      calendar.set(Calendar.DATE, startDate.getDay());
      String start = formatter.format(calendar.getTime());
      startDateText.setText(start);
    }
    // Locale.US keeps Western digits whatever the device locale. Hour 9 and minute 5 give "09:05".
    String time = String.format(Locale.US, "%02d:%02d", startDate.getHour(), startDate.getMinute());
    startTimeText.setText(time);
  }

  /**
   * The parameter is the unlimited box's checked state. True disables the title, field, unit and
   * unit container, and empties the amount so no stale number is shown.
   */
  private void setDataInputEnabled(boolean enabled) {
    dataLimitTitle.setEnabled(!enabled);
    dataAmountInput.setEnabled(!enabled);
    dataUnitText.setEnabled(!enabled);
    dataUnitContainer.setEnabled(!enabled);
    if (enabled) {
      dataAmountInput.setText("");
      dataDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_disabled);
    } else {
      dataDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
    }
  }

  /**
   * True enables the hotspot title, field and unit label. False disables them and empties the
   * limit field.
   */
  private void setHotspotEnabled(boolean enabled) {
    hotspotTitle.setEnabled(enabled);
    hotspotLimitInput.setEnabled(enabled);
    hotspotUnitText.setEnabled(enabled);
    if (!enabled) {
      hotspotLimitInput.setText("");
      hotspotDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_disabled);
    } else {
      hotspotDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
    }
  }

  /**
   * Checks the fields in a fixed order: hotspot, data amount, then the plan-type-specific duration
   * or bill day. It stops at the first failure with one carrier-prefixed toast and returns false.
   */
  public boolean validateInput(){
    if (hotspotCheckBox.isChecked()) {
      if (hotspotLimitInput.getText().length() == 0) {
        Toast.makeText(
                appContext,
                carrier + ": " + appContext.getString(R.string.frag_plan_invalid_hotspot_limit),
                Toast.LENGTH_SHORT)
                .show();
        return false;
      }
      // Reached only with non-empty text. A value of 0 is rejected by the check below.
      int limit = Integer.parseInt(hotspotLimitInput.getText().toString());
      if (limit < 1) {
        Toast.makeText(
                appContext,
                carrier + ": " + appContext.getString(R.string.frag_plan_invalid_hotspot_limit),
                Toast.LENGTH_SHORT)
                .show();
        return false;
      }
    }
    // A lone decimal point counts as empty.
    if (!unlimitedCheckBox.isChecked() && dataAmountInput.getText().toString().replace(".", "").isEmpty()) {
      Toast.makeText(
              appContext,
              carrier + ": " + appContext.getString(R.string.frag_plan_invalid_data_amount),
              Toast.LENGTH_SHORT)
              .show();
      return false;
    } else if ((!unlimitedCheckBox.isChecked() && dataAmountInput.getText().length() != 0)
            && !(Float.parseFloat(dataAmountInput.getText().toString()) > 0)) {
      Toast.makeText(
              appContext,
              carrier + ": " + appContext.getString(R.string.frag_plan_invalid_data_amount),
              Toast.LENGTH_SHORT)
              .show();
      return false;
    }
    // A monthly postpaid plan needs only a positive billDate. A custom cycle needs a positive day
    // count in its duration field.
    if (planType == Constants.PLAN_TYPE_POSTPAID) {
      if (cycleType == Constants.PLAN_CYCLE_MONTHLY) {
        if (!(billDate > 0)) {
          Toast.makeText(
                  appContext,
                  carrier + ": " + appContext.getString(R.string.frag_plan_invalid_billdate),
                  Toast.LENGTH_SHORT)
                  .show();
          return false;
        }
        return true;
      }

      String durationText = customDurationInput.getText().toString();
      if (!durationText.isEmpty()) {
        int duration = Integer.parseInt(durationText);
        if (duration > 0) {
          return true;
        } else {
          Toast.makeText(
                  appContext,
                  carrier
                          + ": "
                          + appContext
                          .getString(R.string.frag_plan_postpaid_custom_invalid_duration),
                  Toast.LENGTH_SHORT)
                  .show();
          return false;
        }
      } else {
        Toast.makeText(
                appContext,
                carrier
                        + ": "
                        + appContext.getString(R.string.frag_plan_postpaid_custom_invalid_duration),
                Toast.LENGTH_SHORT)
                .show();
        return false;
      }

    } else {
      // A prepaid plan needs a positive day count in the prepaid duration field. An empty field or
      // 0 shows the prepaid duration message.
      String durationText = prepaidDurationInput.getText().toString();
      if (!durationText.isEmpty()) {
        int duration = Integer.parseInt(durationText);
        if (duration > 0) {
          return true;
        } else {
          Toast.makeText(
                  appContext,
                  carrier + ": " + appContext.getString(R.string.frag_plan_invalid_duration),
                  Toast.LENGTH_SHORT)
                  .show();
          return false;
        }
      } else {
        Toast.makeText(
                appContext,
                carrier + ": " + appContext.getString(R.string.frag_plan_invalid_duration),
                Toast.LENGTH_SHORT)
                .show();
        return false;
      }
    }
  }

  /**
   * The builders parse the text fields without their own checks, so callers should run
   * validateInput first and build only when it returns true.
   */
  public DataPlan buildPlan() {
    if (planType == Constants.PLAN_TYPE_POSTPAID) return buildPostpaidPlan();
    else return buildPrepaidPlan();
  }

  /**
   * Copies the form into a new DataPlan. An unlimited plan stores 0 for both the shown and raw
   * amounts. The cycle fields depend on cycleType.
   */
  private DataPlan buildPostpaidPlan() {
    long raw_data_amount;
    float data_amount;
    int plan_type, cycle_type, cycle_duration_days, postpaid_bill_date;
    long start_date;
    DataPlan model = new DataPlan();
    boolean unlimitedData = unlimitedCheckBox.isChecked();
    if (unlimitedData) {
      data_amount = 0;
      raw_data_amount = 0;
    } else {
      data_amount = Float.parseFloat(dataAmountInput.getText().toString());
      raw_data_amount = toBytes(data_amount, dataUnitType);
    }
    postpaid_bill_date = billDate;
    plan_type = planType;
    cycle_type = cycleType;
    model.setSubscription_id(subscriptionId);
    model.setCarrier(carrier);
    model.setUnlimitedData(unlimitedData);
    model.setDataAmount(data_amount);
    model.setRaw_data_amount(raw_data_amount);
    model.setDataUnit(dataUnitType);
    model.setPlan_type(plan_type);
    model.setCycle_type(cycle_type);
    // A custom cycle starts at local midnight of startDate, with milliseconds zeroed, and carries
    // its length in days.
    if (cycle_type == Constants.PLAN_CYCLE_CUSTOM) { // Custom
      Calendar calendar = Calendar.getInstance();
      calendar.set(
          startDate.getYear(), startDate.getMonth(), startDate.getDay(), 0, 0, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      cycle_duration_days = Integer.parseInt(customDurationInput.getText().toString());
      start_date = calendar.getTimeInMillis();
      model.setCycle_duration_days(cycle_duration_days);
      model.setStart_date(start_date);
    } else if (cycle_type == Constants.PLAN_CYCLE_MONTHLY) {
      model.setPostpaidBilldate(postpaid_bill_date);
    }
    // The hotspot limit is a whole number converted to bytes in the chosen unit. When unchecked,
    // no hotspot field is set on the model.
    if (hotspotCheckBox.isChecked()) {
      long hotspot_limit_bytes;
      int hotspot_limit, hotspot_limit_unit;
      hotspot_limit = Integer.parseInt(hotspotLimitInput.getText().toString());
      hotspot_limit_unit = hotspotUnitType;
      hotspot_limit_bytes = toBytes(hotspot_limit, hotspot_limit_unit);
      model.setHotspotSet(true);
      model.setHotspot_limit_bytes(hotspot_limit_bytes);
      model.setHotspot_limit_unit(hotspot_limit_unit);
    }
    // An empty list is stored as null, not "[]". addFreeApps treats null as nothing to restore.
    if (!freeApps.isEmpty()) {
      String freeAppsJSON = new Gson().toJson(freeApps);
      model.setFree_apps(freeAppsJSON);
    } else {
      model.setFree_apps(null);
    }
    return model;
  }

  /**
   * Like buildPostpaidPlan, but it always uses startDate, including hour and minute, and computes
   * an end time from the prepaid duration.
   */
  private DataPlan buildPrepaidPlan() {
    long raw_data_amount, start_date, end_date;
    float data_amount;
    int plan_type, cycle_type, cycle_duration_days, hour, minute;
    DataPlan model = new DataPlan();
    boolean unlimitedData = unlimitedCheckBox.isChecked();
    if (unlimitedData) {
      data_amount = 0;
      raw_data_amount = 0;
    } else {
      data_amount = Float.parseFloat(dataAmountInput.getText().toString());
      raw_data_amount = toBytes(data_amount, dataUnitType);
    }
    plan_type = planType;
    cycle_type = cycleType;
    cycle_duration_days = Integer.parseInt(prepaidDurationInput.getText().toString());

    Calendar calendar = Calendar.getInstance();
    // Milliseconds are zeroed first. The six-field set calls below leave the millisecond field
    // alone, so both timestamps end on a whole second.
    calendar.set(Calendar.MILLISECOND, 0);
    // need to have full days attached
    calendar.set(startDate.getYear(), startDate.getMonth(), startDate.getDay(), 0, 0, 0);
    // The end is midnight of the start day plus duration + 1 days. A start on the 10th of a 31-day
    // month with 30 days ends at midnight starting the 10th of the next month.
    calendar.add(Calendar.DAY_OF_YEAR, cycle_duration_days + 1);
    end_date = calendar.getTimeInMillis();
    // set timeInfo
    hour = startDate.getHour();
    minute = startDate.getMinute();
    // The same calendar is reused, so end_date must be read before this line. This moves it back
    // to the start day at the chosen hour and minute.
    calendar.set(startDate.getYear(), startDate.getMonth(), startDate.getDay(), hour, minute, 0);
    start_date = calendar.getTimeInMillis();

    model.setSubscription_id(subscriptionId);
    model.setCarrier(carrier);
    model.setUnlimitedData(unlimitedData);
    model.setDataAmount(data_amount);
    model.setRaw_data_amount(raw_data_amount);
    model.setDataUnit(dataUnitType);
    model.setPlan_type(plan_type);
    model.setCycle_type(cycle_type);
    model.setCycle_duration_days(cycle_duration_days);
    model.setStart_date(start_date);
    model.setEnd_date(end_date);
    if (hotspotCheckBox.isChecked()) {
      long hotspot_limit_bytes;
      int hotspot_limit, hotspot_limit_unit;
      hotspot_limit = Integer.parseInt(hotspotLimitInput.getText().toString());
      hotspot_limit_unit = hotspotUnitType;
      hotspot_limit_bytes = toBytes(hotspot_limit, hotspot_limit_unit);
      model.setHotspotSet(true);
      model.setHotspot_limit_bytes(hotspot_limit_bytes);
      model.setHotspot_limit_unit(hotspot_limit_unit);
    }
    if (!freeApps.isEmpty()) {
      String freeAppsJSON = new Gson().toJson(freeApps);
      model.setFree_apps(freeAppsJSON);
    } else {
      model.setFree_apps(null);
    }
    return model;
  }

  // Fractional amounts are counted in the next smaller unit.
  private long toBytes(float amount, int unit) {
    int quantity;
    ByteUnit byteUnit;
    if (amount % 1 != 0) {
      quantity = (int) (amount * 1000);
      if (unit == Constants.UNIT_GB) byteUnit = ByteUnit.MB;
      else byteUnit = ByteUnit.KB;
    } else {
      quantity = (int) amount;
      if (unit == Constants.UNIT_GB) byteUnit = ByteUnit.GB;
      else byteUnit = ByteUnit.MB;
    }
    return quantity * byteUnit.getMultiplier();
  }

  /**
   * If the saved-config flag is set, every control is filled from the subscription's stored plan.
   * Otherwise a blank form gets today's start date and the default cycle layout.
   */
  private void loadSavedPlan() {
    PlanUsageTracker planUsageTracker = new PlanUsageTracker(appContext);
    SharedPreferences prefs =
        appContext.getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    if (prefs.getBoolean("sp_cfg_cpt", false)) {
      DataPlan cachedPlan = planUsageTracker.getPlanModel(subscriptionId);
      // A whole amount is shown without its fraction.
      float dataAmount = cachedPlan.getDataAmount();
      // 2.0 is shown as "2" and 1.5 as "1.5".
      dataAmountInput.setText(dataAmount % 1 != 0 ? String.valueOf(dataAmount) : String.valueOf((int) dataAmount));
      int cachedDataUnit = cachedPlan.getDataUnit();
      switch (cachedDataUnit) {
        case Constants.UNIT_MB:
          dataUnitText.setText("MB");
          dataUnitType = Constants.UNIT_MB;
          break;
        case Constants.UNIT_GB:
          dataUnitText.setText("GB");
          dataUnitType = Constants.UNIT_GB;
          break;
      }
      planType = cachedPlan.getPlan_type();
      if (planType == Constants.PLAN_TYPE_POSTPAID) { // postpaid
        planTypeText.setText(R.string.postpaid);
        // The cycle layout must match the saved cycleType before its fields are filled. A custom
        // cycle rebuilds startDate from the saved start millis.
        cycleType = cachedPlan.getCycle_type();
        updateCycleVisibility();
        switch (cycleType) {
          case Constants.PLAN_CYCLE_MONTHLY:
            billCycleText.setText(R.string.frag_plan_monthly);
            billDate = cachedPlan.getPostpaidBilldate();
            billDateText.setText(String.valueOf(billDate));
            break;
          case Constants.PLAN_CYCLE_CUSTOM:
            billCycleText.setText(R.string.frag_plan_custom);
            // The saved start is shown and kept until another is picked.
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(cachedPlan.getStart_date());
            startDate = new DateTimeHolder();
            startDate.setYear(start.get(Calendar.YEAR));
            startDate.setMonth(start.get(Calendar.MONTH));
            startDate.setDay(start.get(Calendar.DATE));
            showCustomPeriod(cachedPlan);
            break;
        }
        prepaidLayout.setVisibility(View.GONE);
        postpaidLayout.setVisibility(View.VISIBLE);
      } else if (planType == Constants.PLAN_TYPE_PREPAID) {
        planTypeText.setText(R.string.prepaid);
        long start_date, end_date;
        int cycle_duration_days;
        start_date = cachedPlan.getStart_date();
        end_date = cachedPlan.getEnd_date();
        cycle_duration_days = cachedPlan.getCycle_duration_days();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_date);
        // The saved start time fills startDate with hour and minute, so the prepaid time label and
        // a later rebuild keep the original clock time.
        if (startDate == null) startDate = new DateTimeHolder();
        startDate.setYear(calendar.get(Calendar.YEAR));
        startDate.setMonth(calendar.get(Calendar.MONTH));
        startDate.setDay(calendar.get(Calendar.DATE));
        startDate.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        startDate.setMinute(calendar.get(Calendar.MINUTE));
        prepaidDurationInput.setText(String.valueOf(cycle_duration_days));

        // The saved end date is decoded into endDate with the same calendar.
        calendar.setTimeInMillis(end_date);
        if (endDate == null) endDate = new DateTimeHolder();
        endDate.setYear(calendar.get(Calendar.YEAR));
        endDate.setMonth(calendar.get(Calendar.MONTH));
        endDate.setDay(calendar.get(Calendar.DATE));

        prepaidLayout.setVisibility(View.VISIBLE);
        postpaidLayout.setVisibility(View.GONE);

        // Writes the just-filled startDate into the prepaid date and time labels.
        updateStartDateTime();
      }
      boolean unlimitedData = cachedPlan.isUnlimitedData();
      boolean hotspotSet = cachedPlan.isHotspotSet();
      // setChecked fires its listener only when the state actually changes, so the helpers are
      // called explicitly to match the controls either way. For an unlimited plan,
      // setDataInputEnabled empties the amount set above.
      unlimitedCheckBox.setChecked(unlimitedData);
      hotspotCheckBox.setChecked(hotspotSet);
      setHotspotEnabled(hotspotSet);
      setDataInputEnabled(unlimitedData);
      if (hotspotSet) {
        long hotspot_limit_bytes = cachedPlan.getHotspot_limit_bytes();
        int hotspot_limit_unit = cachedPlan.getHotspot_limit_unit();
        // The stored byte count is divided by the saved unit's multiplier and truncated. A limit
        // saved as 2 GB comes back as 2.
        int hotspot_data =
            (int)
                (hotspot_limit_bytes
                    / (hotspot_limit_unit == Constants.UNIT_GB ? ByteUnit.GB.getMultiplier() : ByteUnit.MB.getMultiplier()));
        hotspotLimitInput.setText(String.valueOf(hotspot_data));

        switch (hotspot_limit_unit) {
          case Constants.UNIT_MB:
            hotspotUnitText.setText("MB");
            hotspotUnitType = Constants.UNIT_MB;
            break;
          case Constants.UNIT_GB:
            hotspotUnitText.setText("GB");
            hotspotUnitType = Constants.UNIT_GB;
            break;
        }
      }
      // Appends the saved free apps to the adapter's list.
      addFreeApps(cachedPlan);
    } else {
      // With no saved plan, startDate becomes today and the cycle layout follows the default
      // monthly cycleType.
      updateStartDateTime();
      updateCycleVisibility();
    }
  }

  // Receives the bill day chosen in the calendar dialog.
  @Override
  public void onValueChanged(int value) {
    // billDate is the value validateInput and buildPostpaidPlan read, so it is stored alongside
    // the label.
    billDateText.setText(String.valueOf(value));
    billDate = value;
  }

  public void hideKeyboard(View view) {
    // Called when the data amount field loses focus. It closes the keyboard for the window holding
    // the given view.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * The position, carrier and subId are packed as arguments so they survive fragment recreation.
   * onCreateView reads carrier and subId back.
   */
  public static DualPlanFragment newInstance(int position, String carrier, int subId) {
    Bundle args = new Bundle();
    args.putInt("dualPlanPosition", position);
    args.putString("carrier", carrier);
    args.putInt("subId", subId);
    DualPlanFragment fragment = new DualPlanFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCountChanged(final int position) {
    // The item is captured before removal so the undo action can put the same object back.
    final DataLimit removedItem = freeApps.get(position);
    freeAppsAdapter.removeGroup(position);
    Snackbar snackbar =
        Snackbar.make(
            freeAppsList,
            R.string.group_removed,
            Snackbar.LENGTH_LONG);
    snackbar.setAction(
        getString(R.string.undo),
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Reinserts at the original position. If other rows changed meanwhile, that index may
            // point elsewhere.
            freeAppsAdapter.insertGroup(removedItem, position);
          }
        });
    snackbar.setActionTextColor(Color.WHITE);
    snackbar.show();
  }

  private void openFreeAppsConfig(){
    // The result of this picker activity is handled in onActivityResult.
    startActivityForResult(new Intent(appContext, FreeAppsConfigActivity.class), 86);
  }

  @Override
  public void onActivityResult(int reqCode, int resCode, Intent data) {
    super.onActivityResult(reqCode, resCode, data);
    // Any request code with RESULT_OK is accepted. The returned "model" extra is appended to the
    // free-app list, which buildPlan later serializes.
    if (resCode == Activity.RESULT_OK) {
      DataLimit receivedModel = data.getParcelableExtra("model");
      freeAppsAdapter.addGroup(receivedModel);
    }
  }
}
