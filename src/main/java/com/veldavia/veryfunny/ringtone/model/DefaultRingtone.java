/*
 * Holds the id, name and path of one default ringtone; with no setters, fields are filled only by
 * parsing and stay null for missing keys.
 */
package com.veldavia.veryfunny.ringtone.model;

/**
 * One ringtone of a country's default list in the config's serverInfo, read by Gson.
 */
public class DefaultRingtone {
    private String id;
    private String name;
    private String path;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
