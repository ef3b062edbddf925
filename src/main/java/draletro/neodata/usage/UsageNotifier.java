/*
 * Posts one high-priority notification when plan usage crosses a percentage checkpoint. It
 * remembers the last notified checkpoint in shared preferences, so the same checkpoint is not sent
 * again. checkThreshold compares the new percent against that stored value, and each checkpoint
 * sent becomes the new baseline.
 */
package draletro.neodata.usage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.draletro.deeta.R;

import draletro.neodata.Constants;

public class UsageNotifier {
    /**
     * Every checkpoint uses the same notification id, so a newer one replaces the earlier one. The
     * checkpoint is saved with apply(), which writes asynchronously after updating the in-memory
     * value.
     */
    private void sendPercentNotification(Context context, int checkpoint) {
        SharedPreferences preferences = context.getApplicationContext().
                getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        String checkpointString = context.getString(R.string.notification_percentage_checkpoint, checkpoint);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch_id_prcn");
        builder.setSmallIcon(R.drawable.ic_neodata_logo);
        builder.setContentTitle(context.getString(R.string.notification_percentage_title));
        builder.setContentText(checkpointString);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(Constants.PERCENTAGE_NOTIFICATION_ID, builder.build());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sp_lst_prc", checkpoint);
        editor.apply();
    }

    /**
     * At most one notification per call, from the first branch whose condition holds. If usage
     * jumps past several checkpoints at once, only that first one is sent now. A later call with
     * the same percent then reaches the next branch, because the stored value has moved up.
     * Nothing in this class lowers the stored value, and it starts at 0.
     */
    public void checkThreshold(Context context, int percent) {
        SharedPreferences preferences = context.getApplicationContext().
                getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        int lastPercent = preferences.getInt("sp_lst_prc", 0);

        if (lastPercent < Constants.PERCENTAGE_70_CHECKPOINT && percent >= Constants.PERCENTAGE_70_CHECKPOINT)
            sendPercentNotification(context, Constants.PERCENTAGE_70_CHECKPOINT);
        else if (lastPercent < Constants.PERCENTAGE_80_CHECKPOINT && percent >= Constants.PERCENTAGE_80_CHECKPOINT)
            sendPercentNotification(context, Constants.PERCENTAGE_80_CHECKPOINT);
        else if (lastPercent < Constants.PERCENTAGE_90_CHECKPOINT && percent >= Constants.PERCENTAGE_90_CHECKPOINT)
            sendPercentNotification(context, Constants.PERCENTAGE_90_CHECKPOINT);
        else if (lastPercent < Constants.PERCENTAGE_100_CHECKPOINT && percent >= Constants.PERCENTAGE_100_CHECKPOINT)
            sendPercentNotification(context, Constants.PERCENTAGE_100_CHECKPOINT);
    }
}
