/*
 * Runs each start command on its own thread and stops that start when the work ends. The intent's
 * extras pick the work: ntfJobInfo shows and records one notify, no extras rebuild the collection
 * notifies, and daily does neither. Every run then adds the default notifies and sets two alarms
 * that start this service again. Request codes 1 and 0 keep the notify alarm and the daily alarm
 * apart, and each new alarm replaces the last one of its kind.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.model.Notify;

import java.util.Calendar;

/**
 * Below API 23 (started by ServiceManager at boot and by NotificationServiceStarter) the
 * notifications run here, woken by AlarmManager, instead of the job services: a run shows the
 * notify it was woken for as NotificationJobService does, stores the server's notifies as
 * NotificationOnlineJobService does, then sets alarms for the next notify and for 00:06 tomorrow.
 */
public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnce(intent);
                // stopSelf(startId) stops the service only when this is the latest start, so a
                // newer start that is still running keeps it alive.
                stopSelf(startId);
            }
        }).start();
        // A service killed mid-run is not restarted with a null intent; the alarms already set
        // start it again.
        return START_NOT_STICKY;
    }

    private void runOnce(Intent intent) {
        Context context = getApplicationContext();
        try {
            String info = intent == null ? null : intent.getStringExtra("ntfJobInfo");
            if (info != null) {
                Notify notify = new Gson().fromJson(info, Notify.getFlType());
                new NotificationJobService().showNotification(context, notify);
                NotificationHelper.processAfterSent(context, notify.getId(), notify.getType(), notify.getObjectId());
            } else if (intent == null || !intent.getBooleanExtra("daily", false)) {
                // A start from the app or at boot: the collection notifies are built as
                // NotificationServiceStarter does from API 23.
                NotificationHelper.buildCollectionNotifications();
            }
            for (Notify item : RingtoneRepository.getDefaultNotifies()) {
                NotificationHelper.addNotification(item);
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Notify next = NotificationHelper.getNextNotify(context);
            if (next != null) {
                Calendar when = Calendar.getInstance();
                // getTime is a delay in minutes from now, e.g. "90" at 20:45 gives 22:15, which
                // then moves to 08:01 tomorrow; a non-number throws and ends the run at the catch
                // with no alarms set.
                when.add(Calendar.MINUTE, Integer.valueOf(next.getTime()));
                // As the job scheduling does: 22h or later moves to the next day at 08:01.
                if (when.get(Calendar.HOUR_OF_DAY) > 21) {
                    when = Calendar.getInstance();
                    when.add(Calendar.DATE, 1);
                    when.set(Calendar.HOUR_OF_DAY, 8);
                    when.set(Calendar.MINUTE, 1);
                }
                // The notify is carried as its toString text and parsed with Gson when the alarm
                // fires, so toString must give its JSON form.
                Intent show = new Intent(context, NotificationService.class).putExtra("ntfJobInfo", next.toString());
                alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(),
                        PendingIntent.getService(context, 1, show, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // Seconds and milliseconds keep their current values, so the alarm lands somewhere
            // inside 00:06.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            tomorrow.set(Calendar.MINUTE, 6);
            Intent daily = new Intent(context, NotificationService.class).putExtra("daily", true);
            alarmManager.set(AlarmManager.RTC_WAKEUP, tomorrow.getTimeInMillis(),
                    PendingIntent.getService(context, 0, daily, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            RingtoneUtils.logError(e, "NotificationService");
        }
    }
}
