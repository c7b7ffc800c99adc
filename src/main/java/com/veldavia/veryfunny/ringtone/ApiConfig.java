/*
 * Holds the server hosts, storage paths and locale for the app's network calls as a process-wide
 * singleton, and builds request URLs from them. create replaces the singleton from a CommonInfo
 * plus language and country, and getInstance builds one from stored preferences when none exists.
 * Each inner request class overrides getLabel to fill one of the static String.format templates
 * with its own fields, langCountry, the device id and an installation id. It then prefixes a host:
 * the domain, a notification server, the client server or a storage path picked by getStorageFor.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.veldavia.veryfunny.ringtone.model.CommonInfo;
import com.veldavia.veryfunny.ringtone.model.ModelRequest;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ApiConfig implements Serializable {
    /**
     * The only constructor always overwrites this with language + "_" + country, so "en" and "US"
     * give "en_US".
     */
    String langCountry = "en_OT";
    private String domain;
    private String storage;
    /**
     * Optional storage overrides set through their setters; while one is empty, getStorageFor
     * skips its branch and falls through to storage.
     */
    private String originStorage = "";
    private String nhacchuongStorage = "";
    /**
     * Comma-separated list of substrings; while this is empty, matchesDomainFilter accepts every
     * URL.
     */
    private String domainFilter = "";
    /**
     * Written by getStorageFor: "ByOrigin" while the override branches are checked, and "ByNormal"
     * once it falls through to the regular storage.
     */
    private String storageMode = "";
    private Context appContext;
    private List<String> domainFilterList = new ArrayList<>();

    private static ApiConfig instance;

    /**
     * These static templates and hosts are shared by every instance and read when a URL is built,
     * so changing one also affects requests created earlier. Each template's placeholders must
     * match the positional arguments its request class passes to String.format.
     */
    public static String DEFAULT_DOMAIN = "";
    public static String appIdentifier = "";
    public static String packageName = "";
    public static String clientVersion = "";
    public static String deviceModel = "";

    /**
     * fallbackStorage is both the default for the "setting_storage" preference and the mp3
     * fallback prefix that getFallbackUrl toggles between primaryStorageHost and
     * secondaryStorageHost.
     */
    public static String fallbackStorage = "";
    public static String primaryStorageHost = "";
    public static String secondaryStorageHost = "";
    public static String ringtoneListFormat = "";
    public static String categoryFormat = "";
    public static String reportFormat = "";
    public static String searchFormat = "";
    public static String popularFormat = "";
    public static String newestFormat = "";
    public static String searchListFormat = "";
    public static String searchByKeyFormat = "";
    public static String feedbackFormat = "";
    public static String logFormat = "";
    public static String clientInfoFormat = "";
    public static String contentFormat = "";
    public static String contentDefaultFormat = "";
    public static String mirrorUrl = "";
    public static String fallbackUrl = "";
    public static String backupHost = "";
    public static String cdnHost = "";

    /**
     * serverNtf prefixes enabled report URLs and serverNtfV2 disabled ones; serverClt prefixes
     * content requests that carry neither a tag nor an id.
     */
    private String serverNtf;
    private String serverNtfV2;
    private String serverClt;

    private ApiConfig(CommonInfo info, String language, String country) {
        domain = info.getServer();
        serverNtf = info.getServerNtf();
        serverNtfV2 = info.getServerNtfV2();
        serverClt = info.getServerClt();

        this.langCountry = language + "_" + country;

        String storagePath = info.getStorage();
        if (storagePath.indexOf("/ringstorage/") < 0) {
            if (info.isCoordinator()) {
                storagePath += country;
            }

            storagePath += "/ringstorage/";
        }
        this.storage = storagePath;

        // Cached so inner requests can reach a Context; getContext fetches it again if it was null
        // at construction.
        this.appContext = MainApplication.getInstance();
    }

    /**
     * Replaces any existing singleton unconditionally, so requests that call getInstance
     * afterwards see the new hosts and locale.
     */
    public static ApiConfig create(CommonInfo info, String language, String country) {
        instance = new ApiConfig(info, language, country);
        return instance;
    }

    /**
     * The null check is repeated inside the lock so that concurrent first callers build only one
     * instance from preferences.
     */
    public static ApiConfig getInstance() {
        if (instance == null) {
            synchronized (ApiConfig.class) {
                if (instance == null) {
                    initInstance();
                }
            }
        }
        return instance;
    }

    private boolean matchesDomainFilter(String origin) {
        if (TextUtils.isEmpty(domainFilter)) {
            return true;
        }
        for (String f : domainFilterList) {
            if (origin.contains(f)) {
                return true;
            }
        }
        return false;
    }

    final Context getContext() {
        if (appContext == null) {
            appContext = MainApplication.getInstance();
        }
        return appContext;
    }

    private static void initInstance() {
        AppPreferences pref = AppPreferences.getInstance();
        CommonInfo info = CommonInfo.newCommonInfo(pref);
        // The language comes from the device locale but the country from the stored preference, so
        // langCountry can mix the two sources.
        String lang = Locale.getDefault().getLanguage();
        String country = pref.getCountry();
        create(info, lang, country);
    }

    /**
     * Wraps this config, the searchByKeyFormat template and the given URL in a RequestUrlBuilder.
     */
    public LabeledItem newWebRequest(String url) {
        return new RequestUrlBuilder(this, searchByKeyFormat, url);
    }

    public ContentRequest newContentRequest() {
        return new ContentRequest();
    }

    /**
     * A non-blank tag wins over an id. Either one goes to the domain with the key name and value
     * in contentFormat's first two slots, such as ("tag", "funny"). When both are blank, the
     * random flag is formatted as "true" or "false" into contentDefaultFormat.
     */
    public class ContentRequest extends LabeledItem {
        private String tag = "";
        private String id = "";
        private boolean useRandom = false;

        public ContentRequest setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public String getLabel() {
            String host = getDomain();
            String postfix = "";
            // null is allowed, and blank values such as "  " count as absent because of the trim.
            if (tag != null && !tag.trim().isEmpty()) {
                postfix = String.format(contentFormat, "tag", tag, langCountry, MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));
            } else if (id != null && !id.trim().isEmpty()) {
                postfix = String.format(contentFormat, "id", id, langCountry, MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));
            } else {
                // Without tag or id the request goes to the client server
                host = serverClt;
                postfix = String.format(contentDefaultFormat, String.valueOf(useRandom), langCountry, MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));
            }
            return host + postfix;
        }

        public ContentRequest enableRandom() {
            this.useRandom = true;
            return this;
        }

        public ContentRequest setTag(String tag) {
            this.tag = tag;
            return this;
        }
    }


    public FeedbackRequest newFeedbackRequest(ModelRequest requestModel) {
        return new FeedbackRequest(requestModel);
    }

    public ListRequestFactory newListRequest() {
        return new ListRequestFactory();
    }

    public LogRequest newLogRequest(String currentTitle) {
        return new LogRequest(currentTitle);
    }

    /**
     * Picks a prefix in fixed order: nhacchuongStorage for URLs containing "nhacchuongvn" when
     * that override is set, then originStorage when set and the URL passes the domain filter, else
     * the regular storage. An empty storage is loaded from the "setting_storage" preference,
     * defaulting to fallbackStorage, and kept in the field for later calls.
     */
    public String getStorageFor(String ringtoneUrl) {
        storageMode = "ByOrigin";

        if (ringtoneUrl.contains("nhacchuongvn") && !TextUtils.isEmpty(nhacchuongStorage)) {
            return nhacchuongStorage;
        }

        if (!TextUtils.isEmpty(originStorage) && matchesDomainFilter(ringtoneUrl)) {
            return originStorage;
        }

        storageMode = "ByNormal";
        if (TextUtils.isEmpty(storage)) {
            storage = AppPreferences.getInstance().getString("setting_storage", fallbackStorage);
        }

        return storage;
    }

    public String getLangCountry() {
        return langCountry;
    }

    /**
     * An empty filter leaves the previous list in place, but matchesDomainFilter ignores the list
     * while domainFilter is empty. Arrays.asList gives a fixed-size list, so it cannot be added to
     * later.
     */
    public void setDomainFilter(String filter) {
        this.domainFilter = filter;
        if (!TextUtils.isEmpty(filter)) {
            domainFilterList = Arrays.asList(filter.split(","));
        }
    }

    public ApiConfig setLangCountry(String lc) {
        this.langCountry = lc;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public ApiConfig setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    /**
     * Passes an empty URL, so the "nhacchuongvn" branch is never taken. originStorage is returned
     * only if matchesDomainFilter accepts "", which holds for an empty filter and fails when every
     * entry is non-empty.
     */
    public String getStorage() {
        return getStorageFor("");
    }

    LabeledItem newCategoryRequest() {
        return new TemplatedRequest(categoryFormat);
    }

    public ApiConfig setNhacchuongStorage(String nhacchuongStorage) {
        this.nhacchuongStorage = nhacchuongStorage;
        return this;
    }

    public LabeledItem newSearchListRequest() {
        return new TemplatedRequest(searchListFormat);
    }

    public ApiConfig setOriginStorage(String originStorage) {
        this.originStorage = originStorage;
        return this;
    }

    /**
     * The report builders differ only in their flag: enabled reports go to serverNtf, and disabled
     * ones go to serverNtfV2 or yield "" when that host is empty.
     */
    ReportRequestBuilder newEnabledReportRequest() {
        return new ReportRequestBuilder(true);
    }


    ReportRequestBuilder newDisabledReportRequest() {
        return new ReportRequestBuilder(false);
    }

    /**
     * Unlike the other requests, this returns only the formatted clientInfoFormat text, with no
     * host prefix.
     */
    public String getClientInfo() {
        return new ClientInfoRequest().getLabel();
    }


    RingtoneListFactory newRingtoneListFactory() {
        return new RingtoneListFactory();
    }

    SuggestRequestFactory newSuggestFactory() {
        return new SuggestRequestFactory();
    }

    LabeledItem newPopularRequest() {
        return new TemplatedRequest(popularFormat);
    }

    LabeledItem newNewestRequest() {
        return new TemplatedRequest(newestFormat);
    }

    // Common base for the request factories, typed by the request they create
    private abstract class RequestFactory<K extends LabeledItem> {
        private RequestFactory() {
        }
    }

    private class ClientInfoRequest extends LabeledItem {
        private ClientInfoRequest() {
        }

        @Override
        public String getLabel() {
            return String.format(clientInfoFormat, getLangCountry(), RingtoneUtils.fetchInstallationId(getContext()));
        }
    }

    /**
     * Formats logFormat as event, value, action, langCountry, device id and installation id;
     * action defaults to "exit" and value to "". Several request classes here, this one included,
     * read langCountry and the domain from the current singleton when getLabel runs, not from the
     * ApiConfig that created them.
     */
    public class LogRequest extends LabeledItem {
        private String event = "";
        private String action = "exit";
        private String value = "";

        public LogRequest(String event) {
            this.event = event;
        }

        public LogRequest setValue(String value) {
            this.value = value;
            return this;
        }

        @Override
        public String getLabel() {
            ApiConfig api = ApiConfig.getInstance();
            String postfix = String.format(logFormat, event, value, action, api.langCountry, MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));
            return api.domain + postfix;
        }

        public LogRequest setAction(String action) {
            this.action = action;
            return this;
        }
    }

    public class FeedbackRequest extends LabeledItem {
        private ModelRequest feedbackModel;

        public FeedbackRequest(ModelRequest feedbackModel) {
            this.feedbackModel = feedbackModel;
        }

        @Override
        public String getLabel() {
            ApiConfig api = ApiConfig.getInstance();
            // The argument order must match feedbackFormat: type, title, singer, email,
            // langCountry, device id, installation id.
            String postfix = String.format(feedbackFormat,
                    feedbackModel.getRequestType(),
                    feedbackModel.getTitle(),
                    feedbackModel.getSinger(),
                    feedbackModel.getEmail(),
                    api.langCountry, MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));
            return api.getDomain() + postfix;
        }
    }

    /**
     * newIdRequest leaves the tag null so SearchRequest takes its id branch; newTagRequest sets
     * only the tag.
     */
    public class ListRequestFactory extends RequestFactory<SearchRequest> {
        public ListRequestFactory() {
            super();
        }

        public SearchRequest newIdRequest(String id) {
            return new SearchRequest().setId(id);
        }

        public SearchRequest newTagRequest(String tag) {
            return new SearchRequest(tag);
        }
    }

    class RingtoneListRequest extends LabeledItem {
        private int page = 1;
        private int pageSize = 20;
        private String category = "";

        private RingtoneListRequest(String category) {
            this.category = category;
        }

        public RingtoneListRequest setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        @Override
        public String getLabel() {
            String postfix = "";
            // Pages are 1-based: page 3 with pageSize 20 gives offset 40, page 1 gives 0, and page
            // 0 would give -20.
            int offset = (page - 1) * pageSize;
            ApiConfig api = ApiConfig.getInstance();
            // The same ringtoneListFormat also serves suggestions; the first argument is
            // "ringtones" here and "suggestion" in SuggestRequest.
            postfix = String.format(ringtoneListFormat, "ringtones", category, api.langCountry, String.valueOf(offset), String.valueOf(pageSize), MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));

            return api.getDomain() + postfix;
        }

        RingtoneListRequest setPage(int page) {
            this.page = page;
            return this;
        }
    }

    public class SearchRequest extends LabeledItem {
        private String tag = "";
        private String id = null;

        SearchRequest() {
            this.tag = null;
        }

        SearchRequest(String tag) {
            this.tag = tag;
        }

        SearchRequest setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public String getLabel() {
            String url = null;
            if (tag != null && !tag.isEmpty()) {
                url = getStorageFor(this.tag) + tag;
            } else if (id != null && !id.isEmpty()) {
                ApiConfig api = ApiConfig.getInstance();
                String postfix = String.format(
                        searchFormat, id, api.langCountry, MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));
                url = api.getDomain() + postfix;
            }
            return url;
        }
    }


    class SuggestRequest extends LabeledItem {
        private int page = 1;
        private String keyword = "";

        private SuggestRequest(String keyword) {
            this.keyword = keyword;
        }

        public SuggestRequest setPage(int page) {
            this.page = page;
            return this;
        }

        @Override
        public String getLabel() {
            String url = "";
            String postfix = "";
            ApiConfig api = ApiConfig.getInstance();
            // The offset is fixed at "0", and the page number goes in the slot that
            // RingtoneListRequest fills with pageSize.
            postfix = String.format(ringtoneListFormat, "suggestion", keyword, api.langCountry, "0", String.valueOf(page), MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));
            url = api.getDomain() + postfix;
            return url;
        }
    }

    class SuggestRequestFactory extends RequestFactory<SuggestRequest> {
        SuggestRequestFactory() {
            super();
        }

        public SuggestRequest newSuggestRequest(String keyword) {
            return new SuggestRequest(keyword);
        }
    }

    /**
     * Serves the category, search-list, popular and newest requests, whose templates receive
     * langCountry, device id and installation id in that order.
     */
    class TemplatedRequest extends LabeledItem {
        String formatTemplate;

        TemplatedRequest(String formatTemplate) {
            this.formatTemplate = formatTemplate;
        }

        @Override
        public String getLabel() {
            ApiConfig apiConfig = ApiConfig.getInstance();
            return apiConfig.getDomain() + String.format(formatTemplate,
                    apiConfig.langCountry, MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));
        }
    }

    class RingtoneListFactory extends RequestFactory<RingtoneListRequest> {
        RingtoneListFactory() {
            super();
        }

        public RingtoneListRequest newListRequest(String category) {
            return new RingtoneListRequest(category);
        }
    }

    /**
     * title and sender start as null and format as "null" unless their setters run; page defaults
     * to "0" and reason to "none".
     */
    class ReportRequest extends LabeledItem {
        private String title;
        private String sender;
        private String page = "0";
        private String reason = "none";
        private boolean enabled = true;

        public ReportRequest(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public String getLabel() {
            // A disabled report with no serverNtfV2 host yields an empty string; enabled reports
            // skip this check.
            if (!enabled && TextUtils.isEmpty(serverNtfV2)) {
                return "";
            }
            String postfix = String.format(reportFormat,
                    getLangCountry(),
                    title,
                    sender,
                    reason,
                    page,
                    MainApplication.deviceId, RingtoneUtils.fetchInstallationId(getContext()));
            return (enabled ? serverNtf : serverNtfV2) + postfix;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPage(String page) {
            // An empty page becomes "0"; a null page throws NullPointerException here.
            this.page = page.isEmpty() ? "0" : page;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }


    /**
     * The chained setters change one ReportRequest created with the flag. getReport returns that
     * same object, so setters called after it still change the returned report.
     */
    public class ReportRequestBuilder {
        ReportRequest report = null;

        ReportRequestBuilder(boolean enabled) {
            report = new ReportRequest(enabled);
        }

        public ReportRequestBuilder setTitle(String title) {
            report.setTitle(title);
            return this;
        }

        public ReportRequest getReport() {
            return report;
        }

        ReportRequestBuilder setPage(String page) {
            report.setPage(page);
            return this;
        }

        public ReportRequestBuilder setSender(String sender) {
            report.setSender(sender);
            return this;
        }

        ReportRequestBuilder setReason(String reason) {
            report.setReason(reason);
            return this;
        }
    }

    /**
     * Serializes this object with Gson, using the type from ConfigBinding. On any exception it
     * falls back to a hand-built summary of the domain, storage, langCountry and device id.
     */
    @Override
    public String toString() {
        try {
            Gson gson = new Gson();
            Type type = new ConfigBinding(this).getType();
            return gson.toJson(this, type);
        } catch (Exception ignored) {
            return "{\n domain:" + domain + ",\n storage: " + storage + ",\n langCountry: " + langCountry + ",\n ANDROID_ID: " + MainApplication.deviceId + "\n}";
        }
    }
}
