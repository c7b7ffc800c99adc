/*
 * Applies a parsed CommonInfo to the application and then signals that data is ready;
 * ConfigFetchListener runs it on a new thread, and run does not use the stored listener.
 */
package com.veldavia.veryfunny.ringtone;

import com.veldavia.veryfunny.ringtone.model.CommonInfo;

class ConfigApplyTask implements Runnable {
    final ConfigFetchListener listener;
    final MainApplication application;
    final CommonInfo info;

    ConfigApplyTask(ConfigFetchListener listener, MainApplication application, CommonInfo info) {
        this.listener = listener;
        this.application = application;
        this.info = info;
    }

    @Override
    public void run() {
        MainApplication.applyCommonInfo(application, info);
        application.notifyDataReady();
    }
}
