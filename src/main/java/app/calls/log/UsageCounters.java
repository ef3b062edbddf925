/*
 * Holds eight running totals for one call direction of a day record; add sums another instance
 * into this one field by field, and the getters expose total, roaming, home, work and total minus
 * roaming.
 */
package app.calls.log;

public class UsageCounters {
    long total = 0;
    long roaming = 0;
    long home = 0;
    long work = 0;
    long otherSub = 0;
    long roamingSub = 0;
    long homeSub = 0;
    long workSub = 0;

    public long getHome() {
        return home;
    }

    public void add(UsageCounters counters) {
        // aggregate all counters
        total += counters.total;
        roaming += counters.roaming;
        home += counters.home;
        work += counters.work;
        otherSub += counters.otherSub;
        roamingSub += counters.roamingSub;
        homeSub += counters.homeSub;
        workSub += counters.workSub;
    }

    public long getNonRoaming() {
        // E.g. total 300 with roaming 120 gives 180.
        return total - roaming;
    }

    public long getRoaming() {
        return roaming;
    }

    public long getTotal() {
        return total;
    }

    public long getWork() {
        return work;
    }
}
