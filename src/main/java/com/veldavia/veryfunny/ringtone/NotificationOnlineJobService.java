package com.veldavia.veryfunny.ringtone;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

import com.veldavia.veryfunny.ringtone.model.Notify;

import java.util.List;

public class NotificationOnlineJobService extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    // Returning true reports the job as still running after this method returns, while the fetch
    // runs on the thread pool; the task reports the job finished once the notifies are stored.
    new FetchNotificationsTask(this, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // False means a stopped job is not rescheduled.
    return false;
  }

  private static class FetchNotificationsTask extends AsyncTask<String, Integer, List<Notify>> {
    private final JobService service;
    private final JobParameters params;

    FetchNotificationsTask(JobService service, JobParameters params) {
      this.service = service;
      this.params = params;
    }

    @Override
    protected List<Notify> doInBackground(String... params) {
      return RingtoneRepository.getDefaultNotifies();
    }

    @Override
    protected void onPostExecute(List<Notify> data) {
      super.onPostExecute(data);
      try {
        // If data is null, size() throws and the catch below logs it instead of crashing.
        if (data.size() > 0) {
          for (Notify item : data) {
            NotificationHelper.addNotification(item);
          }
        }
      } catch (Exception e) {
        RingtoneUtils.logError(e);
      }
      service.jobFinished(params, false);
    }
  }
}
