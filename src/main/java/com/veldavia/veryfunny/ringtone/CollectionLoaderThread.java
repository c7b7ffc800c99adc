/*
 * Loads the ringtone collection list on its own thread, so RingtoneRepository's collection cache
 * fills without blocking the caller, and logs any failure.
 */
package com.veldavia.veryfunny.ringtone;

final class CollectionLoaderThread extends Thread {

    @Override
    public void run() {
        try {
            RingtoneUtils.logMessage("loadCollectionOnThread ");
            RingtoneRepository.getCollectionList();
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
        super.run();
    }
}
