/*
 * Writes the given JSON text unchanged under "more_apps_cache_data", replacing any earlier value.
 */
package moreapps.data.local.cache;

import com.veldavia.veryfunny.ringtone.AppPreferences;

/**
 * Keeps the last more-apps answer of the server in preferences.
 */
public class MoreAppsCache {
    public static void save(String json) {
        AppPreferences.getInstance().put("more_apps_cache_data", json);
    }
}
