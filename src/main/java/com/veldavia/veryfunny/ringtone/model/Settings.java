/*
 * Per-country settings: a country code, a page id and a list of default ringtones. Objects built
 * with the constructor start with an empty ringtone list.
 */
package com.veldavia.veryfunny.ringtone.model;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    /**
     * Has no setter, so its value comes only from deserialization.
     */
    private String pageId;
    private String country;
    private List<DefaultRingtone> ringtones = new ArrayList<>();

    public Settings(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public List<DefaultRingtone> getRingtones() {
        return ringtones;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRingtones(List<DefaultRingtone> ringtones) {
        this.ringtones = ringtones;
    }

    public String getPageId() {
        return pageId;
    }
}
