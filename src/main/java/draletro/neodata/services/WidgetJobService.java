/*
 * Each time the scheduled job runs, it sends the widget update broadcast to NeoMonitorWidget.
 */
package draletro.neodata.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import draletro.neodata.widgets.NeoMonitorWidget;

public class WidgetJobService extends JobService {

  public static int jobId = 8;

  @Override
  public boolean onStartJob(final JobParameters jobParameters) {
    Log.d("NeoWid WidgetJobService","onStartJob: ");
    Intent intent = new Intent(getApplicationContext(), NeoMonitorWidget.class);
    intent.setAction("neo.widget.update");
    getApplicationContext().sendBroadcast(intent);

    // False means no work continues after this method, so jobFinished isn't needed.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    Log.d("NeoWid WidgetJobService","onStopJob: ");
    // False tells the scheduler not to retry a stopped job.
    return false;
  }
}
