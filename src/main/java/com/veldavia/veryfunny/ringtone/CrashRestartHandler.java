/*
 * Uncaught-exception handler that reports the throwable to Crashlytics. It relaunches
 * StartAcitivity with a restart extra, both at once and through an alarm 800 ms later, and then
 * ends the process with exit status 2.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class CrashRestartHandler implements Thread.UncaughtExceptionHandler {
  private final Thread.UncaughtExceptionHandler defaultHandler;

  public CrashRestartHandler(Thread.UncaughtExceptionHandler defaultHandler) {
    this.defaultHandler = defaultHandler;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    try {
      Crashlytics.logException(e);

      Application application = MainApplication.getInstance();

      // Without the application instance no relaunch is attempted, but the process still exits.
      if (application != null) {
        Context context = application.getApplicationContext();
        Intent intent = new Intent(context, StartAcitivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("restart", "true");

        application.getApplicationContext().startActivity(intent);

        // FLAG_ONE_SHOT lets the alarm's pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 800, pendingIntent);
      }

    } catch (Exception ex) {
      ex.printStackTrace();

    } finally {
      // Placed in finally so the process exits even when reporting or relaunching throws.
      System.exit(2);
    }
  }
}
