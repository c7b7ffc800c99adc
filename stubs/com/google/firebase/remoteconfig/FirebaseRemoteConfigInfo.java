/*
 * Lacks the real interface's fetch time and config settings.
 */
package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (not served here): the status of
 * the last fetch, one of FirebaseRemoteConfig's LAST_FETCH_STATUS_* values.
 */
public interface FirebaseRemoteConfigInfo {
    int getLastFetchStatus();
}
