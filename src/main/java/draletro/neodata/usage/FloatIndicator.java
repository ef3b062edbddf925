/*
 * Shows a short-lived overlay for an app that has just come to the foreground, when the user has
 * picked that app and the device is on mobile data. check() drives everything: it reads usage
 * events from the last three seconds to find the newest foreground package, and stores it in
 * lastPackage so the same app is not reported twice in a row. It then gates on the saved package
 * set and the network type. showIndicator() builds the window with the app's icon, its mobile
 * traffic for the plan cycle and a progress bar for plan usage, tinted from the icon's colours.
 * After three seconds the view fades out over one second and is removed.
 */
package draletro.neodata.usage;

import android.animation.ObjectAnimator;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.draletro.deeta.R;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

import draletro.neodata.ByteUnit;
import draletro.neodata.model.DataPlan;

public class FloatIndicator {
    /**
     * Created once by getInstance(), so lastPackage survives between check() calls.
     */
    private static FloatIndicator instance;
    private Context context;
    /**
     * Refilled from preferences on each isIndicatorApp() call and only read there.
     */
    private HashSet<String> indicatorApps;
    /**
     * The package last reported by queryForegroundApps(). It is set only when that method returns
     * a package, so an unchanged foreground app yields nothing on later polls.
     */
    private String lastPackage;

    private FloatIndicator(Context ctx) {
        context = ctx;
    }

    /**
     * A BitmapDrawable with a bitmap is returned directly. Anything else is drawn into a new
     * ARGB_8888 bitmap at its intrinsic size. A drawable reporting a non-positive width or height,
     * such as -1, gets a 1x1 bitmap so createBitmap never gets a zero size.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        final Bitmap bitmap = drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private boolean differs(String prev, String current) {
        return !prev.equals(current);
    }

    /**
     * Sums received and sent mobile bytes for one uid over the plan cycle. The cycle bounds come
     * from PlanUsageTracker for plan 0 and subscriber slot 0. querySummary returns buckets for
     * many uids, so every bucket is walked and only those matching uid are added. A
     * RemoteException or NullPointerException is logged, and whatever total was reached so far is
     * returned, which is 0 if the query itself failed.
     */
    private long queryUidTraffic(int uid) {
        long total = 0;
        PlanUsageTracker planUsageTracker = new PlanUsageTracker(context);
        DataPlan activePlan = planUsageTracker.getPlanModel(0L);
        String subscriberId = planUsageTracker.getSubscriberId(context, 0);
        NetworkStatsManager nsm = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        long after = planUsageTracker.getCycleStartMillis(activePlan);
        long before = planUsageTracker.getCycleEndMillis(activePlan);
        try {
            NetworkStats.Bucket bucket;
            NetworkStats networkStatsByUid = nsm.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId, after, before);

            do {
                bucket = new NetworkStats.Bucket();
                networkStatsByUid.getNextBucket(bucket);

                if (bucket.getUid() == uid) {
                    total += bucket.getRxBytes();
                    total += bucket.getTxBytes();
                }

            } while (networkStatsByUid.hasNextBucket());

            networkStatsByUid.close();

        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Returns only the number part, scaled by the unit that ByteUnit.fromBytes picks, with at most
     * two fraction digits. For example, if the chosen multiplier is 1024, then 1536 bytes gives
     * "1.5". Negative input is formatted by magnitude, and 0 short-circuits to "0".
     */
    private String formatBytes(long bytes) {
        if (bytes == 0) return "0";
        if (bytes < 0) bytes = bytes * (-1);
        ByteUnit reallyBestUnit = ByteUnit.fromBytes(bytes);
        float value = bytes / (float) reallyBestUnit.getMultiplier();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format(value);
    }

    /**
     * Pairs with formatBytes to make the label; for example "1.5" plus the enum constant's name.
     */
    private String unitName(long bytes) {
        ByteUnit reallyBestUnit = ByteUnit.fromBytes(bytes);
        return reallyBestUnit.name();
    }

    /**
     * Only the first call's context is kept; later arguments are ignored.
     */
    public static FloatIndicator getInstance(Context context) {
        if (instance == null)
            instance = new FloatIndicator(context);
        return instance;
    }

    /**
     * Returns at most one package. It returns an empty array when usage-stats access is not
     * granted, when no MOVE_TO_FOREGROUND event fell in the last 3000 ms, or when the newest such
     * package equals lastPackage. A null lastPackage is compared as "", so the first detected
     * package always counts.
     */
    private String[] queryForegroundApps(Context context) {
        if (!hasUsageStatsPermission(context))
            return new String[0];

        String lastForegroundPackage = lastPackage == null ? "" : lastPackage;
        String newPackage = null;

        long currentTime = System.currentTimeMillis();
        long beginTime = currentTime - 1000 * 3;
        long endTime = currentTime;
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, endTime);
        // Events come oldest first, so the last foreground event in the window wins.
        while (usageEvents.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                newPackage = event.getPackageName();
            }
        }

        if (newPackage == null)
            return new String[0];

        if (!differs(lastForegroundPackage, newPackage))
            return new String[0];

