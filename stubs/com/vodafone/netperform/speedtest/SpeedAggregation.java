// Stand-in for the SDK's public speed-test enum, which is not in this tree: how
// ThroughputCollector turns its samples into the speed it reports.
package com.vodafone.netperform.speedtest;

public enum SpeedAggregation {
    /** Drops the fastest 10% and the slowest 40% of the measured time. */
    SKIP_BEST10_WORST40,
    /** Drops the fastest 10% and the slowest 30% of the measured time. */
    SKIP_BEST10_WORST30
}
