/*
 * Reports how much of the plan's hotspot limit has been used, with usage taken from
 * getTotalDataUsage. The limit is copied once at construction, so later plan changes are not seen.
 */
package draletro.neodata.model;

import android.content.Context;
import android.content.SharedPreferences;

public class HotspotUsage extends AppUsageInfo{
    private SharedPreferences sp;
    private long hotspotLimit;
    public HotspotUsage(Context context, DataPlan dataPlan) {
        sp = context.getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        this.hotspotLimit = dataPlan.getHotspot_limit_bytes();
    }
    public double getPercentage() {
        // A zero limit returns 0 instead of dividing by zero. Usage above the limit gives values
        // over 100.
        return hotspotLimit == 0 ? 0 : getTotalDataUsage() * 100.0 / hotspotLimit;

    }

    public int getProgress() {
        // The cast truncates, so 99.9 percent becomes 99.
        return (int)getPercentage();
    }
}