        return new String[] {newPackage};
    }

    /**
     * Percent of the active plan (id 0) used, as computed by PlanUsageTracker.
     */
    private double getUsagePercent() {
        PlanUsageTracker planUsageTracker = new PlanUsageTracker(context);
        DataPlan plan = planUsageTracker.getPlanModel(0L);
        return planUsageTracker.getUsagePercent(plan);
    }

    private String[] getForegroundApps(Context context) {
        return queryForegroundApps(context);
    }

    /**
     * Alpha goes to 0 over 1000 ms. The removal is posted for the same delay, so the view
     * disappears once it is invisible. removeView failures are swallowed, since the view may
     * already be gone.
     */
    private void fadeOutAndRemove(final View view) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA,  0f);
        fadeOut.setDuration(1000);
        fadeOut.start();

        android.os.Handler handler1 = new android.os.Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(view);
                } catch (Exception ignored) {

                }
            }
        }, 1000);
    }

    /**
     * True only when an active network exists and its type is TYPE_MOBILE; Wi-Fi or no connection
     * gives false.
     */
    private boolean isOnMobileData() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private void showIndicator(final String packageName) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View view = inflater.inflate(R.layout.float_indicator_layout, null ,false);

        ImageView indicatorIcon = view.findViewById(R.id.float_indicator_app_icon);
        TextView indicatorText = view.findViewById(R.id.float_indicator_app_usage);
        final ProgressBar progressBar = view.findViewById(R.id.float_indicator_progress_bar);

        // If the package cannot be resolved, uid stays 0 and the traffic query still runs with
        // that value.
        Drawable packageIcon = null;
        int uid = 0;

        try {
            uid = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        long uidTraffic = queryUidTraffic(uid);

        // Text is built before the icon lookup, but it is set only when an icon was found. Without
        // an icon, the layout's own text and image remain.
        String indicatorTextString = formatBytes(uidTraffic) + " " + unitName(uidTraffic);

        try {
            if (packageName != null)
                packageIcon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageIcon != null) {
            indicatorIcon.setImageDrawable(packageIcon);
            // Tinting finishes asynchronously, possibly after the view is added below.
            tintProgress(progressBar, packageIcon);
            indicatorText.setText(indicatorTextString);
        }

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Vertical offset of a quarter of the screen height; with 2400 px, the indicator sits 600
        // px below the top at the right edge.
        int position = outMetrics.heightPixels / 4;

        // From API 26, overlays must use TYPE_APPLICATION_OVERLAY. Older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT
        );

        params.gravity = Gravity.END | Gravity.TOP;
        params.y = position;

        // addView throws if overlay permission is missing. The exception is ignored, and then no
        // animation or removal is scheduled.
        try {
            windowManager.addView(view, params);
            // The double percent is truncated, for example 72.9 becomes 72.
            animateProgress(progressBar, (int) getUsagePercent());

            Handler handler = new Handler();
            // Three seconds of full visibility, then one second of fade, then removal, so the
            // overlay lasts about four seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeOutAndRemove(view);
                }
            }, 3000);

        } catch (Exception ignored) {

        }
    }

    /**
     * Only MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED both return false.
     */
    private boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Palette generates asynchronously, so the tint is applied later through the listener. The
     * fallback order is the vibrant, muted and light vibrant swatch, then the first swatch, then colorPrimaryDark. The
     * background must be a LayerDrawable with the float_indicator_bg_shape layer, and the progress
     * drawable must be a RotateDrawable. Inner drawables of other types stay untinted.
     */
    private void tintProgress(final ProgressBar progressBar, Drawable drawable) {
        Palette.from(toBitmap(drawable)).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int colorPrimary;
                if (palette.getVibrantSwatch() != null) {
                    colorPrimary = palette.getVibrantSwatch().getRgb();
                } else if (palette.getMutedSwatch() != null) {
                    colorPrimary = palette.getMutedSwatch().getRgb();
                } else if (palette.getLightVibrantSwatch() != null) {
                    colorPrimary = palette.getLightVibrantSwatch().getRgb();
                } else {
                    List<Palette.Swatch> swatchList = palette.getSwatches();
                    if(swatchList.size() > 0){
                        colorPrimary = swatchList.get(0).getRgb();
                    }else {
                        colorPrimary = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                    }
                }

                LayerDrawable layerDrawable = (LayerDrawable) progressBar.getBackground();
                Drawable progressDrawableLayer = layerDrawable.findDrawableByLayerId(R.id.float_indicator_bg_shape);
                // OVERLAY blends the swatch colour with the existing layer colour rather than
                // replacing it.
                progressDrawableLayer.setColorFilter(colorPrimary, PorterDuff.Mode.OVERLAY);

                Drawable progressBarDrawable = ((RotateDrawable) (progressBar.getProgressDrawable())).getDrawable();
                if (progressBarDrawable instanceof ShapeDrawable) {
                    ((ShapeDrawable) progressBarDrawable).getPaint().setColor(colorPrimary);
                } else if (progressBarDrawable instanceof GradientDrawable) {
                    ((GradientDrawable) progressBarDrawable).setColor(colorPrimary);
                } else if (progressBarDrawable instanceof ColorDrawable) {
                    ((ColorDrawable) progressBarDrawable).setColor(colorPrimary);
                }
            }
        });
    }

    /**
     * Animates the "progress" property from 0 to end over 1500 ms, slowing toward the end. Values
     * outside the bar's range are clamped by ProgressBar.
     */
    private void animateProgress(ProgressBar progressBar, int end) {
        int start = 0;
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", start, end);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * A missing set falls back to an empty one, so no app matches until the user saves a
     * selection.
     */
    private boolean isIndicatorApp(String packageName) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        indicatorApps = (HashSet<String>) preferences.getStringSet("sp_fialist", new HashSet<>());
        return indicatorApps.contains(packageName);
    }

    /**
     * Meant to be polled. It records the new package before the gates, so an app that is skipped
     * here is not reconsidered until a different app comes forward.
     */
    public void check() {
        String[] foregroundApps = getForegroundApps(context);
        if (foregroundApps.length > 0) {
            String packageName = foregroundApps[0];
            lastPackage = packageName;
            boolean indicatorApp = isIndicatorApp(packageName);
            boolean onMobileData = isOnMobileData();
            if (indicatorApp && onMobileData) {
                showIndicator(packageName);
            }
        }
    }
}
