package com.veldavia.veryfunny.ringtone;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.veldavia.veryfunny.ringtone.model.OriginStorage;

/**
 * Fetches origin storage settings on its own HandlerThread and applies them to ApiConfig. Setting
 * stopped to true ends polling and allows the thread to be released.
 */
public class OriginStorageManager {
    public static boolean enabled = true;
    private int fetchCount = 0;
    private boolean idle = true;
    boolean stopped = true;
    boolean fetching = false;
    HandlerThread thread;
    private Handler handler;
    private static OriginStorageManager instance;

    private OriginStorageManager() {
        this.fetchCount = 0;
        this.thread = new HandlerThread("GetOriginStorageManager", Process.THREAD_PRIORITY_BACKGROUND);
        this.thread.start();
    }

    public static OriginStorageManager getInstance() {
        if (instance == null) {
            synchronized (OriginStorageManager.class) {
                instance = new OriginStorageManager();
            }
        }
        return instance;
    }

    private Handler getHandler() {
        if (this.handler == null) {
            this.handler = new Handler(this.thread.getLooper());
        }
        return this.handler;
    }

    /**
     * The storageInterval preference is in seconds, default 60, e.g. 60 gives 60000 ms. Until the
     * first fetch finishes, an immediate fetch is also queued.
     */
    final void scheduleFetch() {
        long interval = AppPreferences.getInstance().getInt("storageInterval", 60) * 1000L;
        getHandler().postDelayed(new StoragePollTask(this), interval);
        if (fetchCount == 0) {
            getHandler().post(new StorageFetchTask(this));
        }
    }

    /**
     * Quits the thread and drops the singleton only when stopped is set and no fetch is running.
     * getInstance then builds a new manager and thread.
     */
    private void releaseIfIdle() {
        if (stopped && !fetching) {
            if (thread != null) {
                thread.quit();
                handler = null;
                thread = null;
            }
            instance = null;
        }
    }

    /**
     * Setting stopped first lets releaseIfIdle proceed and makes any queued poll return early.
     */
    public void shutdown() {
        this.stopped = true;
        this.markIdle();
        this.releaseIfIdle();
    }

    public void markIdle() {
        this.idle = true;
    }

    /**
     * Skipped while idle or disabled. Always ends by clearing fetching, marking the first fetch
     * done, and releasing if stopped. Each non-empty origin field overrides config.
     */
    public void fetchStorage() {
        try {
            if (!idle && enabled) {
                fetching = true;
                OriginStorage origin = RingtoneRepository.getOriginStorage();
                if (origin != null) {
                    ApiConfig config = ApiConfig.getInstance();
                    if (!TextUtils.isEmpty(origin.getFolderSupport())) {
                        config.setDomainFilter(origin.getFolderSupport());
                    }
                    if (!TextUtils.isEmpty(origin.getStorageNCVN())) {
                        config.setNhacchuongStorage(origin.getStorageNCVN());
                    }
                    if (!TextUtils.isEmpty(origin.getStorageOrigin())) {
                        config.setOriginStorage(origin.getStorageOrigin());
                    }
                    // Only when the current value contains "ot": an origin lang longer than 3
                    // characters without "ot" replaces it, and setting_country keeps it from index
                    // 3, e.g. "xx_YY" gives "YY".
                    if (config.getLangCountry().toLowerCase().contains("ot")) {
                        String lower = origin.getLang().toLowerCase();
                        if (!lower.contains("ot") && origin.getLang().length() > 3) {
                            lower = origin.getLang();
                            config.setLangCountry(lower);
                            AppPreferences.getInstance().put("setting_country", lower.substring(3));
                        }
                    }
                }
            }
        } catch (Exception exception) {
            RingtoneUtils.logError(exception, "RequestOriginStorage failed");
        }
        this.fetching = false;
        this.fetchCount = 1;
        this.releaseIfIdle();
    }

    /**
     * Clearing all three flags lets fetchStorage and polling run again.
     */
    public void resetFlags() {
        this.idle = false;
        this.stopped = false;
        this.fetching = false;
    }

    public void restart() {
        // Reset to 0 so scheduleFetch also queues an immediate fetch.
        this.fetchCount = 0;
        this.resetFlags();
        this.scheduleFetch();
    }
}
