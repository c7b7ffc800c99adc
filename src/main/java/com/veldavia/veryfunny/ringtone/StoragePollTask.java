package com.veldavia.veryfunny.ringtone;

class StoragePollTask implements Runnable {
    final OriginStorageManager originStorageManager;

    StoragePollTask(OriginStorageManager manager) {
        originStorageManager = manager;
    }

    /**
     * Polling ends once the thread is gone or stopped is set. A fetch still running is skipped, but
     * the next poll is always scheduled.
     */
    @Override
    public void run() {
        try {
            if (originStorageManager.thread == null || originStorageManager.stopped) {
                return;
            }
            if (!originStorageManager.fetching) {
                originStorageManager.fetchStorage();
            }
            originStorageManager.scheduleFetch();
        } catch (Exception exception) {
            RingtoneUtils.logError(exception);
        }
    }
}
