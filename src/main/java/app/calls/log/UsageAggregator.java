/*
 * Turns call sessions into NetUsage records, each a typed count or duration with a timestamp.
 * getUsages picks one of two paths by API level: buildFromCalls makes records per call through
 * buildUsages, for the session and for its inner entries, while buildInRange sums calls into
 * per-day buckets for the sessions whose precall time lies strictly inside the given range. Both
 * paths map each plan type to a group of three types (SPENT_OUT 0-2, HOME 5-7, WORK 8-10, ROAMING
 * 11-13): a first count, a duration and a second count. Both paths end with filterValid. The class
 * keeps no state between calls.
 */
package app.calls.log;

import android.os.Build;

import app.util.TimeFormat;
import app.network.NetworkZone.PlanType;
import app.calls.log.CallEntry;
import app.calls.log.CallSession;
import app.calls.log.NetUsage;
import app.services.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class UsageAggregator {

    /**
     * Builds a new list instead of removing in place, keeps the input order, and keeps an entry
     * only when value and timestamp are both above 0, so zero durations and untouched buckets
     * disappear.
     */
    private ArrayList<NetUsage> filterValid(ArrayList<NetUsage> results) {
        // filter out usages with invalid values
        ArrayList<NetUsage> usages = new ArrayList<>();
        for (NetUsage usage: results) {
            if (usage.value > 0 && usage.timestamp > 0) {
                usages.add(usage);
            }
        }
        return usages;
    }

    // build usages for a call which were summarized in call summary values (count/duration)
    List<NetUsage> buildUsages(long timestamp, int duration, int customPhaseKind, PlanType planType) {
        // phases 1 and 2 give a count and a duration usage, phase 3 a single count usage
        ArrayList<NetUsage> results = new ArrayList<>();
        // Any exception in this block is swallowed, and whatever was added to results before it is
        // still returned.
        try {
            NetUsage moCount = null;
            NetUsage moDuration = null;
            NetUsage mtCount = null;
            // A plan type other than these four, or a phase outside 1-3, leaves all three null and
            // gives an empty list. E.g. HOME, phase 2, duration 40 gives a type 5 count and a type
            // 6 usage of 40, both built with second argument 0.
            if (planType == PlanType.SPENT_OUT) {
                // Each count is incremented once from its constructed value, while the duration
                // value is overwritten with duration, so a duration of 0 or less is removed by
                // filterValid.
                if (customPhaseKind == 1) { moCount = new NetUsage(0, 1); moCount.value++; moDuration = new NetUsage(1, 1); moDuration.value = duration; }
                else if (customPhaseKind == 2) { moCount = new NetUsage(0, 0); moCount.value++; moDuration = new NetUsage(1, 0); moDuration.value = duration; }
                else if (customPhaseKind == 3) { mtCount = new NetUsage(2, 1); mtCount.value++; }
            } else if (planType == PlanType.HOME) {
                if (customPhaseKind == 1) { moCount = new NetUsage(5, 1); moCount.value++; moDuration = new NetUsage(6, 1); moDuration.value = duration; }
                else if (customPhaseKind == 2) { moCount = new NetUsage(5, 0); moCount.value++; moDuration = new NetUsage(6, 0); moDuration.value = duration; }
                else if (customPhaseKind == 3) { mtCount = new NetUsage(7, 1); mtCount.value++; }
            } else if (planType == PlanType.WORK) {
                if (customPhaseKind == 1) { moCount = new NetUsage(8, 1); moCount.value++; moDuration = new NetUsage(9, 1); moDuration.value = duration; }
                else if (customPhaseKind == 2) { moCount = new NetUsage(8, 0); moCount.value++; moDuration = new NetUsage(9, 0); moDuration.value = duration; }
                else if (customPhaseKind == 3) { mtCount = new NetUsage(10, 1); mtCount.value++; }
            } else if (planType == PlanType.ROAMING) {
                if (customPhaseKind == 1) { moCount = new NetUsage(11, 1); moCount.value++; moDuration = new NetUsage(12, 1); moDuration.value = duration; }
                else if (customPhaseKind == 2) { moCount = new NetUsage(11, 0); moCount.value++; moDuration = new NetUsage(12, 0); moDuration.value = duration; }
                else if (customPhaseKind == 3) { mtCount = new NetUsage(13, 1); mtCount.value++; }
            }

            // All records of one call share this timestamp and are added as first count, then
            // duration, then second count.
            if (moCount != null) {
                moCount.setTimestamp(timestamp);
                results.add(moCount);
            }

            if (moDuration != null) {
                moDuration.setTimestamp(timestamp);
                results.add(moDuration);
            }

            if (mtCount != null) {
                mtCount.setTimestamp(timestamp);
                results.add(mtCount);
            }
        } catch (Exception ignored) {
        }
        // filter results for invalid entries
        results = filterValid(results);

        return results;
    }

    /**
     * No time window applies here: each non-null session gives its own records, then records for
     * its inner entries except the first and last. The result may be empty but is a real array.
     */
    NetUsage[] buildFromCalls(CallSession[] calls) {
        ArrayList<NetUsage> usages = new ArrayList<>();
        for (CallSession session: calls) {
            if (session != null) {

                PlanType planType = session.getPlanType();
                long timestamp;
                int duration;
                int customPhase;
                CallEntry entry = session.getEntry();
                if (entry == null) {
                    timestamp = session.getStartTime();
                    duration = session.getDurationSeconds();
                    customPhase = session.getPhaseKind();
                } else {
                    timestamp = entry.getTimestamp();
                    // With an entry, getDurationSeconds serves as the duration and getPhaseKind as
                    // the phase.
                    duration = entry.getDurationSeconds();
                    customPhase = entry.getPhaseKind();
                    // Phases 4 to 7 are kept, but buildUsages makes nothing for them; only values
                    // above 7 are replaced.
                    if (customPhase > 7) {
                        // out-of-range phase: fall back to the session's phase
                        customPhase = session.getPhaseKind();
                    }
                }
                // When the duration or timestamp is not positive, only the session's main records
                // are skipped; its inner entries below are still processed.
                if (duration > 0 && timestamp > 0) {
                    usages.addAll(buildUsages(timestamp, duration, customPhase, planType));
                }

                // build usages for the entries between the first and the last one
                TreeMap<Long, CallEntry> entries = session.getEntries();
                // Only maps with three or more entries have an interior; e.g. five entries leave
                // three to process. The polls change the map returned by getEntries.
                if (entries != null && !entries.isEmpty() && entries.size() > 2) {
                    // remove first and last entries
                    entries.pollFirstEntry();
                    entries.pollLastEntry();

                    // Entries come in ascending key order, and each entry's own phase goes to
                    // buildUsages without the above-7 replacement used for the session.
                    for (Map.Entry<Long, CallEntry> groupEntry: entries.entrySet()) {
                        // Each remaining entry needs a positive getDurationSeconds and timestamp,
                        // and uses the session's plan type.
                        CallEntry callEntry = groupEntry.getValue();
                        if (callEntry != null && callEntry.getDurationSeconds() > 0 && callEntry.getTimestamp() > 0) {
                            List<NetUsage> items = buildUsages(callEntry.getTimestamp(), callEntry.getDurationSeconds(), callEntry.getPhaseKind(), session.getPlanType());
                            usages.addAll(items);
                        }
                    }
                }
            }
        }
        // convert usages to array
        NetUsage[] netUsages = new NetUsage[usages.size()];
        usages.toArray(netUsages);
        return netUsages;
    }

    /**
     * At JELLY_BEAN and above the range is ignored and every non-null session is converted; below
     * it, only sessions with a precall time inside the range count. SnapshotStore passes the
     * previous run time and the current time.
     */
    NetUsage[] getUsages(CallSession[] calls, long startTime, long endTime) {
        // auto-select logic for calls-processing - based on SDK version
        if (Device.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
            return buildFromCalls(calls);
        } else {
            return buildInRange(calls, startTime, endTime);
        }
    }

    NetUsage[] buildInRange(CallSession[] calls, long startTime, long endTime) {
        // aggregates usages per day from the calls whose precall time lies in the range
        NetUsage[] result = {};
        long timestamp = 0;

        // An empty input returns the empty array before any buckets are built.
        if (calls.length == 0) return result;

        // create accumulating stat for calls and durations
        ArrayList<NetUsage> usages = new ArrayList<>();
        // Twenty-four buckets: for each plan type a first count, a duration and a second count,
        // once with second argument 1 (sessions with an in-call) and once with 0 (sessions with a
        // postcall).
        NetUsage usageMoCnt_1, usageMoDr_1, usageMtCnt_1, usageHmMoCnt_1, usageHmMoDr_1, usageHmMtCnt_1, usageWmMoCnt_1, usageWmMoDr_1, usageWmMtCnt_1, usageRmMoCnt_1, usageRmMoDr_1, usageRmMtCnt_1;
        NetUsage usageMoCnt_0, usageMoDr_0, usageMtCnt_0, usageHmMoCnt_0, usageHmMoDr_0, usageHmMtCnt_0, usageWmMoCnt_0, usageWmMoDr_0, usageWmMtCnt_0, usageRmMoCnt_0, usageRmMoDr_0, usageRmMtCnt_0;
        usageMoCnt_1 = new NetUsage( 0, 1);
        usageMoDr_1 = new NetUsage( 1, 1);
        usageMtCnt_1 = new NetUsage( 2, 1);

        usageHmMoCnt_1 = new NetUsage( 5, 1);
        usageHmMoDr_1 = new NetUsage( 6, 1);
        usageHmMtCnt_1 = new NetUsage( 7, 1);

        usageWmMoCnt_1 = new NetUsage( 8, 1);
        usageWmMoDr_1 = new NetUsage( 9, 1);
        usageWmMtCnt_1 = new NetUsage( 10, 1);

        usageRmMoCnt_1 = new NetUsage( 11, 1);
        usageRmMoDr_1 = new NetUsage( 12, 1);
        usageRmMtCnt_1 = new NetUsage( 13, 1);

        usageMoCnt_0 = new NetUsage( 0, 0);
        usageMoDr_0 = new NetUsage( 1, 0);
        usageMtCnt_0 = new NetUsage( 2, 0);

        usageHmMoCnt_0 = new NetUsage( 5, 0);
        usageHmMoDr_0 = new NetUsage( 6, 0);
        usageHmMtCnt_0 = new NetUsage( 7, 0);

        usageWmMoCnt_0 = new NetUsage( 8, 0);
        usageWmMoDr_0 = new NetUsage( 9, 0);
        usageWmMtCnt_0 = new NetUsage( 10, 0);

        usageRmMoCnt_0 = new NetUsage( 11, 0);
        usageRmMoDr_0 = new NetUsage( 12, 0);
        usageRmMtCnt_0 = new NetUsage( 13, 0);

        // Because timestamp starts at 0, the first matching session whose day start is not 0
        // replaces this set with a new one, so this set stays at value 0 and filterValid drops it.
        usages.add(usageMoCnt_1);
        usages.add(usageMoDr_1);
        usages.add(usageMtCnt_1);

        usages.add(usageHmMoCnt_1);
        usages.add(usageHmMoDr_1);
        usages.add(usageHmMtCnt_1);

        usages.add(usageWmMoCnt_1);
        usages.add(usageWmMoDr_1);
        usages.add(usageWmMtCnt_1);

        usages.add(usageRmMoCnt_1);
        usages.add(usageRmMoDr_1);
        usages.add(usageRmMtCnt_1);

        usages.add(usageMoCnt_0);
        usages.add(usageMoDr_0);
        usages.add(usageMtCnt_0);

        usages.add(usageHmMoCnt_0);
        usages.add(usageHmMoDr_0);
        usages.add(usageHmMtCnt_0);

        usages.add(usageWmMoCnt_0);
        usages.add(usageWmMoDr_0);
        usages.add(usageWmMtCnt_0);

        usages.add(usageRmMoCnt_0);
        usages.add(usageRmMoDr_0);
        usages.add(usageRmMtCnt_0);

        for (CallSession session: calls) {
            if (session == null) continue;
            long precallTime = session.getPrecallTime();
            // Both bounds are exclusive: a session exactly at startTime or endTime is skipped.
            if (startTime < precallTime && precallTime < endTime) {
                long dayStart = TimeFormat.toDayStart(precallTime);
                // Only the previous matching session's day is compared, so buckets follow runs of
                // consecutive same-day sessions; e.g. days A, B, A in that order give three bucket
                // sets, two of them for day A.
                if (timestamp != dayStart) {
                    // reset results bucket if it's a new day
                    timestamp = dayStart;
                    // create accumulating stat for calls and durations
                    usageMoCnt_1 = new NetUsage( 0, 1);
                    usageMoDr_1 = new NetUsage( 1, 1);
                    usageMtCnt_1 = new NetUsage( 2, 1);

                    usageHmMoCnt_1 = new NetUsage( 5, 1);
                    usageHmMoDr_1 = new NetUsage( 6, 1);
                    usageHmMtCnt_1 = new NetUsage( 7, 1);

                    usageWmMoCnt_1 = new NetUsage( 8, 1);
                    usageWmMoDr_1 = new NetUsage( 9, 1);
                    usageWmMtCnt_1 = new NetUsage( 10, 1);

                    usageRmMoCnt_1 = new NetUsage( 11, 1);
                    usageRmMoDr_1 = new NetUsage( 12, 1);
                    usageRmMtCnt_1 = new NetUsage( 13, 1);

                    usageMoCnt_0 = new NetUsage( 0, 0);
                    usageMoDr_0 = new NetUsage( 1, 0);
                    usageMtCnt_0 = new NetUsage( 2, 0);

                    usageHmMoCnt_0 = new NetUsage( 5, 0);
                    usageHmMoDr_0 = new NetUsage( 6, 0);
                    usageHmMtCnt_0 = new NetUsage( 7, 0);

                    usageWmMoCnt_0 = new NetUsage( 8, 0);
                    usageWmMoDr_0 = new NetUsage( 9, 0);
                    usageWmMtCnt_0 = new NetUsage( 10, 0);

                    usageRmMoCnt_0 = new NetUsage( 11, 0);
                    usageRmMoDr_0 = new NetUsage( 12, 0);
                    usageRmMtCnt_0 = new NetUsage( 13, 0);

                    usages.add(usageMoCnt_1);
                    usages.add(usageMoDr_1);
                    usages.add(usageMtCnt_1);

                    usages.add(usageHmMoCnt_1);
                    usages.add(usageHmMoDr_1);
                    usages.add(usageHmMtCnt_1);

                    usages.add(usageWmMoCnt_1);
                    usages.add(usageWmMoDr_1);
                    usages.add(usageWmMtCnt_1);

                    usages.add(usageRmMoCnt_1);
                    usages.add(usageRmMoDr_1);
                    usages.add(usageRmMtCnt_1);

                    usages.add(usageMoCnt_0);
                    usages.add(usageMoDr_0);
                    usages.add(usageMtCnt_0);

                    usages.add(usageHmMoCnt_0);
                    usages.add(usageHmMoDr_0);
                    usages.add(usageHmMtCnt_0);

                    usages.add(usageWmMoCnt_0);
                    usages.add(usageWmMoDr_0);
                    usages.add(usageWmMtCnt_0);

                    usages.add(usageRmMoCnt_0);
                    usages.add(usageRmMoDr_0);
                    usages.add(usageRmMtCnt_0);
                }

                // aggregate stat
                int duration = session.getCallSeconds();
                // getCallSeconds is taken as the duration, and getDurationSeconds is used only
                // when it is 0.
                if (duration == 0) {
                    duration = session.getDurationSeconds();
                }
                // isEmpty only decides whether the second count is incremented; it does not stop
                // the call from counting.
                boolean empty = session.isEmpty();

                // The first matching branch wins, and hasInCall is tested before hasPostcall for
                // each plan type, so a session with both goes to the _1 set. A session with
                // neither, a duration of 0 or less, or another plan type adds nothing. E.g. a HOME
                // in-call session of 90 seconds with isEmpty true adds 1 to type 5, 90 to type 6
                // and 1 to type 7.
                if (session.hasInCall() && duration > 0 && session.getPlanType() == PlanType.SPENT_OUT) {
                    usageMoCnt_1.value++; usageMoDr_1.value += duration; if (empty) { usageMtCnt_1.value++; }
                    // All three buckets take this session's precall time, so each bucket ends with
                    // the time of the last session added to it, not the day start; a second count
                    // that stays 0 is still filtered out.
                    usageMoCnt_1.timestamp = precallTime; usageMoDr_1.timestamp = precallTime; usageMtCnt_1.timestamp = precallTime;
                }
                else if (session.hasPostcall() && duration > 0 && session.getPlanType() == PlanType.SPENT_OUT) {
                    usageMoCnt_0.value++; usageMoDr_0.value += duration; if (empty) { usageMtCnt_0.value++; }
                    usageMoCnt_0.timestamp = precallTime; usageMoDr_0.timestamp = precallTime; usageMtCnt_0.timestamp = precallTime;
                }
                else if (session.hasInCall() && duration > 0 && session.getPlanType() == PlanType.HOME) {
                    usageHmMoCnt_1.value++; usageHmMoDr_1.value += duration; if (empty) { usageHmMtCnt_1.value++; }
                    usageHmMoCnt_1.timestamp = precallTime; usageHmMoDr_1.timestamp = precallTime; usageHmMtCnt_1.timestamp = precallTime;
                }
                else if (session.hasPostcall() && duration > 0 && session.getPlanType() == PlanType.HOME) {
                    usageHmMoCnt_0.value++; usageHmMoDr_0.value += duration; if (empty) { usageHmMtCnt_0.value++; }
                    usageHmMoCnt_0.timestamp = precallTime; usageHmMoDr_0.timestamp = precallTime; usageHmMtCnt_0.timestamp = precallTime;
                }
                else if (session.hasInCall() && duration > 0 && session.getPlanType() == PlanType.WORK) {
                    usageWmMoCnt_1.value++; usageWmMoDr_1.value += duration; if (empty) { usageWmMtCnt_1.value++; }
                    usageWmMoCnt_1.timestamp = precallTime; usageWmMoDr_1.timestamp = precallTime; usageWmMtCnt_1.timestamp = precallTime;
                }
                else if (session.hasPostcall() && duration > 0 && session.getPlanType() == PlanType.WORK) {
                    usageWmMoCnt_0.value++; usageWmMoDr_0.value += duration; if (empty) { usageWmMtCnt_0.value++; }
                    usageWmMoCnt_0.timestamp = precallTime; usageWmMoDr_0.timestamp = precallTime; usageWmMtCnt_0.timestamp = precallTime;
                }
                else if (session.hasInCall() && duration > 0 && session.getPlanType() == PlanType.ROAMING) {
                    usageRmMoCnt_1.value++; usageRmMoDr_1.value += duration; if (empty) { usageRmMtCnt_1.value++; }
                    usageRmMoCnt_1.timestamp = precallTime; usageRmMoDr_1.timestamp = precallTime; usageRmMtCnt_1.timestamp = precallTime;
                }
                else if (session.hasPostcall() && duration > 0 && session.getPlanType() == PlanType.ROAMING) {
                    usageRmMoCnt_0.value++; usageRmMoDr_0.value += duration; if (empty) { usageRmMtCnt_0.value++; }
                    usageRmMoCnt_0.timestamp = precallTime; usageRmMoDr_0.timestamp = precallTime; usageRmMtCnt_0.timestamp = precallTime;
                }
            }
        }
        // filter results for invalid and empty entries
        usages = filterValid(usages);
        // convert to array
        result = new NetUsage[usages.size()];
        usages.toArray(result);

        return result;
    }
}
