/*
 * Stores a subscription's data plan settings: amount and unit, plan and cycle type, dates, bill
 * day, and optional daily and hotspot caps. getCycle_duration_days derives the cycle length on
 * first use and writes it back into the field. For prepaid plans it uses the span between
 * start_date and end_date; for others it uses getPostPaidDurationByDates. So plan_type,
 * cycle_type, the dates and the bill day should be set before the first call. getRaw_data_amount
 * substitutes the daily cap whenever the per-day flag is on.
 */
package draletro.neodata.model;

import java.util.Calendar;

import draletro.neodata.Constants;

public class DataPlan {
    private int subscription_id=0;
    private String carrier;
    private float data_amount=0;
    private boolean is_unlimited_data;
    private long raw_data_amount=0;
    private int data_unit=0;
    private int plan_type=0;
    private int cycle_type=0;
    private int cycle_duration_days=0;
    private long start_date=0;
    private long end_date=0;
    /**
     * The default of 1 means the day-of-month check never shifts the calendar, because every day
     * is at least 1. A monthly cycle then spans the current month's length.
     */
    private int postpaid_billdate=1;
    private String free_apps;
    private boolean is_perday_set;
    private long daily_limit_bytes=0;
    private int daily_limit_unit=0;
    private boolean is_hotspot_set;
    private long hotspot_limit_bytes= 0;
    private int hotspot_limit_unit=0;
    /**
     * Returns the day count of the month in which the current cycle began. Other cycle types
     * return cycle_duration_days unchanged.
     */
    private int getPostPaidDurationByDates(){
        // cycle type 0 is the monthly cycle
        if (cycle_type == Constants.PLAN_CYCLE_MONTHLY) {
            Calendar calendar = Calendar.getInstance();
            // Get the current day of the month
            int dayOfMonth =  calendar.get (Calendar.DAY_OF_MONTH);
            if (dayOfMonth < this.postpaid_billdate) {
                // If the day is not yet been reached in the month, just shift calender object one month before
                calendar.add(Calendar.MONTH, -1);
            }
            // With bill day 15 and today March 10, the calendar moves to February, giving 28 or
            // 29. On March 20 it stays in March, giving 31.
            return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }else {
            return this.cycle_duration_days;
        }


    }
    /**
     * Divides the millisecond gap by one day's length and truncates. A gap of 2.5 days yields 2,
     * and an end_date before start_date yields a negative count.
     */
    private int getPrepaidDurationByDates(){

        long diff = end_date - start_date;
        return (int) (diff / (24 * 60 * 60 * 1000));

    }


    public int getSubscription_id() {
        return subscription_id;
    }

    public String getCarrier() {
        return carrier;
    }

    public float getDataAmount() {
        return data_amount;
    }

    public boolean isUnlimitedData() {
        return is_unlimited_data;
    }

    public int getDataUnit() {
        return data_unit;
    }

    public int getPlan_type() {
        return plan_type;
    }

    public int getCycle_type() {
        return cycle_type;
    }

    public int getCycle_duration_days() {
        // Zero means not yet known. The computed value is cached, so later date changes have no
        // effect until setCycle_duration_days(0) clears it. A result of 0 is recomputed on every
        // call.
        if (cycle_duration_days == 0){
            // plan type 1 is a prepaid plan
            if(plan_type == Constants.PLAN_TYPE_PREPAID) {
                cycle_duration_days = getPrepaidDurationByDates();
            }else{
                cycle_duration_days = getPostPaidDurationByDates();
            }
        }
        return cycle_duration_days;
    }

    public int getPostpaidBilldate() {
        return postpaid_billdate;
    }

    public long getStart_date() {
        return start_date;
    }

    public long getEnd_date() {
        return end_date;
    }


    public long getRaw_data_amount() {
        // With a per-day limit, callers get daily_limit_bytes in place of the plan total.
        if (is_perday_set){
            return daily_limit_bytes;
        }
        return raw_data_amount;
    }
    public String getFreeApps() {
        return free_apps;
    }

    public boolean isPerdaySet() {
        return is_perday_set;
    }

    public long getDaily_limit_bytes() {
        return daily_limit_bytes;
    }

    public int getDaily_limit_unit() {
        return daily_limit_unit;
    }

    public boolean isHotspotSet() {
        return is_hotspot_set;
    }

    public long getHotspot_limit_bytes() {
        return hotspot_limit_bytes;
    }

    public int getHotspot_limit_unit() {
        return hotspot_limit_unit;
    }

    public void setSubscription_id(int subscription_id) {
        this.subscription_id = subscription_id;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setDataAmount(float data_amount) {
        this.data_amount = data_amount;
    }

    public void setUnlimitedData(boolean is_unlimited_data) {
        this.is_unlimited_data = is_unlimited_data;
    }

    public void setRaw_data_amount(long raw_data_amount) {
        this.raw_data_amount = raw_data_amount;
    }

    public void setDataUnit(int data_unit) {
        this.data_unit = data_unit;
    }

    public void setPlan_type(int plan_type) {
        this.plan_type = plan_type;
    }

    public void setCycle_type(int cycle_type) {
        this.cycle_type = cycle_type;
    }

    public void setCycle_duration_days(int cycle_duration_days) {
        this.cycle_duration_days = cycle_duration_days;
    }

    public void setStart_date(long start_date) {
        this.start_date = start_date;
    }

    public void setEnd_date(long end_date) {
        this.end_date = end_date;
    }

    public void setPostpaidBilldate(int postpaid_billdate) {
        this.postpaid_billdate = postpaid_billdate;
    }

    public void setFree_apps(String free_apps) {
        this.free_apps = free_apps;
    }

    public void setPerdaySet(boolean is_perday_set) {
        this.is_perday_set = is_perday_set;
    }

    public void setDaily_limit_bytes(long daily_limit_bytes) {
        this.daily_limit_bytes = daily_limit_bytes;
    }

    public void setDaily_limit_unit(int daily_limit_unit) {
        this.daily_limit_unit = daily_limit_unit;
    }

    public void setHotspotSet(boolean is_hotspot_set) {
        this.is_hotspot_set = is_hotspot_set;
    }

    public void setHotspot_limit_bytes(long hotspot_limit_bytes) {
        this.hotspot_limit_bytes = hotspot_limit_bytes;
    }

    public void setHotspot_limit_unit(int hotspot_limit_unit) {
        this.hotspot_limit_unit = hotspot_limit_unit;
    }
}
