/*
 * Declares usage queries between begin and end times: raw events as UsageEventRecord values, and
 * UsageStats for an interval type.
 */
package app.services.api;

import android.app.usage.UsageStats;

import app.core.apps.UsageEventRecord;

import java.util.List;

public interface UsageStatsApi {

    List<UsageEventRecord> queryEvents(long begin, long end);

    List<UsageStats> queryUsageStats(int intervalType, long begin, long end);
}
