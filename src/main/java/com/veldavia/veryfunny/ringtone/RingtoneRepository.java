/*
 * Static data layer: methods build requests through ApiConfig, fetch JSON through RemoteLoader,
 * and parse it with Gson or org.json into model lists. Keywords, top, featured, collections and
 * more-apps results are memoized in static fields, behind methods synchronized on the class;
 * resetCaches empties three of them. Failures are logged and become empty lists, empty strings or
 * null. Several getters fall back to DefaultDataManager data when the result is empty and the
 * full-data preference is set.
 */
package com.veldavia.veryfunny.ringtone;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.veldavia.veryfunny.ringtone.model.Collection;
import com.veldavia.veryfunny.ringtone.model.ModelMoreApp;
import com.veldavia.veryfunny.ringtone.model.Notify;
import com.veldavia.veryfunny.ringtone.model.ObjectJson;
import com.veldavia.veryfunny.ringtone.model.OriginStorage;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import moreapps.data.local.cache.MoreAppsCache;

public class RingtoneRepository {
    private static final String TAG = "com.veldavia.veryfunny.ringtone.q";
    /**
     * Filled by getKeywords; an empty list counts as not loaded, so the next call fetches again.
     */
    private static List<String> keywordCache = new ArrayList();
    /**
     * Null until getTopRingtones first loads it; resetCaches sets an empty list, which
     * isNullOrEmpty also treats as not loaded.
     */
    private static List<Ringtone> topRingtones = null;
    private static List<Ringtone> featuredRingtones = null;
    /**
     * Written only by fetchCollections on its cached path; resetCaches leaves it alone.
     */
    private static List<Collection> collectionCache = new ArrayList();
    /**
     * Filled by getMoreApps; resetCaches leaves it alone.
     */
    private static List<ModelMoreApp> moreAppsCache = new ArrayList();


    /**
     * Mutable; it caps the top and featured lists and sets the page size of category requests.
     */
    public static int pageSize = 50;


    /**
     * The flag picks RemoteLoader's cached read or a fresh fetch of the item's label; any
     * exception gives an empty string, which callers treat like an empty response.
     */
    public static String fetchSource(LabeledItem item, boolean cached) {
        try {
            if (cached) {
                return RemoteLoader.getCachedData(item.getLabel());
            }
            return RemoteLoader.fetchData(item.getLabel());
        } catch (Exception e) {
            RingtoneUtils.logError(e, TAG, "getSource Exception");
            return "";
        }
    }

    /**
     * Only page 1 falls back to default data, and only when the result is empty and the full-data
     * preference is set; an empty later page is returned as is.
     */
    public static synchronized List<Ringtone> getTopDownRingtones(int page) {
        List<Ringtone> ringtones = getRingtonesByCategory("downworldwide",page);
         if (page==1&&(ringtones == null || ringtones.size() == 0 )&& AppPreferences.getInstance().isFullData()) {
            return DefaultDataManager.getTopDownRingtones(MainApplication.getInstance().getApplicationContext());
        }
        return ringtones;
    }

