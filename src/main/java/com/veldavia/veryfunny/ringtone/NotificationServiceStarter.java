/*
 * Countdown timer whose finish sets up daily ringtone notifications. Below Android M it starts
 * NotificationService if that service is not already running. From M on it builds the collection
 * notifications and schedules a daily job.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;

class NotificationServiceStarter extends CountDownTimer {
    final MainActivity activity;

    NotificationServiceStarter(MainActivity owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        activity = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {

        // Before API 23, the long-running service is started only when it is not already running,
        // so the same service is not started twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!RingtoneUtils.isServiceRunning(activity, NotificationService.class)) {
                activity.startService(new Intent(activity, NotificationService.class));
            }
        } else {
            //Build notification by daily Job Scheduler
            NotificationHelper.buildCollectionNotifications();
            // Scheduling uses the application context, so the job is not tied to the activity.
            NotificationHelper.scheduleDailyJob(activity.getApplicationContext());
        }
    }
}
