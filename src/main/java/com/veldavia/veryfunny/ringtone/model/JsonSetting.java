/*
 * Top-level settings payload: a list of per-country Settings and one CommonInfo, with a Gson Type
 * for reading it from JSON.
 */
package com.veldavia.veryfunny.ringtone.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSetting {

    /**
     * With default Gson naming the capitalized field name is the JSON key read, "ServerInfo".
     */
    private List<Settings> ServerInfo;
    private CommonInfo commonInfo;

    public static Type getType() {
        return new TypeToken<JsonSetting>() {
        }.getType();
    }

    public List<Settings> getServerInfo() {
        return ServerInfo;
    }

    public void setServerInfo(List<Settings> ServerInfo) {
        this.ServerInfo = ServerInfo;
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }
}
