/*
 * Job service for two kinds of job. A notify job carries JSON in its extras; NotifyFetchTask
 * parses it on the thread pool, calls showNotification, runs the post-send step and finishes the
 * job. Any other job only reschedules the daily job and ends at once. showNotification posts a
 * notification between 09:00 and 21:59 for types other than "open"; otherwise it launches the
 * search or store target directly. Protected hooks supply the icons, the launch intent and the
 * collection save.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.bluesky.veryfunny.ringtone.R;
import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.model.Notify;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

import lib.promo.core.StoreHelper;
import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationJobService extends JobService {
    /**
     * Counts notifications posted in this process and is pushed to the launcher badge. Being a
     * static field, it restarts at 0 with each new process.
     */
    private static int notificationCount;

    /**
     * Runs on NotifyFetchTask's background thread. The hour test admits 9 through 21, so 08:59 or
     * 22:00 take the direct-launch branch, as does any notify of type "open".
     */
    void showNotification(Context applicationContext, Notify notify) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour > 8 && hour < 22 && !"open".equals(notify.getType())) {
            notificationCount++;
            ShortcutBadger.applyCount(applicationContext.getApplicationContext(), notificationCount);
            String title = applicationContext.getResources().getString(R.string.app_name);
            final StringBuilder result = new StringBuilder();
            final String name = notify.getName();
            if (null != name && name.length() > 0) {
                // An "APP_NAME" placeholder in the name is replaced by the app name. A null or
                // empty name leaves the app name as the title.
                title = name.replace("APP_NAME", title);
            }
            result.append(notify.getDescription());
            String openApp = "";
            String keyword = "";
            if (null != notify.getObjectId()) {
                // The id is lower-cased before matching. For example, "moreapp:com.example" gives
                // openApp "com.example" and "keysearch:#rock" gives keyword "#rock". Both checks
                // run independently.
                if (notify.getObjectId().toLowerCase().contains("moreapp:")) {
                    openApp = notify.getObjectId().toLowerCase().replace("moreapp:", "");
                }
                if (notify.getObjectId().toLowerCase().contains("keysearch:")) {
                    keyword = notify.getObjectId().toLowerCase().replace("keysearch:", "");
                }
            }

            final Intent intent = createLaunchIntent(applicationContext);
            intent.putExtra("openApp", openApp);
            intent.putExtra("onSearchKey", keyword);

            intent.putExtra("idLastSent", notify.getId());
            intent.putExtra("ntfType", notify.getType());

            // The request code is the hash of the current time string, so each notification gets
            // its own PendingIntent rather than updating an earlier one's extras.
            int requestCode = String.valueOf(System.currentTimeMillis()).hashCode();
            final PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, requestCode, intent, 0);

            Notification.Builder builder = new Notification.Builder(applicationContext).setContentTitle(title);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later, the builder is recreated bound to a channel id, which
                // discards the earlier title, so the title is set again.
                builder = new Notification.Builder(applicationContext, "d6" + "veryfunny_notify_channel").setContentTitle(title);
            }
            builder.setStyle(new Notification.BigTextStyle().bigText(result.toString()))
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), getLargeIconRes()));

            // Below Lollipop, the large-icon drawable also serves as the small icon.
            builder.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getLargeIconRes() : getSmallIconRes());

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(NOTIFICATION_SERVICE);
            // FLAG_AUTO_CANCEL dismisses the notification when tapped. Its id is also
            // time-derived, so a new notification does not replace an earlier one.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(String.valueOf(System.currentTimeMillis()).hashCode(), notification);
            saveLastCollection(notify);
            RemoteLoader.clearCache();
        } else {
            // Nothing is posted on this path. A keysearch link brings the launch activity to the
            // front with the search key; a moreapp link opens the store page and logs GPlayMore.
            final String link = notify.getObjectId().toLowerCase();
            if (link.contains("keysearch:")) {
                Intent searchIntent = createLaunchIntent(applicationContext);
                searchIntent.putExtra("onSearchKey", link.replace("keysearch:", ""));
                searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                applicationContext.startActivity(searchIntent);
            } else if (link.contains("moreapp:")) {
                StoreHelper.open(applicationContext.getApplicationContext(), link.replace("moreapp:", ""));

                if (null != AnalyticsTracker.getInstance()) {
                    AnalyticsTracker.getInstance().logEventDetailed("GPlayMore", notify.getId(), link.replace("moreapp:", ""), 1);
                }
            }
        }
    }

    protected int getLargeIconRes() {
        return R.drawable.message_icon;
    }

    protected Intent createLaunchIntent(Context context) {
        return new Intent(context, StartAcitivity.class);
    }

    /**
     * Only "collection" notifies are saved, with the "keysearch:#" prefix removed. For example,
     * "keysearch:#love" is stored as "love", keeping the id's original case.
     */
    protected void saveLastCollection(Notify notify) {
        if ("collection".equals(notify.getType())) {
            final AppPreferences prefs = AppPreferences.getInstance();
            prefs.put("lastCollection", notify.getObjectId().replace("keysearch:#", ""));
        }
    }

    protected int getSmallIconRes() {
        return R.drawable.ic_notify;
    }

    /**
     * A notify job returns true, telling the system the work continues asynchronously until its
     * task calls jobFinished; the daily run is done on return.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        RingtoneUtils.logMessage("onStartJob " + params.getJobId());
        if (params.getExtras().getBoolean("ntfJob")) {
            final String info = params.getExtras().getString("ntfJobInfo");
            new NotifyFetchTask(this, getApplicationContext(), params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
        } else {
            // A job without the notify flag only reschedules the daily job. Returning false marks
            // it finished immediately.
            NotificationHelper.scheduleDailyJob(getApplicationContext());
            return false;
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        RingtoneUtils.logMessage("onStopJob " + params.getJobId());
        // Returning true asks the system to reschedule a job that is stopped before it finishes.
        return true;
    }

    /**
     * Keeps the service strongly so it can call jobFinished, and the context weakly.
     * doInBackground returns null when the context is gone or parsing or posting throws.
     */
    private static class NotifyFetchTask extends AsyncTask<String, Integer, Notify> {
        private WeakReference<Context> contextRef;
        private NotificationJobService service;
        private JobParameters jobParams;

        public NotifyFetchTask(NotificationJobService service, Context ctx, JobParameters jobParams) {
            contextRef = new WeakReference<Context>(ctx);
            this.service = service;
            this.jobParams = jobParams;
        }

        @Override
        protected Notify doInBackground(String... params) {
            try {
                Context context = contextRef.get();
                if (null != context) {
                    final String info = params[0];
                    Gson gson = new Gson();

                    Notify notify = gson.fromJson(info, Notify.getFlType());
                    service.showNotification(context, notify);
                    return notify;
                }
            } catch (Exception ex) {
                RingtoneUtils.logError(ex, "Failed to send notification");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Notify notify) {
            super.onPostExecute(notify);
            if (null != notify && contextRef.get() != null) {
                NotificationHelper.processAfterSent(contextRef.get(), notify.getId(), notify.getType(), notify.getObjectId());
            }
            // Called whether or not a notify was returned, with false meaning no reschedule, so
            // every notify job that onStartJob left running is ended here.
            service.jobFinished(jobParams, false);
        }
    }
}
