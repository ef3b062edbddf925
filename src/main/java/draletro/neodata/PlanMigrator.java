/*
 * Converts plan settings kept as separate preference keys into a single DataPlan stored as JSON.
 * migrateLegacyPlan reads every legacy key with a default, copies the values into a DataPlan and
 * serializes it with Gson. It then removes the legacy keys through clearLegacyPreferences and
 * writes the JSON plus a single-profile marker. The presence of SP_PLAN_PROFILE_TYPE decides
 * whether it runs, so a second call returns null and changes nothing.
 */
package draletro.neodata;

import static draletro.neodata.Constants.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import draletro.neodata.model.DataPlan;

public class PlanMigrator {
    // Moves the old flat plan preferences into a single serialized plan, once
    public static DataPlan migrateLegacyPlan(Context context) {
        SharedPreferences sharedPreferences =
                context.getApplicationContext().getSharedPreferences(
                        Constants.SHAREDPREFERENCES_FILE, Context.MODE_PRIVATE);
        // On a fresh install none of the legacy keys exist either, so a plan built from the
        // defaults below is still written: not unlimited, zero data, postpaid, monthly, bill day
        // 1.
        if (!sharedPreferences.contains(SP_PLAN_PROFILE_TYPE)) {
            DataPlan dataPlan = new DataPlan();
            boolean unlimitedData = sharedPreferences.getBoolean(Constants.SP_PLAN_UNLIMITED_DATA, false);
            float dataAmount = sharedPreferences.getFloat(Constants.SP_PLAN_DATA_AMOUNT, 0f);
            long rawDataSize = sharedPreferences.getLong(Constants.SP_PLAN_RAW_DATA, 0L);

            int dataUnit = sharedPreferences.getInt(Constants.SP_PLAN_DATA_UNIT, 0);

            int planType = sharedPreferences.getInt(SP_PLAN_TYPE,  Constants.PLAN_TYPE_POSTPAID);

            int planCycle = sharedPreferences.getInt(Constants.SP_PLAN_CYCLE_TYPE,  Constants.PLAN_CYCLE_MONTHLY);

            int planCustomDuration = sharedPreferences.getInt(Constants.SP_PLAN_CYCLE_DURATION,  Constants.SP_PLAN_DEFAULT_CYCLE_DURATION);
            long startDate = sharedPreferences.getLong(Constants.SP_PLAN_START_DATE, 0);
            long endDate = sharedPreferences.getLong(Constants.SP_PLAN_END_DATE, 0L);
            int billDate = sharedPreferences.getInt(Constants.SP_PLAN_BILL_DATE, 1);
            boolean isHotSpotSet = sharedPreferences.getBoolean(Constants.SP_PLAN_HOTSPOT_SET, false);
            long hotspotLimit = sharedPreferences.getLong(Constants.SP_PLAN_HOTSPOT_LIMIT, 0L);
            int hotspotLimitUnit = sharedPreferences.getInt(Constants.SP_PLAN_HOTSPOT_LIMIT_UNIT, 0);
            // May be null when no free-app list was saved; with default settings Gson leaves null
            // fields out of the JSON.
            String freeAppsString = sharedPreferences.getString(Constants.FREE_APPS,null);


            dataPlan.setUnlimitedData(unlimitedData);
            dataPlan.setDataAmount(dataAmount);
            dataPlan.setRaw_data_amount(rawDataSize);
            dataPlan.setDataUnit(dataUnit);
            dataPlan.setPlan_type(planType);
            dataPlan.setCycle_type(planCycle);
            dataPlan.setCycle_duration_days(planCustomDuration);
            dataPlan.setStart_date(startDate);
            dataPlan.setEnd_date(endDate);
            dataPlan.setPostpaidBilldate(billDate);
            dataPlan.setHotspotSet(isHotSpotSet);
            dataPlan.setHotspot_limit_bytes(hotspotLimit);
            dataPlan.setHotspot_limit_unit(hotspotLimitUnit);
            dataPlan.setFree_apps(freeAppsString);

            // Every value is already copied into the plan, so clearing the keys next loses
            // nothing.
            String dataPlanString = new Gson().toJson(dataPlan);
            // Removes only the legacy plan keys; every other setting in the file stays.
            clearLegacyPreferences(sharedPreferences);
            // A separate editor from the one in clearLegacyPreferences. Each apply() updates the
            // in-memory values at once and writes to disk in the background.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(SP_PLAN_PROFILE_TYPE,  PROFILE_TYPE_SINGLE);
            editor.putString(SP_PLAN_SINGLE, dataPlanString);
            editor.apply();
            // Returns the new plan only when migration ran; otherwise the caller gets null.
            return dataPlan;
        }else {
            return null;
        }
    }

    /**
     * Removes the fourteen keys that migrateLegacyPlan reads, one for one. A key added to the
     * reader must also be added here, or it will linger in the file.
     */
    public static void clearLegacyPreferences(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SP_PLAN_UNLIMITED_DATA)
                .remove(SP_PLAN_DATA_AMOUNT)
                .remove(SP_PLAN_RAW_DATA)
                .remove(SP_PLAN_DATA_UNIT)
                .remove(SP_PLAN_TYPE)
                .remove(SP_PLAN_CYCLE_TYPE)
                .remove(SP_PLAN_CYCLE_DURATION)
                .remove(SP_PLAN_START_DATE)
                .remove(SP_PLAN_END_DATE)
                .remove(SP_PLAN_BILL_DATE)
                .remove(SP_PLAN_HOTSPOT_SET)
                .remove(SP_PLAN_HOTSPOT_LIMIT)
                .remove(SP_PLAN_HOTSPOT_LIMIT_UNIT)
                .remove(FREE_APPS);
        editor.apply();
    }
}
