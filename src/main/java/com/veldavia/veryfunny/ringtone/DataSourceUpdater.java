package com.veldavia.veryfunny.ringtone;

class DataSourceUpdater implements Runnable {
    final RingtonePlayer.PlayUrlTask urlTask;
    final RingtonePlayer player;

    DataSourceUpdater(RingtonePlayer.PlayUrlTask urlTask, RingtonePlayer player) {
        this.urlTask = urlTask;
        this.player = player;
    }

    /**
     * Runs on the worker thread. reset is required before a new setDataSource. The URL is
     * fallbackStorage followed by the ringtone URL.
     */
    @Override
    public void run() {
        try {
            player.mediaPlayer.reset();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            player.mediaPlayer.setDataSource(ApiConfig.fallbackStorage + player.currentRingtone.getUrl());
            player.mediaPlayer.prepareAsync();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
