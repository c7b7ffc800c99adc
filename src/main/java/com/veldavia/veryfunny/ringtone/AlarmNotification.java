/*
 * Gathers notification ids in one process-wide, insertion-ordered set that markSent fills and
 * takeSent drains. Both are synchronized on the class, so each mark is handed out by exactly one
 * take.
 */
package com.veldavia.veryfunny.ringtone;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The notifications the user opened (StartAcitivity's "idLastSent"), until SentNotificationStore
 * stores them.
 */
public class AlarmNotification {
    /**
     * The id NotificationHelper gives every collection notify.
     */
    public static final String COLLECTION_NOTIFY_ID = "123456";
    private static final Set<String> sentIds = new LinkedHashSet<>();

    public static synchronized void markSent(String id) {
        sentIds.add(id);
    }

    /**
     * Returns the marked ids and forgets them.
     */
    public static synchronized Set<String> takeSent() {
        Set<String> ids = new LinkedHashSet<>(sentIds);
        sentIds.clear();
        return ids;
    }
}
