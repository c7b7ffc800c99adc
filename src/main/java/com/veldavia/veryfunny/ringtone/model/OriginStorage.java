/*
 * Gson model for storage origin info: origin and alternate storage addresses, a language and a
 * supported folder. Getters return fields as read, except that the language falls back to a
 * default.
 */
package com.veldavia.veryfunny.ringtone.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class OriginStorage {
    private String storageOrigin;
    private String lang;
    private String storageNCVN;
    private String folderSupport;

    public static Type getType() {
        return new TypeToken<OriginStorage>() {
        }.getType();
    }

    public String getStorageOrigin() {
        return storageOrigin;
    }

    public String getLang() {
        // TextUtils.isEmpty treats null and "" alike, so both return "en_OT".
        return TextUtils.isEmpty(lang) ? "en_OT" : lang;
    }

    public String getStorageNCVN() {
        return storageNCVN;
    }

    public String getFolderSupport() {
        return folderSupport;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, OriginStorage.getType());
    }
}
