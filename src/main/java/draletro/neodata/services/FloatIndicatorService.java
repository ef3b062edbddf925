/*
 * Keeps a foreground service running that asks the FloatIndicator singleton to check itself about
 * every 200 ms on the handler of the thread that started polling. From Android O on, onCreate
 * posts the foreground notification, onStartCommand starts the polling loop, and onDestroy clears
 * the handler's queue, which ends the loop when the service goes away. The handler and runnable
 * fields link the start and stop steps, so stopPolling only has work to do after startPolling has
 * run.
 */
package draletro.neodata.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.draletro.deeta.R;

import draletro.neodata.Constants;
import draletro.neodata.activities.SplashActivity;
import draletro.neodata.usage.FloatIndicator;

public class FloatIndicatorService extends Service {

    private Handler handler;
    private Runnable tickRunnable;

    private void showForegroundNotification() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String title = getString(R.string.notification_float_title);
        String  text = getString(R.string.notification_float_text);
        // Tapping the notification opens SplashActivity in a fresh task, because the flags clear
        // any existing one.
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ch_id_pe");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_data_usage);
        builder.setContentIntent(activity);
        // Minimum priority keeps this ongoing notification low in the shade, since it only exists
        // to keep the service in the foreground.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        startForeground(Constants.FLOAT_NOTIFICATION_ID, builder.build());
    }

    private void startPolling() {
        this.handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FloatIndicator.getInstance(FloatIndicatorService.this.getApplicationContext()).check();
                // Re-posting itself makes the runnable repeat about five times a second until
                // stopPolling clears the handler.
                FloatIndicatorService.this.handler.postDelayed(this, 200);
            }
        };
        this.tickRunnable = runnable;
        // The first check runs on the next pass of the handler's looper, not inside this call.
        this.handler.post(runnable);
    }

    private void stopPolling() {
        if (this.handler != null) {
            // drops the pending polling runnable as well as any queued messages
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        new IntentFilter("android.intent.action.SCREEN_ON").addAction("android.intent.action.SCREEN_ON");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopPolling();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPolling();
        // The system recreates the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
