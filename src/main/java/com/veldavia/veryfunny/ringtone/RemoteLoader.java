/*
 * Performs the app's HTTP GETs with OkHttp and returns either raw streams or response text.
 * openStream goes through downloadWithFallback and downloadStream to fetchStream, while loadData
 * and fetchData read a body as text, and getCachedData adds a small in-memory cache. On other
 * errors each path retries once against a URL rewritten by getFallbackUrl and then reports to
 * Crashlytics. Socket-level failures instead feed FailureTracker, which warns the user after ten
 * in a window. The first qualifying response's Date header also sets the device-to-server clock
 * offset.
 */
package com.veldavia.veryfunny.ringtone;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RemoteLoader {
    /**
     * Maps hash codes of normalized URLs to response bodies; SparseArray keeps its keys sorted, so
     * index order follows hash value, not insertion.
     */
    private static final SparseArray<String> responseCache = new SparseArray<>();

    /**
     * Returns null for empty or local-host URLs and when no network is available; otherwise
     * downloadWithFallback returns the stream or null, with one fallback attempt allowed.
     */
    public static InputStream openStream(String url) {
        if (TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1")) {
            return null;
        }
        if (!NetworkUtils.isNetworkAvailable(MainApplication.getInstance().getApplicationContext())) {
            return null;
        }
        return downloadWithFallback(url, true);
    }

    /**
     * A new client is built per call with the given timeout in milliseconds. The caller owns the
     * returned stream, which is gzip- or deflate-wrapped when the response says so.
     */
    private static InputStream fetchStream(String url, int timeout) throws IOException {
        long startTime = System.currentTimeMillis();
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("User-Agent", "TPcom/3.0 " + System.getProperty("http.agent"));
        // Because Accept-Encoding is set explicitly, OkHttp does not decompress the body itself,
        // which is why the Content-Encoding check below wraps the stream.
        requestBuilder.addHeader("Accept-Encoding", "zip, deflate, sdch");
        requestBuilder.url(url);
        Request request = requestBuilder.build();

        // Blocks the calling thread until the response headers arrive, so callers must not run on
        // the main thread.
        Response response = client.newCall(request).execute();
        InputStream inputStream = response.body().byteStream();

        updateServerTime(response, url);

        long elapsed = System.currentTimeMillis() - startTime;
        RingtoneUtils.logMessage("sendGetInputStream " + url + " " + elapsed + "ms");

        String encoding = response.header("Content-Encoding");
        if ("gzip".equalsIgnoreCase(encoding)) {
            return new GZIPInputStream(inputStream);
        }
        if ("deflate".equalsIgnoreCase(encoding)) {
            return new InflaterInputStream(inputStream);
        }

        return inputStream;
    }

    /**
     * retry true allows one call against the fallback URL. The recursive call passes false, so a
     * download is tried at most twice; a DNS failure on one mp3 host, for example, retries once on
     * the other storage host.
     */
    private static InputStream downloadStream(String url, boolean retry) {
        if (TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1")) {
            return null;
        }
        try {
            boolean sameApp = RingtoneUtils.isSameApp(MainApplication.getInstance());
            if (!sameApp) {
                return null;
            }
            return fetchStream(url, 60000);
        } catch (Exception e) {
            RingtoneUtils.logError(e, "error:");
            String msg = String.valueOf(e.getMessage());
            // A SocketException or "Network is unreachable" counts as a connectivity problem:
            // FailureTracker records it and there is no retry. Other errors try the fallback when
            // allowed, and a DNS "No address associated" error is also counted.
            if (!(e instanceof SocketException) && !msg.contains("Network is unreachable")) {
                if (retry) {
                    if (msg.contains("No address associated")) {
                        // No address associated with hostname
                        FailureTracker.getInstance().recordFailure();
                    }
                    url = getFallbackUrl(url);
                    if (!TextUtils.isEmpty(url)) {
                        return downloadStream(url, false);
                    }
                }
                // Reached when retry is off or no fallback exists; url may already hold the
                // rewritten value, or "" when no fallback was found.
                Crashlytics.logException(new CountryException("Download mp3 error: " + url + " | \n", e));
            } else {
                FailureTracker.getInstance().recordFailure();
            }

        }
        return null;
    }

    /**
     * Returns "" for empty or local URLs, no network, or a non-network error after any fallback,
     * and null when isSameApp is false or after a socket-level failure. givePriority only decides
     * whether the final error goes to Crashlytics.
     */
    public static String loadData(String url, boolean givePriority, boolean retry) {
        if (TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1")) {
            return "";
        }
        String str = "";
        if (!NetworkUtils.isNetworkAvailable(MainApplication.getInstance().getApplicationContext())) {
            return str;
        }

        try {
            boolean sameApp = RingtoneUtils.isSameApp(MainApplication.getInstance());
            if (!sameApp) {
                return null;
            }
            // Uses a 15 s connect timeout, shorter than the 60 s used for downloads.
            InputStream inputStream = fetchStream(url, 15000);
            return RingtoneUtils.readStream(inputStream);
        } catch (Exception e) {
            RingtoneUtils.logError(e, "Load data from API error:" + url);
            String msg = String.valueOf(e.getMessage());
            if (!(e instanceof SocketException) && !msg.contains("Network is unreachable")) {
                if (retry) {
                    if (msg.contains("No address associated")) {
                        // No address associated with hostname
                        FailureTracker.getInstance().recordFailure();
                    }
                    url = getFallbackUrl(url);
                    if (!TextUtils.isEmpty(url)) {
                        return loadData(url, givePriority, false);
                    }
                }
                if (givePriority) {
                    Crashlytics.logException(new CountryException("Load data from API error: " + url + " | \n", e));
                }
                return str;
            }
            FailureTracker.getInstance().recordFailure();

        }
        return null;
    }

    public static void clearCache() {
        RingtoneRepository.resetCaches();
        responseCache.clear();
        System.gc();
    }

    // Records the offset between the device clock and the server's Date header
    private static void updateServerTime(Response response, String requestUrl) {
        try {
            // Runs only while lastTimestamp is 0, since storing the offset, or 1 when within
            // tolerance, marks the check done; .mp3 and .jpg URLs are skipped.
            if (RingtoneUtils.lastTimestamp != 0) return;
            if (!requestUrl.contains(".mp3") && !requestUrl.contains(".jpg")) {
                Calendar calendar = Calendar.getInstance();
                Date dateHead = response.headers().getDate("Date");
                calendar.setTime(dateHead);
                long serverTime = calendar.getTimeInMillis();
                // ignore server dates before mid-2019
                if (serverTime > 1560333889000L) {
                    // The offset is in whole seconds, device minus server: a device 200 s ahead
                    // gives diff 200 and stores 200000 ms. A missing Date header makes setTime
                    // throw, which is caught and leaves 0, so a later response tries again.
                    long diff = (System.currentTimeMillis() - serverTime) / 1000;
                    if (diff > 150 || diff < -150) {
                        RingtoneUtils.lastTimestamp = 1000 * diff;
                    } else {
                        RingtoneUtils.lastTimestamp = 1;
                    }
                }
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }


    /**
     * Keeps the same guards as downloadStream and passes retryIfFailed through, so the fallback is
     * tried at most once.
     */
    private static InputStream downloadWithFallback(String url, boolean retryIfFailed) {
        if (TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1")) {
            return null;
        }
        try {

            boolean sameApp = RingtoneUtils.isSameApp(MainApplication.getInstance());
            if (!sameApp) {
                return null;
            }

            return downloadStream(url, retryIfFailed);

        } catch (Exception e) {
            RingtoneUtils.logError(e, "Download mp3 error: " + url);
            String msg = String.valueOf(e.getMessage());
            if (!(e instanceof SocketException) && !msg.contains("Network is unreachable")) {
                if (retryIfFailed) {
                    if (msg.contains("No address associated")) {
                        // No address associated with hostname
                        FailureTracker.getInstance().recordFailure();
                    }
                    url = getFallbackUrl(url);
                    if (!TextUtils.isEmpty(url)) {
                        return downloadWithFallback(url, false);
                    }
                }
                Crashlytics.logException(new CountryException("Download mp3 error: " + url + " | \n", e));
            } else {
                FailureTracker.getInstance().recordFailure();
            }

        }
        return null;
    }

    public static String fetchData(String url) {
        return loadData(url, true, true);
    }

    public static String getCachedData(String url) {
        String cacheKey = url;
        if (cacheKey.indexOf("mobileid=") > 0) {
            cacheKey = cacheKey.substring(0, cacheKey.indexOf("mobileid="));
        }
        cacheKey = cacheKey.replace(ApiConfig.getInstance().getDomain(), "");
        Integer key = cacheKey.hashCode();

        if (responseCache.indexOfKey(key) >= 0) {
            return responseCache.get(key);
        }

        // Above 20 entries, the ten at the lowest indexes, meaning the smallest hash keys, are
        // dropped; before KitKat, where removeAtRange is unavailable, the whole cache is cleared.
        if (responseCache.size() > 20) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                responseCache.removeAtRange(0, 10);
            else {
                responseCache.clear();
            }
        }
        // The empty placeholder is returned to any lookup of the same key during the fetch. An
        // empty or null result is removed afterwards, so the next call fetches again.
        responseCache.put(key, "");
        String data = fetchData(url);
        if (!TextUtils.isEmpty(data)) {
            responseCache.put(key, data);
        } else {
            responseCache.remove(key);
        }
        return data;
    }

    private static String getFallbackUrl(String url) {
        // Fallback for mp3 file
        if (url.contains("mp3")) {
            // When the URL already uses the current fallbackStorage, the prefix switches to the
            // other host (secondary if it equals primary, ignoring case, otherwise primary) so the
            // retry goes elsewhere.
            if (url.contains(ApiConfig.fallbackStorage)) {
                ApiConfig.fallbackStorage =
                        ApiConfig.fallbackStorage.equalsIgnoreCase(ApiConfig.primaryStorageHost) ?
                                ApiConfig.secondaryStorageHost : ApiConfig.primaryStorageHost;
            }
            return url.replace("/ringtonestorage/", "/ringstorage/")
                            .replaceFirst("(http.*)/ringstorage/", ApiConfig.fallbackStorage);
        }

        // Fallback for REST API requests
        if (url.contains("/rest/")) {
            return url.replaceFirst("(http.*)/rest/", ApiConfig.deviceModel) + "&error=true";
        }

        // Any other URL gets "", which ends the caller's retry.
        return "";
    }

    /**
     * Counts failures within a window that starts at creation, at a reset or at the tenth failure.
     * Ordinary failures do not move lastFailureTime, so the two-minute limit runs from the window
     * start.
     */
    static class FailureTracker {
        private static FailureTracker instance;

        public static FailureTracker getInstance() {
            if (instance == null) {
                instance = new FailureTracker();
            }
            return instance;
        }

        int failureCount = 0;
        long lastFailureTime = 0;

        private FailureTracker() {
            lastFailureTime = System.currentTimeMillis();
            failureCount = 0;
        }

        public void recordFailure() {
            long now = System.currentTimeMillis();
            int two_minutes = 2 * 60 * 1000;
            if (now - lastFailureTime > two_minutes) {
                lastFailureTime = now;
                failureCount = 0;
            }
            failureCount++;
            // Toast a network warning to the user after 10 failures
            if (failureCount == 10) {
                lastFailureTime = now;
                failureCount = 0;
                NetworkCheckToast toast = new NetworkCheckToast(this);
                // Failures are recorded on network threads, so the toast is posted to the main
                // looper, where UI work must run.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(toast);
            }
        }
    }
}
