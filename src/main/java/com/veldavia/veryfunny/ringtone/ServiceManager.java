/*
 * Boot receiver. Below API 23 it starts NotificationService when the lowercased action is found in
 * the boot action string; on API 23 and above it schedules the daily notification job for any
 * action. Errors are logged.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceManager    extends BroadcastReceiver
{
	/**
	 * Both boot actions are held in one lowercase string and matched by substring against the
	 * lowercased incoming action.
	 */
	final private String bootActions="android.intent.action.BOOT_COMPLETED android.intent.action.QUICKBOOT_POWERON".toLowerCase();
	private Context context;


	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				String sAction = intent.getAction().toLowerCase();
				if (bootActions.contains(sAction))
					this.context.startService(new Intent(this.context, NotificationService.class));
			}
			else
			{
				NotificationHelper.scheduleDailyJob(context);
			}
		}
		catch (final Exception e)
		{
			RingtoneUtils.logError(e, "NotifyStartBootService.onReceive()");
		}
	}
}
