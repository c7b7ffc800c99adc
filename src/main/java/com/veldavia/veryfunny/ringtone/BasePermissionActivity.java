/*
 * Base activity that locks portrait orientation, has subclasses build their layout in
 * setupContent, and checks or requests storage, contact and write-settings permissions. onCreate
 * calls setupContent before looking up the shared progress bar. It installs a crash-restart
 * handler unless one is already the default, and registers a screen on/off receiver that sets
 * OriginStorageManager.enabled. Receivers added through registerTrackedReceiver are unregistered
 * in onDestroy. finish, onPause and onResume also stop, pause or reset the ringtone player and
 * storage manager.
 */
package com.veldavia.veryfunny.ringtone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bluesky.veryfunny.ringtone.R;

import java.util.HashSet;
import java.util.Set;

import androidx.core.content.ContextCompat;

public abstract class BasePermissionActivity extends AppCompatActivity {
	/**
	 * Request codes. Code 0 makes ensurePermissions check storage and write-settings together, and
	 * the storage and contact codes also tag the system permission requests.
	 */
	protected final int requestNone = 0;
	protected final int storageRequestCode = 111;
	protected final int settingsRequestCode = 222;
	protected final int contactRequestCode = 102;
	protected final int audioRequestCode = 103;
	protected final String[] storagePermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.MODIFY_AUDIO_SETTINGS,
			Manifest.permission.RECEIVE_BOOT_COMPLETED//special: boot completed
	};
	protected final String[] contactPermissions = {
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
	};
	/**
	 * Every receiver registered through registerTrackedReceiver, so onDestroy can unregister them.
	 */
	private Set<BroadcastReceiver> receivers = new HashSet<>();

	public Intent registerTrackedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		return super.registerReceiver(receiver, filter);
	}

	abstract protected void setupContent(Bundle pBundle);

	protected boolean hasStoragePermissions(Context pContext) {
		return hasPermissions(pContext, storagePermissions);
	}

	protected boolean hasPermissions(Context pContext, String[] pPermissions) {
		// Below API 23, or with a null context, every permission counts as granted.
		// MODIFY_AUDIO_SETTINGS is never counted as missing, so only the other entries decide the
		// result.
		if ((VERSION.SDK_INT >= VERSION_CODES.M) && (pContext != null))
			for (String permission : pPermissions) {
				if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(pContext, permission)
						&& !permission.equals(Manifest.permission.MODIFY_AUDIO_SETTINGS))
					return false;
			}
		return true;
	}

	protected boolean checkContactPermission(boolean ask) {
		return checkContactAndWritePermission(ask, true);
	}

	/**
	 * On API 23+, needs all contactPermissions plus, if checkWrite is set, the write-settings
	 * grant. When ask is set and either is missing, it opens DialogContactPermissionConfirm.
	 */
	protected boolean checkContactAndWritePermission(boolean ask, boolean checkWrite) {
		boolean allow = true;
		if (VERSION.SDK_INT >= VERSION_CODES.M) {
			allow = hasPermissions(this, contactPermissions);
			if (allow && checkWrite)
				allow = Settings.System.canWrite(this);
			if (ask && !allow)
				startActivity(new Intent(this, DialogContactPermissionConfirm.class));
		}
		return allow;
	}

	/**
	 * Returns true only when no prompt was shown. Example: type 0 with storage granted but
	 * write-settings off opens the write-settings screen and returns false. A contact request
	 * alone leaves ask false.
	 */
	public boolean ensurePermissions(int type) {
		if (VERSION.SDK_INT >= VERSION_CODES.M) {
			boolean ask = false;
			if ((type == storageRequestCode) || (type == 0)) {
				if (!hasStoragePermissions(this)) {
					ActivityCompat.requestPermissions(this, storagePermissions, storageRequestCode);
					ask = true;
				}
			}
			else if (type == contactRequestCode)
				if (!checkContactAndWritePermission(false, false))
					ActivityCompat.requestPermissions(this, contactPermissions, contactRequestCode);
			// Write-settings is checked for the 0, settings and contact types, not for the storage
			// type.
			if ((type == 0) || (type == settingsRequestCode) || (type == contactRequestCode)) {
				if (!Settings.System.canWrite(this)) {
					requestWriteSettings();
					ask = true;
				}
			}

			return !ask;
		}
		return true;
	}


	/**
	 * Stops the player and clears its current ringtone before closing.
	 */
	@Override
	public void finish() {
		try {
			RingtonePlayer.getInstance().stop();
			RingtonePlayer.getInstance().setRingtoneId(-1);
		}
		catch (Exception ex) {
			RingtoneUtils.logError(ex);
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// setupContent must set the layout first; otherwise progressBar is null and showProgress
		// and hideProgress do nothing.
		setupContent(savedInstanceState);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar_loading);

		// Wraps the current default handler only when it is not already a CrashRestartHandler, so
		// repeated onCreate calls do not nest wrappers.
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(currentHandler instanceof CrashRestartHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(currentHandler));


		// then, add a new listener
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerTrackedReceiver(new ScreenStateReceiver(), filter);

		RingtoneUtils.fetchRemoteConfig(this);
	}

	class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			if (!TextUtils.isEmpty(action)) {
				boolean on;
				// Only screen off and screen on change the flag; any other action returns without
				// touching it.
				if (Intent.ACTION_SCREEN_OFF.equals(action))
					on = false;
				else if (Intent.ACTION_SCREEN_ON.equals(action))
					on = true;
				else return;
				OriginStorageManager.enabled = on;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Each unregister is guarded so one failure does not skip the rest; clearing the set
		// afterwards makes a repeated call a no-op.
		for (BroadcastReceiver receiver : receivers) {
			if (receiver != null) {
				try {
					RingtoneUtils.logMessage("unregisterReceiver " + receiver.getClass());
					unregisterReceiver(receiver);
				}
				catch (final Exception ex) {
					RingtoneUtils.logError(ex);
				}
			}
		}
		receivers.clear();
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		RingtonePlayer.getInstance().pause();
		OriginStorageManager.getInstance().markIdle();
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a four-finger touch switches on debug mode
		if (event.getPointerCount() == 4)
			RingtoneUtils.debugMode = true;
		return super.onTouchEvent(event);
	}

	protected boolean ensureBasicPermissions() {
		return ensurePermissions(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.getMainApp().setDataLoaded(true);
		OriginStorageManager.getInstance().resetFlags();
	}

	public MainApplication getMainApp() {
		MainApplication app = (MainApplication) getApplication();
		// Falls back to the static instance when getApplication returns null.
		if (app == null) app = MainApplication.getInstance();
		return app;
	}

	private ProgressBar progressBar;

	public void hideProgress() {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}

	protected void requestWriteSettings() {
		try {
			Intent prompt = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			// Opens this app's page of the system write-settings screen; any failure is only
			// logged.
			prompt.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
			prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(prompt, settingsRequestCode);
		}
		catch (Exception ex) {
			RingtoneUtils.logError(ex);
		}
	}

	protected boolean checkWriteSettings() {
		boolean ask = false;
		// Uses strictly greater than M, so on API 23 it returns false without checking or
		// prompting.
		if (VERSION.SDK_INT > VERSION_CODES.M) {
			ask = !Settings.System.canWrite(this) || !hasStoragePermissions(this);
			if (ask)
				startActivity(new Intent(this, DialogPermissionConfirm.class));
		}
		return ask;
	}

	public void showProgress() {
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
	}
}
