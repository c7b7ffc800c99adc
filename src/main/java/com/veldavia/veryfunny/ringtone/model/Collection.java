/*
 * Models a named collection with an id, a hashtag and a notification title, and gives Gson the
 * Type objects needed to read one or a list from JSON. toString returns the object's JSON form.
 * Two collections are equal when their ids or their hashtags match, and hashCode is fixed to fit
 * that rule.
 */
package com.veldavia.veryfunny.ringtone.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Collection {
    private String id;
    private String name;
    private String hashtag;
    private String ntfTitle;

    public static Type getType() {
        // An anonymous TypeToken subclass keeps the generic type at runtime, which Gson needs for
        // List<Collection>.
        return new TypeToken<Collection>() {
        }.getType();
    }

    public static Type getListType() {
        return new TypeToken<List<Collection>>() {
        }.getType();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, Collection.getType());
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) return true;
        if (obj instanceof Collection) {
            // An id match alone is enough; otherwise the hashtags decide, so a pair with different
            // ids but the same hashtag counts as equal.
            if (this.id.equals(((Collection) obj).id)) return true;
            return this.hashtag.equals(((Collection) obj).hashtag);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // equals matches on the id or the hashtag alone, so all collections share one hash code.
        return 0;
    }

    public String getId() {
        return id;
    }

    public Collection setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }


    public String getNtfTitle() {
        return ntfTitle;
    }

    public void setNtfTitle(String ntfTitle) {
        this.ntfTitle = ntfTitle;
    }
}
