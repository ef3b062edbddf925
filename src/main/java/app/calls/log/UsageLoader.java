/*
 * Loads per-day usage records for a time range on the AsyncTask thread pool and hands them to a
 * callback. load creates a UsageTask. Its onPreExecute calls onStart. Its background step builds
 * one empty record per day and then folds in each monitor snapshot inside the range, rounding
 * duration usages first. Its onPostExecute passes the list to onResult. Each record splits its
 * totals into MT and MO counters by usage direction, and the remaining public methods work on
 * delivered records: filterRecords merges a time window, selectCounters picks a direction and
 * getCounterValue reads one counter.
 */
package app.calls.log;

import android.os.AsyncTask;

import app.util.TimeFormat;
import app.util.UsageResult;
import app.report.Period;
import app.report.filter.CounterType;
import app.calls.log.Monitor;
import app.calls.log.NetUsage;
import com.vodafone.netperform.task.TaskHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class UsageLoader {

    public static class UsageRecord {
        long timestamp;
        UsageCounters mtCounters;
        UsageCounters moCounters;
        /**
         * Starts at 1, so a fresh record after n merges has count n + 1.
         */
        long count = 1;

        public UsageRecord() {
            timestamp = 0;
            mtCounters = new UsageCounters();
            moCounters = new UsageCounters();
        }

        public void merge(UsageRecord record) {
            // keeps the first timestamp and accumulates the other record's counters
            if (timestamp == 0) {
                // The first non-zero timestamp merged in is kept; later merges do not change it.
                timestamp = record.timestamp;
            }
            mtCounters.add(record.mtCounters);
            moCounters.add(record.moCounters);
            count++;
        }
    }

    public interface UsageCallback {
        void onStart();

        void onResult(List<UsageRecord> records);
    }

    /**
     * False when the executor rejects the task; its callback then receives neither onStart nor
     * onResult.
     */
    private boolean runTask(AsyncTask task) {
        // run task asynchronously
        try {
            // Only RejectedExecutionException is turned into false; the task is then never
            // started.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    public long getCounterValue(UsageCounters container, CounterType type) {
        long value;
        // Any other CounterType falls back to the total.
        switch (type) {
            case TOTAL:
                value = container.getTotal();
                break;
            case ROAMING:
                value = container.getRoaming();
                break;
            case NON_ROAMING:
                value = container.getNonRoaming();
                break;
            case HOME:
                value = container.getHome();
                break;
            case WORK:
                value = container.getWork();
                break;
            default:
                value = container.getTotal();
                break;
        }
        return value;
    }

    public UsageRecord filterRecords(List<UsageRecord> list, long startTime, long endTime) {
        // merges the records whose timestamp lies between startTime and endTime
        UsageRecord totals = new UsageRecord();
        // Both bounds are inclusive. With a null or empty list, or no match, the result has
        // timestamp 0, zero counters and count 1.
        if (list != null) {
            for (UsageRecord record: list) {
                // E.g. records for days D, D+1 and D+2 with a window covering D+1 and D+2 give
                // count 3 and timestamp D+1.
                if (record.timestamp >= startTime && record.timestamp <= endTime) {
                    totals.merge(record);
                }
            }
        }
        return totals;
    }

    public UsageCounters selectCounters(UsageRecord record, Period.Direction direction) {
        // MT or MO counters; otherwise the MO counters are added into the MT counters
        UsageCounters counters;
        UsageCounters mo = record.moCounters;
        UsageCounters mt = record.mtCounters;
        if (direction == Period.Direction.MT) {
            counters = mt;
        } else if (direction == Period.Direction.MO) {
            counters = mo;
        } else {
            // Any other direction, null included, adds MO into the record's own MT counters object
            // and returns it, so the record's MT values change and each further call adds MO once
            // more.
            counters = mt;
            counters.add(mo);
        }
        return counters;
    }

    /**
     * Each call starts a separate task on the shared thread pool, so several loads can run at
     * once. The returned handle wraps that task, and is null when the executor rejected it.
     */
    public synchronized TaskHandle load(UsageCallback callback, long startTime, long endTime, RoundingRule rounding) {
        UsageTask task = new UsageTask(callback, startTime, endTime, rounding);
        return runTask(task) ? new UsageResult(task) : null;
    }

    /**
     * doInBackground runs on a worker thread, while AsyncTask runs onPreExecute and onPostExecute
     * on the main thread, so the callback is called there.
     */
    private static class UsageTask extends AsyncTask {
        UsageCallback callback;
        long startTime;
        long endTime;
        RoundingRule rounding;

        UsageTask(UsageCallback callback, long startTime, long endTime, RoundingRule rounding) {
            super();
            this.callback = callback;
            this.startTime = startTime;
            this.endTime = endTime;
            this.rounding = rounding;
        }

        private NetUsage applyRounding(NetUsage usage, RoundingRule rounding) {
            // apply net usage rounding
            if (usage.getRoundingStatus() == 0 && rounding != null) {
                // only to the duration usages of types 1, 9 and 6
                if (usage.getType() == 1 ||
                        usage.getType() == 9 ||
                        usage.getType() == 6) {
                    // Sets the rounded value on the usage itself, narrowing it to int, and applies
                    // only when the rounding status is 0; e.g. minimum 60, step 60, value 61
                    // becomes 120.
                    usage.setValue((int) rounding.roundUp(usage.getValue()));
                }
            }

            return usage;
        }

        private UsageRecord findRecord(List<UsageRecord> list, long time) {
            // Matches by day start, so any time within a day finds that day's record; the search
            // is linear and returns the first match or null.
            long timestamp = TimeFormat.toDayStart(time);
            for (UsageRecord record : list) {
                if (record.timestamp == timestamp) {
                    return record;
                }
            }
            return null;
        }

        private void addToRecord(NetUsage usage, UsageRecord record) {
            // get counters container depending on usage direction
            UsageCounters container = usage.direction == 1 ? record.mtCounters : record.moCounters;
            int type = usage.type;
            // increment the counters based on usage type
            switch (type) {
                case 0:
                    container.otherSub += usage.getValue();
                    break;
                case 1:
                    container.total += usage.getValue();
                    break;
                case 5:
                    container.homeSub += usage.getValue();
                    container.otherSub += usage.getValue();
                    break;
                case 6:
                    container.home += usage.getValue();
                    container.total += usage.getValue();
                    break;
                case 8:
                    container.workSub += usage.getValue();
                    container.otherSub += usage.getValue();
                    break;
                case 9:
                    container.work += usage.getValue();
                    container.total += usage.getValue();
                    break;
                case 11:
                    container.roamingSub += usage.getValue();
                    container.otherSub += usage.getValue();
                    break;
                case 12:
                    container.roaming += usage.getValue();
                    container.total += usage.getValue();
                    break;
            }
        }

        private void addUsage(List<UsageRecord> records, NetUsage usage) {
            // A usage whose day has no record gets a new record appended after the pre-built days.
            // E.g. a usage at exactly endTime, when endTime is a day start, gets one.
            if (!records.isEmpty()) {
                UsageRecord record = findRecord(records, usage.timestamp);
                if (record != null) {
                    addToRecord(usage, record);
                } else {
                    addNewRecord(records, usage);
                }
            } else {
                // create new record for usage
                addNewRecord(records, usage);
            }
        }

        private void addNewRecord(List<UsageRecord> records, NetUsage usage) {
            UsageRecord rec = new UsageRecord();
            // Stores the day start, not the usage time, so findRecord matches later usages of the
            // same day.
            rec.timestamp = TimeFormat.toDayStart(usage.timestamp);
            addToRecord(usage, rec);
            records.add(rec);
        }

        // computes usage records
        protected List<UsageRecord> computeRecords(Object... objects) {
            List<UsageRecord> records = new ArrayList<>();

            // create one empty usage record per day of the period
            for (long i = TimeFormat.toDayStart(startTime); i < endTime; i+= (24*60*60*1000)) {
                UsageRecord record = new UsageRecord();
                record.timestamp = TimeFormat.toDayStart(i);
                records.add(record);
            }

            Monitor monitor = Monitor.getInstance();
            // Without a monitor instance or snapshots, the list holds only the empty day records.
            if (monitor != null) {
                NetUsage[] usages = monitor.getSnapshots();
                // aggregate usages by day
                if (usages != null && usages.length > 0) {
                    for (NetUsage usage: usages) {
                        // Inclusive at both ends, unlike buildInRange, which excludes both.
                        if (usage.timestamp >= startTime && usage.timestamp <= endTime) {
                            // apply rounding
                            applyRounding(usage, rounding);
                            addUsage(records, usage);
                        }
                    }
                }
            }

            return records;
        }

        // computes usages asynchronously
        protected Object doInBackground(Object[] objects) {
            return computeRecords(objects);
        }

        protected void deliver(List<UsageRecord> result) {
            // With a null callback the result is not delivered.
            super.onPostExecute(result);
            if (callback != null) {
                callback.onResult(result);
            }
        }

        protected void onPostExecute(Object result) {
            List<UsageRecord> list = (List<UsageRecord>) result;
            deliver(list);
        }

        // notifies the callback that loading starts
        protected void onPreExecute() {
            // Runs before doInBackground, so a started task calls onStart before onResult.
            super.onPreExecute();
            if (callback != null) {
                callback.onStart();
            }
        }
    }
}
