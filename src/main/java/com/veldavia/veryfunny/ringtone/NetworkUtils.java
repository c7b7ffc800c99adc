/*
 * Reports whether the device has a usable network, using ConnectivityManager's active network
 * info. Each check has a silent form and a form that, when asked to and the answer is false, opens
 * DialogRequireInternet before returning. Both checks go through activeNetwork and then checked.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks. The forms taking true open DialogRequireInternet when the device is
 * offline.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts the same as no active network, so both checks
        // report offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable(context, false);
    }

    public static boolean isNetworkAvailable(Context context, boolean tellUser) {
        NetworkInfo info = activeNetwork(context);
        // isAvailable can be true before a connection is up; isConnected below is the stricter
        // check.
        return checked(context, info != null && info.isAvailable(), tellUser);
    }

    public static boolean isConnected(Context context) {
        return isConnected(context, false);
    }

    public static boolean isConnected(Context context, boolean tellUser) {
        NetworkInfo info = activeNetwork(context);
        return checked(context, info != null && info.isConnected(), tellUser);
    }

    private static boolean checked(Context context, boolean online, boolean tellUser) {
        if (!online && tellUser) {
            Intent intent = new Intent(context, DialogRequireInternet.class);
            // Callers may pass the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return online;
    }
}