    /**
     * Parses the JSON envelope into Ringtone items and adds what each item's isOnline(true)
     * returns; an exception is logged and keeps the items added before it, so the result is never
     * null.
     */
    private static List<Ringtone> loadRingtones(LabeledItem source) {
        List<Ringtone> ringtones = new ArrayList();
        try {
            String sourceJson = fetchSourceJson(source);
            if (!(sourceJson == null || sourceJson.isEmpty())) {
                ObjectJson objectInfo = new Gson().fromJson(sourceJson, ObjectJson.getType(Ringtone.class));
                for (Ringtone item : (List<Ringtone>) objectInfo.getData()) {
                    ringtones.add(item.isOnline(true));
                }
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e, TAG, "Exception");
        }
        return ringtones;
    }
    /**
     * Builds an enabled report request that carries the system name as its reason.
     */
    public static List<Notify> getNotifies(String system_name, Set<String> ids) {
        ApiConfig.ReportRequestBuilder request = ApiConfig.getInstance().newEnabledReportRequest();
        request.setReason(system_name);
        return fetchNotifies(request, ids);
    }
    /**
     * Same flow with a disabled report request, reason "none" and no ids, so nothing is filtered.
     */
    public static List<Notify> getDefaultNotifies() {
        ApiConfig.ReportRequestBuilder reportInfo = ApiConfig.getInstance().newDisabledReportRequest();
        reportInfo.setReason("none");
        return fetchNotifies(reportInfo, new HashSet());
    }
    /**
     * The report fields carry other data: title holds the first open time, sender the last open
     * time, both read with the current time as default, and page the comma-joined ids. Returned
     * notifies whose id is in ids are dropped, so with ids a and b and a response of a and c, only
     * c is kept.
     */
    public static List<Notify> fetchNotifies(ApiConfig.ReportRequestBuilder request, Set<String> ids) {
        List<Notify> notifies = new ArrayList();
        try {
            String FirstTime = String.valueOf(AppPreferences.getInstance().getLong("FirstOpenTime",System.currentTimeMillis()));
            String LastTime = String.valueOf(AppPreferences.getInstance().getLong("LastOpenTime",System.currentTimeMillis()));
            request.setTitle(FirstTime);
            request.setSender(LastTime);
            request.setPage(TextUtils.join(",", ids));
            String json = fetchSourceJson(request.getReport());
            if (json != null && json.length() > 0) {
                List<Notify> data = ((ObjectJson) new Gson().fromJson(json, ObjectJson.getType(Notify.class))).getData();
                if (!ids.isEmpty()) {
                    for (Notify notify : data) {
                        if (!ids.contains(notify.getId())) {
                            notifies.add(notify);
                        }
                    }
                } else {
                    notifies.addAll(data);
                }
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e, "getNotifies", "Exception");
        }
        return notifies;
    }
    /**
     * Needs a "{" in the text and a "data" array; url, images and id are required, while name
     * defaults to "Test". A failing item stops parsing but keeps the items before it.
     */
    public static List<ModelMoreApp> parseMoreApps(String json) {
        List<ModelMoreApp> list = new ArrayList();
        if (json != null && !json.isEmpty() && json.contains("{")) {
            try {
                JSONArray objectInfo = new JSONObject(json).getJSONArray("data");
                for (int i = 0; i < objectInfo.length(); i++) {
                    ModelMoreApp modelMoreApp = new ModelMoreApp();
                    JSONObject item = objectInfo.getJSONObject(i);
                    modelMoreApp.setmLink(item.getString("url"));
                    modelMoreApp.setmLinkImage(item.getString("images"));
                    modelMoreApp.setmTilte(item.optString("name", "Test"));
                    modelMoreApp.setId(item.getString("id"));
                    list.add(modelMoreApp);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error: ", e);
            }
        }
        return list;
    }
    /**
     * Encodes the term, requests the given page and returns the parsed suggestions, or an empty
     * list on any failure.
     */
    public static List<Ringtone> getSuggestions(String term, int page) {
        List<Ringtone> ringtones = new ArrayList();
        try {
            ApiConfig.SuggestRequest request = ApiConfig.getInstance().newSuggestFactory().newSuggestRequest(encodeQuery(term));
            request.setPage(page);
            String sourceJson = fetchSourceJson(request);
            if (sourceJson != null && sourceJson.length() > 0) {
                ringtones.addAll(((ObjectJson) new Gson().fromJson(sourceJson, ObjectJson.getType(Ringtone.class))).getData());
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e, "getSuggestion", "Exception");
        }
        return ringtones;
    }

    /**
     * A size of zero or less becomes 20; getRingtonesByCategory passes pageSize, which is 50
     * unless changed.
     */
    private static List<Ringtone> loadRingtonesPage(String keyword, int page, int size) {
        if (size <= 0) {
            size = 20;
        }
        ApiConfig.RingtoneListRequest request = ApiConfig.getInstance().newRingtoneListFactory().newListRequest(encodeQuery(keyword));
        request.setPage(page);
        request.setPageSize(size);
        return loadRingtones(request);
    }
    /**
     * A non-blank term wins and searches by tag; otherwise the id is used, and with both blank an
     * empty list comes back without a request.
     */
    public static List<Ringtone> getRingtonesByQuery(String term, String keywords_id) {

        if (RingtoneUtils.isBlank(term) && RingtoneUtils.isBlank(keywords_id)) {
            return new ArrayList();
        }

        List<Ringtone> ringtones;
        if (!RingtoneUtils.isBlank(term)) {

            ApiConfig.ContentRequest request = ApiConfig.getInstance().newContentRequest();
            request.setTag(term);
            ringtones = loadRingtones(request);

        } else {
            // Reserved id prefixes map to the built-in lists
            if (keywords_id.startsWith("5000")) {
                // Lists returned for these prefixes skip the popularity sort at the end.
                return getFeaturedRingtones();
            }
            if (keywords_id.startsWith("6000")) {
                return getTopRingtones();
            }
            if (keywords_id.startsWith("7000")) {
                return getTopDownRingtones(1);
            }
            if (keywords_id.startsWith("8000")) {
                return getTopNewRingtones(1);
            }

            ApiConfig.ContentRequest request = ApiConfig.getInstance().newContentRequest();
            request.setId(keywords_id);
            ringtones = loadRingtones(request);
        }
        // Sorts by count, highest first, so counts 10 and 25 come out as 25 then 10.
        Collections.sort(ringtones, new PopularityComparator(false));
        return ringtones;
    }

    /**
     * With shuffle false nothing is fetched, and a copy of whatever is cached comes back, possibly
     * empty.
     */
    public static List<Collection> getCollections(boolean shuffle) {
        return fetchCollections(false, shuffle);
    }


    /**
     * Fetches only when shuffle is set and the cache is empty or bypassed. With noUseCache the
     * request asks for random order and the fresh list is returned without touching the cache;
     * otherwise the result replaces the cache, even when empty, so the next call retries.
     */
    private static synchronized List<Collection> fetchCollections(boolean noUseCache, boolean shuffle) {
        if (shuffle && (isNullOrEmpty(collectionCache)|| noUseCache)) {
            List<Collection> collections = new ArrayList();
            try {
                ApiConfig.ContentRequest request = ApiConfig.getInstance().newContentRequest();
                if (noUseCache) {
                    request.enableRandom();
                }
                String json = fetchSourceJson(request);
                if (!TextUtils.isEmpty(json)) {
                     collections.addAll(((ObjectJson) new Gson().fromJson(json, ObjectJson.getType(Collection.class))).getData());
                }
            } catch (Exception e) {
                RingtoneUtils.logError(e, TAG, "Exception");
            }
            if (noUseCache) {
                return collections;
            }
            collectionCache = collections;
        }
        // A copy, so callers cannot change the cached list.
        return new ArrayList(collectionCache);
    }

    /**
     * Empties the keyword, top and featured caches so their getters reload; collections and more
     * apps are kept.
     */
    public static synchronized void resetCaches() {
        keywordCache = new ArrayList();
        topRingtones = new ArrayList();
        featuredRingtones = new ArrayList();
    }
    /**
     * Trims, URL-encodes as UTF-8 and writes spaces as %20 instead of +, so "love song " becomes
     * "love%20song"; on an exception the input comes back unchanged.
     */
    public static String encodeQuery(String val) {
        try {
            return URLEncoder.encode(val.trim(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return val;
        }
    }
    /**
     * Always goes to the network, bypassing the cached path, and discards the response.
     */
    public static void submitRating(String val, String label, String type) {
        ApiConfig.LogRequest request = ApiConfig.getInstance().newLogRequest(encodeQuery(val));
        request.setValue(label);
        request.setAction(type);
        fetchSource(request, false);
    }

    private static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }


    /**
     * The loaders that call this read through RemoteLoader's cached path.
     */
    private static String fetchSourceJson(LabeledItem item) {
        return fetchSource(item, true);
    }

    /**
     * Returns the text RemoteLoader.loadData gives for the address, or an empty string on failure.
     */
    public static String fetchUrlText(String url) {
        try {
            return RemoteLoader.loadData(url, false, false);
        } catch (Exception e) {
            RingtoneUtils.logError(e, "Exception");
            return "";
        }
    }
    /**
     * Shallow copy: callers can change the list without touching the cache, but they share the
     * Ringtone objects.
     */
    private static List<Ringtone> copyRingtones(List<Ringtone> ringtones) {
        return new ArrayList(ringtones);
    }
    /**
     * Returns the milliseconds spent connecting and reading the body through
     * RingtoneUtils.readStream, with a 2-second connect and 1-second read timeout, or -1 on any
     * failure.
     */
    public static long measureFetchTime(String file) {
        long timeStart;
        HttpURLConnection con = null;
        try {
            timeStart = System.currentTimeMillis();
            URL url = new URL(file);
            con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(1000);
            con.setConnectTimeout(2000);
            con.connect();
            // The body is read through con, so its timeouts hold.
            RingtoneUtils.logMessage(file + " status: " + RingtoneUtils.readStream(con.getInputStream()));
            con.disconnect();
            return System.currentTimeMillis() - timeStart;
        } catch (Exception e) {
            RingtoneUtils.logError(e, "timeToGetFile");
            if (con != null) con.disconnect();
            return -1;
        }
    }


    /**
     * Fetches only while the cache is empty, through RemoteLoader.fetchData rather than the cached
     * path, and saves the raw JSON to MoreAppsCache only after a non-empty response. Returns the
     * cached list itself, not a copy.
     */
    public static synchronized List<ModelMoreApp> getMoreApps() {
        try {
            if (moreAppsCache == null || moreAppsCache.size() == 0) {
                moreAppsCache = new ArrayList();
                String json = RemoteLoader.fetchData(ApiConfig.getInstance().newSearchListRequest().getLabel());
                if (json != null && json.length() > 0) {
                    moreAppsCache = parseMoreApps(json);
                    MoreAppsCache.save(json);
                }
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e, "getMoreApps", "Exception: " + ApiConfig.getInstance().newSearchListRequest().getLabel());
        }
        return moreAppsCache;
    }

    /**
     * The first data item's "keyword" field is split on commas and trimmed, so "pop, rock ,jazz"
     * gives pop, rock and jazz. A filled cache is returned itself, a fresh load as a copy.
     */
    public static synchronized List<String> getKeywords() {
        if (!isNullOrEmpty(keywordCache)) {
            return keywordCache;
        }

        keywordCache = new ArrayList();
        try {
            String json = fetchSourceJson(ApiConfig.getInstance().newCategoryRequest());
            if (!TextUtils.isEmpty(json)) {
                ObjectJson listBase = (ObjectJson) new Gson().fromJson(json, ObjectJson.getType(LinkedTreeMap.class));
                if (listBase.getData().size() > 0) {
                    for (String keyword : ((String) ((LinkedTreeMap) listBase.getData().get(0)).get("keyword")).split(",")) {
                        keyword = keyword.trim();
                        keywordCache.add(keyword);

                    }
                }
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e, "getKeywords", "Exception: " + ApiConfig.getInstance().newCategoryRequest());
        }

        // The fallback is not cached, so the next call fetches again.
        if ((keywordCache == null || keywordCache.size() == 0) && AppPreferences.getInstance().isFullData()) {
            return DefaultDataManager.loadStatistics(MainApplication.getInstance().getApplicationContext());
        }
        return new ArrayList(keywordCache);
    }

    /**
     * Reads the client info through the cached path; returns null when it is empty or on failure.
     */
    public static OriginStorage getOriginStorage() {
        try {
            String json = RemoteLoader.getCachedData(ApiConfig.getInstance().getClientInfo());
            if (!TextUtils.isEmpty(json)) {
                return new Gson().fromJson(json, OriginStorage.getType());
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e, "getOriginStorage");
        }
        return null;
    }

    /**
     * Each call fetches a fresh random list and leaves the cache alone.
     */
    public static List<Collection> getAllCollections() {
        return fetchCollections(true, true);
    }

    /**
     * Fetches when the cache is empty and otherwise returns a copy of it.
     */
    public static List<Collection> getCollectionList() {
        return fetchCollections(false, true);
    }

    /**
     * Warms the collection cache on a new thread; its result is seen only through later calls.
     */
    public static void startCollectionLoader() {
        new CollectionLoaderThread().start();
    }


    /**
     * Loads the popular list once and keeps the first pageSize items, so 80 loaded items with
     * pageSize 50 keep 50. The default-data fallback is not stored, so an empty load is retried on
     * the next call.
     */
    public static synchronized List<Ringtone> getTopRingtones() {
        if (isNullOrEmpty(topRingtones)) {
            topRingtones = loadRingtones(ApiConfig.getInstance().newPopularRequest());

            if (topRingtones.size() > pageSize) {
                // subList is a view backed by the loaded list.
                topRingtones = topRingtones.subList(0, pageSize);
            }
            if ((topRingtones == null || topRingtones.size() == 0) && AppPreferences.getInstance().isFullData()) {
                return DefaultDataManager.getTopDownRingtones(MainApplication.getInstance().getApplicationContext());
            }
        }
        return copyRingtones(topRingtones);
    }

    /**
     * Uses category "newworldwide" with the same page-1 fallback rule as getTopDownRingtones.
     */
    public static synchronized List<Ringtone> getTopNewRingtones(int page) {
        List<Ringtone> ringtones = getRingtonesByCategory("newworldwide",page);
        if (page==1&&(ringtones == null || ringtones.size() == 0) && AppPreferences.getInstance().isFullData()) {
            return DefaultDataManager.getTopNewRingtones(MainApplication.getInstance().getApplicationContext());
        }
        return ringtones;
    }

    /**
     * Loads the newest list once with the same trimming and retry as getTopRingtones, falling back
     * to the top-new default data.
     */
    public static synchronized List<Ringtone> getFeaturedRingtones() {
        if (isNullOrEmpty(featuredRingtones)) {
            featuredRingtones = loadRingtones(ApiConfig.getInstance().newNewestRequest());
            if (featuredRingtones.size() > pageSize) {
                featuredRingtones = featuredRingtones.subList(0, pageSize);
            }
            if ((featuredRingtones == null || featuredRingtones.size() == 0) && AppPreferences.getInstance().isFullData()) {
                return DefaultDataManager.getTopNewRingtones(MainApplication.getInstance().getApplicationContext());
            }
        }

        return copyRingtones(featuredRingtones);
    }
    /**
     * The id goes through encodeQuery as the list keyword; results are not cached.
     */
    public static List<Ringtone> getRingtonesByCategory(String keywords_id, int page) {
        return loadRingtonesPage(keywords_id, page, pageSize);
    }
    /**
     * Orders ringtones by their count string parsed as an integer.
     */
    public static class PopularityComparator implements Comparator<Ringtone> {
        private boolean ascending;

        public PopularityComparator(boolean ascending) {
            this.ascending = ascending;
        }

        /**
         * Descending unless built with ascending true.
         */
        @Override
        public int compare(Ringtone r, Ringtone r2) {
            try {
                Integer rC = Integer.parseInt(r.getCount());
                Integer r2C = Integer.parseInt(r2.getCount());
                if (ascending) {
                    return rC.compareTo(r2C);
                } else {
                    return r2C.compareTo(rC);
                }
            } catch (Exception e) {
                // An unparsable count sorts after every parsable one, in either order, and two
                // unparsable counts tie.
                RingtoneUtils.logError(e);
                // With counts "abc" and "5", isCount gives false and true, so the result is 1 and
                // "abc" sorts second.
                return Boolean.compare(isCount(r2), isCount(r));
            }
        }

        /**
         * A null or non-numeric count gives false.
         */
        private static boolean isCount(Ringtone r) {
            try {
                Integer.parseInt(r.getCount());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
