package com.veldavia.veryfunny.ringtone;

import android.app.Activity;

import com.veldavia.veryfunny.ringtone.model.CommonInfo;

final class ConfigFetchListener implements c.b.b.a.f.c_2<Void> {
    final com.google.firebase.remoteconfig.e_2 remoteConfig;
    final Activity activity;

    ConfigFetchListener(com.google.firebase.remoteconfig.e_2 remoteConfig, Activity activity) {
        this.remoteConfig = remoteConfig;
        this.activity = activity;
    }

    @Override
    public void a(c.b.b.a.f.h_2<Void> task) {
        if (!task.e()) return;
        remoteConfig.c();
        String key = RingtoneUtils.getVersionedKey(activity.getApplicationContext(), "configs");
        String cfg = remoteConfig.a(key);
        // Configs containing "&quot;" are dropped. The config is applied only when the stored
        // domain contains "min".
        if (cfg.contains("&quot;") || !AppPreferences.getInstance().getDomain().contains("min")) return;

        MainApplication app = (MainApplication) activity.getApplication();
        CommonInfo info = MainApplication.parseCommonInfo(cfg);
        // Parsing happens on the callback thread, and applying happens on a new thread.
        new Thread(new ConfigApplyTask(this, app, info)).start();
    }
}
