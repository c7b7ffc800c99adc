/*
 * Runs on its own thread to clear the remote loader cache, then fetch the featured and the top
 * ringtone lists.
 */
package com.veldavia.veryfunny.ringtone;

class AppInitThread extends Thread {
    final MainApplication application;

    AppInitThread(MainApplication owner) {
        this.application = owner;
    }

    @Override
    public void run() {
        RemoteLoader.clearCache();
        RingtoneRepository.getFeaturedRingtones();
        RingtoneRepository.getTopRingtones();
    }
}
