/*
 * Holds shared app settings, mostly read from server JSON by Gson: ad counts and flags, server and
 * storage addresses, country lists and feature switches. Because the class has an implicit
 * no-argument constructor, Gson keeps the field initializers for any key missing from the JSON.
 * Address getters fall back to ApiConfig values when a field is null or empty, and getServerClt
 * falls back to getServer. newCommonInfo rebuilds the address fields and the coordinator flag from
 * stored preferences when no fresh JSON is used.
 */
package com.veldavia.veryfunny.ringtone.model;

import com.veldavia.veryfunny.ringtone.ApiConfig;
import com.veldavia.veryfunny.ringtone.AppPreferences;

public class CommonInfo {
    /**
     * Defaults used when the JSON omits these keys: 60, 5 and 20, with no wait before an
     * interstitial.
     */
    private int awaitSend = 60;
    private int maxListen = 5;
    private int adCount = 20;
    private long waitingShowInter = 0;
    /**
     * A fixed default timestamp in milliseconds, kept when the JSON has no lastUpdate.
     */
    private Long lastUpdate = 1457836462781L;

    private String server = "";
    private String serverClt = "";
    private String serverNtf = "";
    private String serverNtfV2 = "";
    private String typeAds = "random";
    private String storage = "";

    private boolean supportInter = false;
    private boolean supportIronsrc = false;
    private boolean supportNative = false;
    private boolean activeServer = false;
    private boolean isCoordinator = true;
    private boolean supportS3Default = false;
    private boolean isPlayHandler = true;
    private boolean isLogPlay = false;

    private String ifbCountries = "";
    private String supportOpenWeb = "";
    private String urlDefaultInfo = "";
    private String countryCodeURL = "";
    private String urlStorageFailed = "";
    private String delayCountries = "";
    private String checkServer = "";
    private String checkStorage = "";
    private String originStoragePattern = "";
    private String scenarioNotify = "";
    private String endpointMnt = "";
    private String latestVersion = "";

    public boolean isSupportInter() {
        return supportInter;
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isSupportIronsrc() {
        return supportIronsrc;
    }

    public boolean isSupportNative() {
        return supportNative;
    }

    public int getAwaitSend() {
        return awaitSend;
    }

    public long getWaitingShowInter() {
        return waitingShowInter;
    }

    public String getServer() {
        // Both null and "" fall through to ApiConfig.appIdentifier, so callers never receive an
        // empty server.
        if (server == null || server.isEmpty())
            return ApiConfig.appIdentifier;
        return server;
    }

    public boolean isActiveServer() {
        return activeServer;
    }

    public String getIfbCountries() {
        return ifbCountries;
    }

    public String getServerNtf() {
        if (serverNtf == null || serverNtf.isEmpty())
            return ApiConfig.packageName;
        return serverNtf;
    }

    public String getSupportOpenWeb() {
        return supportOpenWeb;
    }

    public String getUrlDefaultInfo() {
        return urlDefaultInfo;
    }

    public String getCountryCodeURL() {
        return countryCodeURL;
    }

    public boolean isSupportS3Default() {
        return supportS3Default;
    }

    public String getUrlStorageFailed() {
        return urlStorageFailed;
    }

    public int getMaxListen() {
        return maxListen;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public boolean isPlayHandler() {
        return isPlayHandler;
    }

    public String getDelayCountries() {
        return delayCountries;
    }

    public String getStorage() {
        if (storage == null || storage.isEmpty())
            return ApiConfig.clientVersion;
        return storage;
    }

    public String getServerNtfV2() {
        return serverNtfV2;
    }

    public boolean isCoordinator() {
        return isCoordinator;
    }

    public String getCheckServer() {
        return checkServer;
    }

    public String getCheckStorage() {
        return checkStorage;
    }

    public String getOriginStoragePattern() {
        return originStoragePattern;
    }

    public String getServerClt() {
        if (serverClt == null || serverClt.isEmpty()) {
            // Two-step fallback: with serverClt and server both empty the result is
            // ApiConfig.appIdentifier, taken through getServer.
            return getServer();
        }
        return serverClt;
    }

    public String getTypeAds() {
        return typeAds;
    }

    public String getScenarioNotify() {
        return scenarioNotify;
    }

    public String getEndpointMnt() {
        return endpointMnt;
    }

    public CommonInfo setServer(String server) {
        this.server = server;
        return this;
    }

    public CommonInfo setServerClt(String serverClt) {
        this.serverClt = serverClt;
        return this;
    }

    public CommonInfo setStorage(String storage) {
        this.storage = storage;
        return this;
    }

    public CommonInfo setServerNtf(String serverNtf) {
        this.serverNtf = serverNtf;
        return this;
    }

    public CommonInfo setServerNtfV2(String serverNtfV2) {
        this.serverNtfV2 = serverNtfV2;
        return this;
    }

    public CommonInfo setCoordinator(boolean coordinator) {
        isCoordinator = coordinator;
        return this;
    }

    public boolean isLogPlay() {
        return isLogPlay;
    }

    /**
     * Sets only server, storage, the two notification servers, serverClt and coordinator; every
     * other field keeps its initializer. Empty stored values still reach callers as fallbacks
     * through the getters.
     */
    public static CommonInfo newCommonInfo(AppPreferences preferences) {
        CommonInfo commonInfo = new CommonInfo();
        commonInfo.setServer(preferences.getDomain());
        commonInfo.setStorage(preferences.getString("setting_storage", ApiConfig.clientVersion));
        commonInfo.setServerNtf(preferences.getString("setting_domain_ntf", ApiConfig.packageName));
        commonInfo.setServerNtfV2(preferences.getString("setting_domain_ntf_v2"));
        commonInfo.setServerClt(preferences.getString("setting_domain_clt"));
        // Missing preference means true, matching the field's own default.
        commonInfo.setCoordinator(preferences.getBoolean("coordinator", true));
        return commonInfo;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
