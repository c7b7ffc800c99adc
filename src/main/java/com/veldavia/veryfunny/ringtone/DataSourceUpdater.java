package com.veldavia.veryfunny.ringtone;

class DataSourceUpdater implements Runnable {
    final RingtonePlayer.PlayUrlTask urlTask;
    final RingtonePlayer player;

    DataSourceUpdater(RingtonePlayer.PlayUrlTask urlTask, RingtonePlayer player) {
        this.urlTask = urlTask;
        this.player = player;
    }

    /**
     * Runs on the worker thread, so playback stops here rather than on the task's pool thread.
     * reset is required before a new setDataSource. The URL is fallbackStorage followed by the
     * ringtone URL. A failure is reported as a play error, so listeners don't wait for a prepare.
     */
    @Override
    public void run() {
        try {
            if (player.mediaPlayer.isPlaying()) {
                player.mediaPlayer.stop();
            }
            player.mediaPlayer.reset();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            player.mediaPlayer.setDataSource(ApiConfig.fallbackStorage + player.currentRingtone.getUrl());
            player.mediaPlayer.prepareAsync();
        } catch (Exception exception) {
            exception.printStackTrace();
            player.reportError("", exception);
        }
    }
}
