package draletro.neodata.usage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.draletro.deeta.R;

public class UsageNotifier {
    /**
     * The fixed id 90 makes each notification replace the previous one. The stored value is the
     * checkpoint, not the actual percent.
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
        notificationManager.notify(90, builder.build());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sp_lst_prc", checkpoint);
        editor.apply();
    }

    /**
     * Notifies at most one checkpoint per call, the lowest one crossed. For example, with a stored
     * value of 0 and 95%, 70 is sent; the next call with 95% sends 80. Nothing fires after 100
     * until sp_lst_prc is lowered.
     */
    public void checkThreshold(Context context, int percent) {
        SharedPreferences preferences = context.getApplicationContext().
                getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        int lastPercent = preferences.getInt("sp_lst_prc", 0);

        if (lastPercent < 70 && percent >= 70)
            sendPercentNotification(context, 70);
        else if (lastPercent < 80 && percent >= 80)
            sendPercentNotification(context, 80);
        else if (lastPercent < 90 && percent >= 90)
            sendPercentNotification(context, 90);
        else if (lastPercent < 100 && percent >= 100)
            sendPercentNotification(context, 100);
    }
}
