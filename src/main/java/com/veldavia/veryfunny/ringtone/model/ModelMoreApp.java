/*
 * Gson model for one promoted app entry: a title, an image link, a target link and an id, plus its
 * Type token.
 */
package com.veldavia.veryfunny.ringtone.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ModelMoreApp {
    private String title;
    private String linkImage;
    private String link;
    /**
     * With default Gson naming this maps to the JSON key "Id", not "id".
     */
    private String Id;

    public static Type getType() {
        return new TypeToken<ModelMoreApp>() {
        }.getType();
    }

    /**
     * Reads the title field; the accessor names differ from the field names, so the JSON keys
     * follow the fields.
     */
    public String getmTilte() {
        return title;
    }

    public void setmTilte(String mTilte) {
        this.title = mTilte;
    }

    public String getmLinkImage() {
        return linkImage;
    }

    public void setmLinkImage(String mLinkImage) {
        this.linkImage = mLinkImage;
    }

    public String getmLink() {
        return link;
    }

    public void setmLink(String mLink) {
        this.link = mLink;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }
}
