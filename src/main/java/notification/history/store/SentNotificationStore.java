/*
 * Acts only when AlarmNotification.takeSent() contains the collection notify id; preferences are
 * created from the context when no instance exists yet.
 */
package notification.history.store;

import android.content.Context;

import com.veldavia.veryfunny.ringtone.AlarmNotification;
import com.veldavia.veryfunny.ringtone.AppPreferences;

/**
 * Stores the opened notifications where NotificationHelper reads them: an opened collection
 * notify adds its collection's hashtag ("lastCollection") to "sentCollection", so that
 * collection is not sent again.
 */
public class SentNotificationStore {
    public static void save(Context context) {
        if (!AlarmNotification.takeSent().contains(AlarmNotification.COLLECTION_NOTIFY_ID)) return;
        AppPreferences prefs = AppPreferences.getInstance() != null ? AppPreferences.getInstance() : AppPreferences.create(context);
        String hashtag = prefs.getString("lastCollection");
        String sent = prefs.getString("sentCollection");
        // Commas around both sides make this a whole-item match: with sent "funny,cats" and
        // hashtag "cat", ",funny,cats," has no ",cat,", so it becomes "funny,cats,cat"; an empty
        // list takes the hashtag alone.
        if (!hashtag.isEmpty() && !("," + sent + ",").contains("," + hashtag + ",")) {
            prefs.put("sentCollection", sent.isEmpty() ? hashtag : sent + "," + hashtag);
        }
    }
}
