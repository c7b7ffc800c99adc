/*
 * Runs one origin storage fetch when posted to the manager's handler thread.
 */
package com.veldavia.veryfunny.ringtone;

class StorageFetchTask implements Runnable {
    final OriginStorageManager originStorageManager;

    StorageFetchTask(OriginStorageManager manager) {
        originStorageManager = manager;
    }

    @Override
    public void run() {
        originStorageManager.fetchStorage();
    }
}
