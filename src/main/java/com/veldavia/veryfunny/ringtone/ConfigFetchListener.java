/*
 * Handles the end of a Firebase Remote Config fetch and ignores failed fetches. On success it
 * activates the fetched values and reads the string under a version-specific "configs" key. When
 * that config passes the checks below, it is parsed into a CommonInfo and applied on a new thread
 * through ConfigApplyTask.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.veldavia.veryfunny.ringtone.model.CommonInfo;

final class ConfigFetchListener implements OnCompleteListener<Void> {
    final FirebaseRemoteConfig remoteConfig;
    final Activity activity;

    ConfigFetchListener(FirebaseRemoteConfig remoteConfig, Activity activity) {
        this.remoteConfig = remoteConfig;
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) return;
        // activate must come first so that getString returns the values just fetched rather than
        // the previously active ones.
        remoteConfig.activate();
        String key = RingtoneUtils.getVersionedKey(activity.getApplicationContext(), "configs");
        String cfg = remoteConfig.getString(key);
        // Configs containing "&quot;" are dropped. The config is applied only when the stored
        // domain contains "min".
        if (cfg.contains("&quot;") || !AppPreferences.getInstance().getDomain().contains("min")) return;

        MainApplication app = (MainApplication) activity.getApplication();
        CommonInfo info = MainApplication.parseCommonInfo(cfg);
        new Thread(new ConfigApplyTask(this, app, info)).start();
    }
}
