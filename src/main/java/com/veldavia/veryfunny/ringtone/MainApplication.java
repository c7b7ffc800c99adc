/*
 * Loads the app's startup configuration and default ringtone list. onCreate sets the singleton and
 * device id, sets up preferences, analytics and Firebase, then starts ConfigLoadTask on the thread
 * pool. In the background, loadSettings chains loadCommonInfo, which picks a config source and
 * parses it through applySettings into preferences, with applyCommonInfo, which resolves the
 * country, sets flags and ApiConfig, and may refresh the cached default ringtones. When the task
 * ends, onPostExecute either starts a ten-minute FullDataTimer or calls notifyDataReady. State is
 * shared through the AppPreferences singleton, static fields of RingtoneUtils and ApiConfig,
 * ConfigLoadTask.checkedOnce and the dataLoaded flag.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.model.Collection;
import com.veldavia.veryfunny.ringtone.model.CommonInfo;
import com.veldavia.veryfunny.ringtone.model.DefaultRingtone;
import com.veldavia.veryfunny.ringtone.model.JsonSetting;
import com.veldavia.veryfunny.ringtone.model.Ringtone;
import com.veldavia.veryfunny.ringtone.model.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainApplication extends MultiDexApplication {
    /**
     * Assigned in onCreate. Static helpers such as loadCommonInfo reach the application context
     * through it, so getInstance returns null if called before that.
     */
    private static MainApplication instance;
    private ConfigLoadTask initTask;
    public static String versionName = "_3.0.7";
    /**
     * Replaced in onCreate by the Android id plus "_sdk" and the SDK level, for example
     * "abc_sdk33", and onCreate passes that value to ConfigLoadTask.
     */
    public static String deviceId = "08A3885D9463AE365B56C859AF40041A";

    /**
     * Entries are language_country pairs. detectCountryCode takes the first entry that starts with
     * the device language and returns the part after the underscore.
     */
    private static final List<String> localeCodes = Arrays.asList(
            "ar_SA,az_AZ,bg_BG,cs_CZ,da_DK,de_DE,el_GR,es_ES,fa_IR,fi_FI,fr_FR,hr_HR,hu_HU,in_ID,it_IT,iw_IL,ja_JP,ko_KR,lt_LT,lv_LV,mr_IN,ms_MY,nl_NL,pl_PL,pt_BR,ro_RO,ru_RU,sk_SK,sr_RS,sv_SE,th_TH,tr_TR,uk_UA,vi_VN,zh_TW,cn_TW,hk_TW"
                    .split(","));
    private static boolean debugMode = false;
    /**
     * Written only through setDataLoaded. It decides whether applyCommonInfo waits and refreshes,
     * whether ConfigLoadTask loads repository data, and whether notifyDataReady broadcasts.
     */
    private boolean dataLoaded = false;

    private static synchronized CommonInfo loadCommonInfo(InputStream in) {
        FileOutputStream fos = null;
        try {
            if (debugMode) {
                File file = new File("fileName");
                fos = new FileOutputStream(file);
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e, "checkBuild Error: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    RingtoneUtils.logError(e, "checkBuild Close Error: " + e.getMessage());
                }
            }
        }
        if (debugMode) {
            OutputStreamWriter outWriter = new OutputStreamWriter(System.out);
            try {
                outWriter.close();
            } catch (IOException e) {
            }
        }
        // When a stream is given, its first line is read and discarded, and the stream is always
        // closed. loadSettings passes null, so this is skipped on that path.
        if (in != null) {
            BufferedReader inReader = new BufferedReader(new InputStreamReader(in));
            try {
                inReader.readLine();
            } catch (IOException e) {
                RingtoneUtils.logError(e, "Exception");
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    RingtoneUtils.logError(e, "Exception");
                }
            }
        }
        // Sources are tried in order. First the backup host; a reply that is empty or contains
        // "firebase" counts as failed. Next the fallback URL, then the Firebase remote value under
        // the versioned "configs" key. A value holding &quot; is unescaped, but only while full
        // data is off; with full data on, that value is dropped. Any exception, or no usable
        // source, logs RequestAllConfigFailed and returns a CommonInfo built from preferences.
        synchronized (MainApplication.class) {
            final AppPreferences SP = AppPreferences.getInstance();
            try {
                String configJson = fetchRemoteText(ApiConfig.backupHost);
                if (configJson.isEmpty() || configJson.contains("firebase")) {
                    AnalyticsTracker.getInstance().logEvent("RequestFirebaseConfigFailed", 1);

                    configJson = fetchRemoteText(ApiConfig.fallbackUrl);
                    if (!configJson.isEmpty()) {
                        return MainApplication.parseCommonInfo(configJson);
                    }

                    Context context = getInstance().getApplicationContext();
                    String configValue = FirebaseRemoteConfig.getInstance()
                            .getString(RingtoneUtils.getVersionedKey(context, "configs"));
                    if (configValue.contains("&quot;")) {
                        if (!SP.isFullData()) {
                            return MainApplication.parseCommonInfo(configValue.replace("&quot;", "\""));
                        }
                    } else if (!configValue.isEmpty()) {
                        return MainApplication.parseCommonInfo(configValue);
                    }
                } else {
                    return MainApplication.parseCommonInfo(configJson);
                }
            } catch (Exception e) {
                RingtoneUtils.logError(e, "MainApplication");
            }
            AnalyticsTracker.getInstance().logEvent("RequestAllConfigFailed", 1);
            return CommonInfo.newCommonInfo(SP);
        }

    }

    /**
     * Delegates with a null stream, so applySettings only parses the JSON.
     */
    public static CommonInfo parseCommonInfo(String json) {
        return applySettings(json, null);
    }


    private static synchronized CommonInfo applySettings(String json, InputStream in) {
        FileOutputStream fos = null;
        CommonInfo commonInfo;
        try {
            if (debugMode) {
                File file = new File("fileName");
                fos = new FileOutputStream(file);
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e, "checkBuild Error: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    RingtoneUtils.logError(e, "checkBuild Close Error: " + e.getMessage());
                }
            }
        }
        if (debugMode) {
            OutputStreamWriter outWriter = new OutputStreamWriter(System.out);
            try {
                outWriter.close();
            } catch (IOException e) {
            }
        }
        if (in != null) {
            final BufferedReader inReader = new BufferedReader(new InputStreamReader(in));
            try {
                inReader.readLine();
            } catch (IOException e) {
                RingtoneUtils.logError(e, "Exception");
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    RingtoneUtils.logError(e, "Exception");
                }
            }
        }
        // Parses the JSON as a JsonSetting and copies its CommonInfo server, ad and feature values
        // into preferences. The three ApiConfig and endpoint overrides apply only when the value
        // is non-empty, so blank values keep whatever was set before. A parse failure, including a
        // null result from empty JSON, returns defaults from preferences. Any puts made before the
        // failure stay written.
        synchronized (MainApplication.class) {

            Gson gson;
            try {
                gson = new Gson();
                Type type = JsonSetting.getType();
                JsonSetting jsetting = gson.fromJson(json, type);

                commonInfo = jsetting.getCommonInfo();
                AppPreferences SP = AppPreferences.getInstance();
                SP.put("setting_domain", commonInfo.getServer());
                SP.put("setting_domain_clt", commonInfo.getServerClt());
                SP.put("setting_domain_ntf", commonInfo.getServerNtf());
                SP.put("setting_domain_ntf_v2", commonInfo.getServerNtfV2());
                SP.put("setting_storage", commonInfo.getStorage());
                SP.put("await_send", commonInfo.getAwaitSend());
                SP.put("max_listen", commonInfo.getMaxListen());
                SP.put("ad_count", commonInfo.getAdCount());
                SP.put("STYLE_ADS_KEY", commonInfo.getTypeAds());
                SP.put("supportNative", commonInfo.isSupportNative());
                SP.put("supportInter", commonInfo.isSupportInter());
                SP.put("waitingShowNextInter", commonInfo.getWaitingShowInter());
                SP.put("supportIronsrc", commonInfo.isSupportIronsrc());
                SP.put("play_handler", commonInfo.isPlayHandler());
                SP.put("log_play", commonInfo.isLogPlay());
                SP.put("supportOpenWeb", commonInfo.getSupportOpenWeb());
                SP.put("coordinator", commonInfo.isCoordinator());
                SP.put("scenario_notify", commonInfo.getScenarioNotify());
                // Run after STYLE_ADS_KEY and the other ad flags are written, so the style cache
                // is dropped after they change.
                SP.clearStyleCache();
                if (!TextUtils.isEmpty(commonInfo.getOriginStoragePattern())) {
                    ApiConfig.clientInfoFormat = commonInfo.getOriginStoragePattern();
                }
                if (!TextUtils.isEmpty(commonInfo.getUrlStorageFailed())) {
                    ApiConfig.fallbackStorage = commonInfo.getUrlStorageFailed();
                }
                if (!TextUtils.isEmpty(commonInfo.getEndpointMnt())) {
                    AppPreferences.getInstance().put("endpoint_key", commonInfo.getEndpointMnt());
                    MonitoringTracker.getInstance().logMessage(commonInfo.getEndpointMnt());
                }
            } catch (Exception e) {
                RingtoneUtils.logError(e, "MainApplication");
                return CommonInfo.newCommonInfo(AppPreferences.getInstance());
            }
        }
        return commonInfo;


    }

    /**
     * Example: device language "de" matches "de_DE", so "DE" is stored in preferences and
     * returned. A language that starts no entry returns "OT", and nothing is stored.
     */
    public static String detectCountryCode() {
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        for (String locale : localeCodes) {
            if (locale.startsWith(lang)) {
                String country = locale.replace(lang + "_", "");
                AppPreferences.getInstance().setCountry(country);
                return country;
            }
        }
        return "OT";
    }
    /**
     * Overload that always falls back to the locale-derived country when the lookup reply is
     * unusable.
     */
    private static String resolveCountry(String countryCodeURL, String country) {
        return resolveCountry(countryCodeURL, country, true);
    }
    /**
     * Only "OT" with a non-empty lookup URL triggers a request. A two-letter reply is upper-cased,
     * stored and returned. Any other reply is replaced by detectCountryCode() when fallBackToLocale
     * is set; otherwise the trimmed, upper-cased reply itself is returned.
     */
    private static String resolveCountry(String countryCodeURL, String country,
                                         boolean fallBackToLocale) {
        if ("OT".equalsIgnoreCase(country) && !countryCodeURL.isEmpty()) {
            try {
                String countryLookupUrl = countryCodeURL.concat("?lang=")
                        .concat(Locale.getDefault().getLanguage());
                String response = RemoteLoader.fetchData(countryLookupUrl);
                if (response != null) {
                    // Example: a reply of " us\n" becomes "US", which is stored under
                    // setting_country.
                    country = response.trim().toUpperCase();
                    if (country.length() == 2) {
                        AppPreferences.getInstance().put("setting_country", country);
                        return country;
                    }
                }
                if (fallBackToLocale) {
                    country = detectCountryCode();
                }
            } catch (Exception e) {
                RingtoneUtils.logError(e, "getCountryCode()");
            }
        }
        return country;
    }

    /**
     * Runs on ConfigLoadTask's background thread and may block on the network and a one-second
     * sleep. Returns true only when a fresh default ringtone list was stored in preferences; every
     * other path returns false.
     */
    public static boolean applyCommonInfo(MainApplication application, CommonInfo commonInfo) {
        AppPreferences prefs = AppPreferences.getInstance();
        String country = resolveCountry(commonInfo.getCountryCodeURL(), prefs.getCountry());
        String delayCountries = commonInfo.getDelayCountries();
        // This is a case-insensitive substring test. For example, delay list "us,gb" with country
        // "US" sets checkedOnce. That blocks the getfulldata write below and makes onPostExecute
        // skip the timer.
        if (!delayCountries.isEmpty() && delayCountries.toLowerCase().contains(country.toLowerCase())) {
            ConfigLoadTask.checkedOnce = true;
        }
        // The full-data flag is turned on here only when the country is not delayed, the flag is
        // not already set and the server reports active.
        if (!ConfigLoadTask.isCheckedOnce() && !prefs.isFullData() && commonInfo.isActiveServer()) {
            prefs.put("getfulldata", true);
        }
        // Also a substring test. It overrides the STYLE_ADS_KEY value that applySettings wrote
        // earlier.
        if (commonInfo.getIfbCountries().toLowerCase().contains(country.toLowerCase())) {
            prefs.put("STYLE_ADS_KEY", "only_admob");
        }
        prefs.clearStyleCache();
        // The server is replaced by the domain from preferences before the object is published as
        // RingtoneUtils.commonInfo.
        commonInfo.setServer(prefs.getDomain());
        RingtoneUtils.commonInfo = commonInfo;
        try {
            if (!TextUtils.isEmpty(commonInfo.getLatestVersion())) {
                // Expected form "<count>_<flag>", e.g. "5_required" gives latestVersionCode 5 and
                // updateRequired true; "5" alone gives updateRequired false. Any parse failure is
                // only logged.
                String[] versionParts = commonInfo.getLatestVersion().split("_");
                if (versionParts.length > 0) {
                    RingtoneUtils.latestVersionCode = Integer.parseInt(versionParts[0]);
                    RingtoneUtils.updateRequired = versionParts.length > 1 && versionParts[1].contains("required");
                }
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
        // ApiConfig is rebuilt with the device language and the resolved country, so it must
        // follow resolveCountry.
        ApiConfig.create(commonInfo, Locale.getDefault().getLanguage(), country);
        // This default timestamp applies when nothing is stored yet, so any remote lastUpdate
        // above it triggers a download.
        Long localLastUpdate = prefs.getLong("setting_last_update", 1457836462781L);
        String pageId = prefs.getString("defaultPageId", "0");
        Set<String> cachedRingtones = prefs.getStringSet("DEFAULT_ONLINE_CACHE_DATA");
        boolean cacheEmpty = cachedRingtones == null || cachedRingtones.isEmpty();
        // With a cache present but data not yet loaded, the thread waits one second. The check
        // below reads dataLoaded again, so a setDataLoaded(true) during the wait lets the refresh
        // go ahead.
        if (!cacheEmpty && !application.dataLoaded) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cacheEmpty || application.dataLoaded) {
            Long remoteLastUpdate = commonInfo.getLastUpdate();
            // A remote lastUpdate of 0 always forces a refresh. Example: local 1457836462781 and
            // remote 1500000000000 also refresh, while equal values skip it.
            if (remoteLastUpdate > localLastUpdate || commonInfo.getLastUpdate() == 0) {
                try {
                    String jsonResponse = "";
                    if (!RingtoneUtils.isBlank(commonInfo.getUrlDefaultInfo())) {
                        // Example: with country "US" and page "0", the request goes to
                        // urlDefaultInfo + "?country=US&page=0&config=true".
                        String remoteUrl = commonInfo.getUrlDefaultInfo().concat("?country=")
                                .concat(country).concat("&page=").concat(pageId).concat("&config=true");
                        jsonResponse = RemoteLoader.getCachedData(remoteUrl);
                    }
                    // The fallbacks below run only when there is no cached list. An existing cache
                    // is kept rather than replaced by CDN or remote-config data.
                    if (RingtoneUtils.isBlank(jsonResponse) && cacheEmpty) {
                        if (commonInfo.isSupportS3Default()) {
                            jsonResponse = RemoteLoader.getCachedData(ApiConfig.cdnHost);
                        } else {
                            // The remote-config value is read only when the last fetch status equals -1 (success).
                            // Otherwise, or when that value is blank, the CDN host is fetched.
                            if (FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
                                Context context = application.getApplicationContext();
                                jsonResponse = FirebaseRemoteConfig.getInstance()
                                        .getString(RingtoneUtils.getVersionedKey(context, "default_data"));
                            }
                            if (RingtoneUtils.isBlank(jsonResponse)) {
                                AnalyticsTracker.getInstance().logEvent("FirebaseRemoteFailed", 1);
                                jsonResponse = RemoteLoader.getCachedData(ApiConfig.cdnHost);
                            }
                        }
                    }
                    if (!RingtoneUtils.isBlank(jsonResponse)) {
                        Gson gson = new Gson();
                        Type settingsType = JsonSetting.getType();
                        JsonSetting settings = gson.fromJson(jsonResponse, settingsType);

                        Settings defaultSetting = new Settings(country);
                        Settings resultSetting = null;

                        // The last entry matching the country becomes the result, and an "ot"
                        // entry becomes the default. pageId follows list order, not the choice.
                        // For example, [US page 3, OT page 1] with country US selects US but
                        // leaves pageId "1".
                        for (Settings setting : settings.getServerInfo()) {
                            if (setting.getCountry().equalsIgnoreCase(country)) {
                                pageId = setting.getPageId();
                                resultSetting = setting;
                            }
                            if (setting.getCountry().equalsIgnoreCase("ot")) {
                                pageId = setting.getPageId();
                                defaultSetting = setting;
                            }
                        }

                        Settings selectedSetting = null == resultSetting ? defaultSetting : resultSetting;
                        List<DefaultRingtone> ringtones = selectedSetting.getRingtones();
                        // An empty list for the chosen country falls back to the default entry's
                        // ringtones.
                        if (ringtones.isEmpty()) {
                            ringtones = defaultSetting.getRingtones();
                        }


                        Set<String> ringSet = new HashSet<>();
                        // Indexes start at 1000 and rise by one in list order, so the first tone
                        // gets 1000. Each string is taken after its index is set, and identical
                        // strings collapse in the set.
                        Integer index = 1000;

                        for (DefaultRingtone tone : ringtones) {
                            Ringtone r = Ringtone.newRingtone(tone.getId(), tone.getName(),
                                    tone.getPath());
                            r.setIndex(index);
                            ringSet.add(r.toString());
                            index++;
                        }

                        // Storing the remote lastUpdate means the next launch skips the download
                        // unless the server's value is newer or 0.
                        prefs.putStringSet("DEFAULT_ONLINE_CACHE_DATA", ringSet);
                        prefs.put("defaultPageId", pageId);
                        prefs.put("setting_last_update", commonInfo.getLastUpdate());

                        return true;
                    }
                } catch (Exception e) {
                    RingtoneUtils.logError(e, "MainApplication", "Get info error ");
                }
            }
        }
        return false;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * A null reply, a blank reply or an exception all give "", so callers only need to test
     * isEmpty.
     */
    private static String fetchRemoteText(String url) {
        try {
            String response = RemoteLoader.getCachedData(url);
            if (response != null && !response.trim().isEmpty()) {
                return response;
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e, "MainApplication");
        }
        return "";
    }

    /**
     * Blocking chain of config fetch and apply. It must run off the main thread, as ConfigLoadTask
     * does.
     */
    public static boolean loadSettings(MainApplication mContext) {
        CommonInfo commonInfo = loadCommonInfo(null);
        return applyCommonInfo(mContext, commonInfo);
    }

    /**
     * The list's toString is stored as the cache. An empty list or an exception leaves the
     * previous cache untouched.
     */
    public static void saveCollectionCache() {
        try {
            List<Collection> collections = RingtoneRepository.getAllCollections();
            if (!collections.isEmpty()) {
                String json = collections.toString();
                AppPreferences.getInstance().put("collection_cache_data", json);
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }

    public void setDataLoaded(boolean loaded) {
        this.dataLoaded = loaded;
    }

    public void broadcastCloseDetail() {
        final Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", MainApplication.class.getSimpleName());
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * The in-memory default list is cleared even when data is not loaded. The list-refresh
     * broadcast and AppInitThread start only when dataLoaded is true.
     */
    public void notifyDataReady() {
        RingtoneUtils.defaultOnlineRingtones = null;
        if (dataLoaded) {
            Intent intent = new Intent("UpdateListView");
            intent.putExtra("TabName", RingtoneUtils.ListKind.LISTRINGTONE.name());
            getApplicationContext().sendBroadcast(intent);

            new AppInitThread(this).start();
        }
    }

    /**
     * Holds the application through a weak reference. Both steps return early if it has been
     * cleared.
     */
    static class ConfigLoadTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Assigned only in applyCommonInfo, and only to true. Once set, it stays set for the life
         * of the process.
         */
        private static boolean checkedOnce;
        private WeakReference<MainApplication> appRef;

        public ConfigLoadTask(MainApplication application) {
            appRef = new WeakReference<MainApplication>(application);
        }

        static boolean isCheckedOnce() {
            return checkedOnce;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            MainApplication mContext = appRef.get();
            if (mContext == null)
                return false;
            boolean defaultDataStored = MainApplication.loadSettings(mContext);

            // Extra loading happens only after data is marked loaded. Featured and top lists are
            // fetched only when no fresh default list was stored.
            if (mContext.dataLoaded) {
                if (!defaultDataStored) {
                    RingtoneRepository.getFeaturedRingtones();
                    RingtoneRepository.getTopRingtones();
                }
                RingtoneRepository.startCollectionLoader();
                RingtoneRepository.getMoreApps();
                MainApplication.saveCollectionCache();
                OriginStorageManager.getInstance().restart();

                RingtoneUtils.startBackgroundLoad();
            }
            return defaultDataStored;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MainApplication mContext = appRef.get();
            if (null == mContext) return;

            try {
                AppPreferences prefs = AppPreferences.getInstance();
                prefs.clearStyleCache();

                if (!checkedOnce && !prefs.isFullData()) {
                    // Runs on the main thread. The timer spans 600000 ms (ten minutes) with 300000
                    // ms ticks, so notifyDataReady is deferred until it ends. If checkedOnce or
                    // full data is already set, notifyDataReady runs at once, but only when this
                    // run stored a new list.
                    new FullDataTimer(this, 600000L, 300000L, prefs, mContext).start();
                } else {
                    if (result) mContext.notifyDataReady();
                }
            } catch (Exception e) {
                RingtoneUtils.logError(e, "error on Mainapplication");
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because the static loaders reach the context through getInstance.
        instance = this;
        final String androidId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        deviceId = androidId + "_sdk" + Build.VERSION.SDK_INT;
        // Preferences must exist before the task starts, since every loading step calls
        // AppPreferences.getInstance.
        AppPreferences.create(getApplicationContext());
        AnalyticsTracker.create(getApplicationContext());
        InterstitialManager.create(getApplicationContext());

        RingtoneUtils.configureEndpoints(null);
        // Firebase is initialised before the task starts because loadCommonInfo and
        // applyCommonInfo read FirebaseRemoteConfig.
        FirebaseApp.initializeApp(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            long fto = AppPreferences.getInstance().getLong("FirstOpenTime", 0L);
            // The notification channel is created only on Android O and later, and only while
            // FirstOpenTime is unset or not positive.
            if (fto <= 0) {
                RingtoneUtils.createNotificationChannel(getApplicationContext());
            }
        }
        initTask = new ConfigLoadTask(this);
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceId);
        // Called after the task is queued, so it runs on the main thread while config loading
        // proceeds in the background.
        DefaultDataManager.ensureDataUnzipped(getApplicationContext());
    }
}
