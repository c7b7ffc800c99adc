/*
 * Handles taps on the detail screen's play control. With no loaded ringtone it does nothing. A
 * ringtone other than the player's current one starts playing, bound to the activity's progress
 * and status views. The current ringtone toggles between play and pause.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;

class DetailItemClickListener implements View.OnClickListener {
  final DetailActivity activity;
  DetailItemClickListener(DetailActivity detailActivity) {
    this.activity = detailActivity;
  }
  
  @Override
  public void onClick(View view) {
    if(activity.ringtoneData != null) {
       int ringtoneId = Integer.valueOf(activity.ringtoneData.id());

       try{
          if(activity.ringtonePlayer.getRingtoneId() != ringtoneId) {
             activity.ringtonePlayer.playWithActivity(activity.ringtoneData, activity, activity.timeProgress, activity.playingStatusIcon);
             activity.ringtonePlayer.attachViews(activity.timeProgress, activity.playingStatusIcon);
             // Only online ringtones show the activity's progress indicator.
             if(activity.ringtoneData.isOnline()) {
                activity.showProgress();
             }
          } else {
             activity.ringtonePlayer.togglePlayPause();
          }
       } catch (Exception exception) { 
          RingtoneUtils.logError(exception, "Ringtones", "error item click at ringtone:" + ringtoneId);
       }
    }
  }
}
