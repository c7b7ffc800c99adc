/*
 * Runnable that asks its RingtonePlayer owner for the progress, printing any exception instead of
 * letting it escape.
 */
package com.veldavia.veryfunny.ringtone;

class ReloadTask implements Runnable {
    final RingtonePlayer owner;

    ReloadTask(RingtonePlayer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.getProgress();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
