/*
 * Unlike Firebase, fetch() goes to the network on every call, with no cache and no minimum fetch
 * interval.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Remote Config (not served here). fetch() really fetches the key/values
 * from the stub ringtone server (the "host" of endpoints.properties, for the device's language
 * and country), activate() makes the fetched values current, and getString answers from them
 * ("" for a key it does not hold, as the real one does).
 */
public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static FirebaseRemoteConfig instance;
    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "remote-config");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Map<String, String> fetched = new HashMap<>();
    private volatile Map<String, String> active = new HashMap<>();
    private volatile int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> fetch() {
        return Tasks.call(executor, () -> {
            try {
                Properties setting = new Properties();
                try (InputStream in = FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream("endpoints.properties")) {
                    setting.load(in);
                }
                URL url = new URL(setting.getProperty("host") + "/firebase/rest/remoteconfig?lang=" + Locale.getDefault());
                Map<String, String> values = new HashMap<>();
                try (InputStream in = url.openStream()) {
                    JsonObject answer = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                    answer.getAsJsonObject("entries").entrySet().forEach(e -> values.put(e.getKey(), e.getValue().getAsString()));
                }
                fetched = values;
                lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
                return null;
            } catch (Exception e) {
                lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
                throw e;
            }
        });
    }

    /**
     * Makes the last fetched values current; the task's result tells whether they changed.
     */
    public Task<Boolean> activate() {
        boolean changed = !fetched.equals(active);
        active = fetched;
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        // No in-app defaults exist here, so "" is the only fallback; the real one first tries
        // values set with setDefaults.
        return active.getOrDefault(key, "");
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> lastFetchStatus;
    }
}
