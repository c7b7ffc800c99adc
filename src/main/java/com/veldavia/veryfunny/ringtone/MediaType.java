/*
 * Enumerates the kinds of tone action. Each kind bundles a settings key, a RingtoneManager type
 * flag, a storage folder name, a short title, a preference key, an online-message string resource
 * and a ToneMessages entry. Getters expose these values, and the success and error resources are
 * delegated to the ToneMessages entry rather than stored here.
 */
package com.veldavia.veryfunny.ringtone;

import android.media.RingtoneManager;
import android.os.Environment;

import com.bluesky.veryfunny.ringtone.R;

public enum MediaType {
    RINGTONE("is_ringtone",
            RingtoneManager.TYPE_RINGTONE,
            Environment.DIRECTORY_RINGTONES,
            ToneMessages.RINGTONE,
            "ring",
            "keysavephone",
            R.string.set_ring_online
    ),

    /**
     * Shares the settings key, flag, folder and messages of RINGTONE; only its title and
     * preference key differ.
     */
    CONTACT_RINGTONE("is_ringtone",
            RingtoneManager.TYPE_RINGTONE,
            Environment.DIRECTORY_RINGTONES,
            ToneMessages.RINGTONE,
            "contact",
            "keysavecontact",
            R.string.set_ring_online
    ),

    NOTIFICATION("is_notification",
            RingtoneManager.TYPE_NOTIFICATION,
            "notifications",
            ToneMessages.NOTIFICATION,
            "notify",
            "key_save_notifi",
            R.string.set_notification_online
    ),

    ALARM("is_alarm",
            RingtoneManager.TYPE_ALARM,
            "alarms",
            ToneMessages.ALARM,
            "alarm",
            "key_save_alarm",
            R.string.set_alarm_online
    ),

    /**
     * DOWNLOAD and FAVORITE share flag 10000 and the is_ringtone settings key instead of using a
     * RingtoneManager type.
     */
    DOWNLOAD("is_ringtone",
            10000,
            Environment.DIRECTORY_DOWNLOADS,
            ToneMessages.DOWNLOAD,
            "down",
            "download",
            R.string.downloading
    ),

    FAVORITE("is_ringtone",
            10000,
            "Favorite",
            ToneMessages.FAVORITE,
            "favorite",
            "favorite",
            R.string.favorite_success
    );

    private String settingKey = null;
    private int flag = 0;
    private String folderName = null;
    private ToneMessages resultType = null;
    private String title = "";
    private String prefKey = "";
    private int onlineMessage = 0;

    /**
     * Arguments follow the constant lists above: settingKey, flag, folderName, resultType, title,
     * prefKey, onlineMessage.
     */
    MediaType(String settingKey, int flag, String folderName, ToneMessages resultType, String title, String prefKey, int onlineMessage) {
        this.settingKey = settingKey;
        this.flag = flag;
        this.resultType = resultType;
        this.title = title;
        this.folderName = folderName;
        this.prefKey = prefKey;
        this.onlineMessage = onlineMessage;
    }

    public String getTitle() {
        return title;
    }
    public String getPrefKey() {
        return prefKey;
    }
    public int getFlag() {
        return flag;
    }

    /**
     * For FAVORITE this returns the unfavorite success string, because ToneMessages.FAVORITE
     * stores that string in its error slot.
     */
    public int getErrorRes() {
        return resultType.getErrorRes();
    }

    public int getSuccessRes() {
        return resultType.getSuccessRes();
    }

    public String getSettingKey() {
        return settingKey;
    }

    public int getOnlineMessageRes() {
        return onlineMessage;
    }

    public String getFolderName() {
        return folderName;
    }


}
