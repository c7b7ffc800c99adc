/*
 * Gson-backed model of a notification: id, type, description, linked object id, target countries,
 * times, name, app id and OS. Most setters return this so calls can be chained, and toString gives
 * the JSON form. The copy constructor copies part of another instance.
 */
package com.veldavia.veryfunny.ringtone.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Notify {
    private String id;
    /**
     * Defaults to "normal", and time and timeOrigin to "", when built by a constructor or read by
     * Gson with these keys absent.
     */
    private String type = "normal";

    private String description;
    private String objectId;
    private String countries;
    private String time = "";
    private String timeOrigin = "";
    private String name;
    private String appId;
    private String OS;

    public Notify() {
    }

    /**
     * Copies id, type, description, objectId, countries, time and name; timeOrigin keeps "" and
     * appId and OS stay null. A null source leaves all defaults in place.
     */
    public Notify(Notify other) {
        if (other != null) {
            this.setId(other.getId());
            this.setType(other.getType());
            this.setDescription(other.getDescription());
            this.setObjectId(other.getObjectId());
            this.setCountries(other.getCountries());
            this.setTime(other.getTime());
            this.setName(other.getName());
        }
    }

    public static Type getFlType() {
        return new TypeToken<Notify>() {
        }.getType();
    }

    public String getId() {
        return id;
    }

    public Notify setId(String id) {
        this.id = id;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Notify setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getObjectId() {
        return objectId;
    }

    public Notify setObjectId(String objectId) {
        this.objectId = objectId;
        return this;
    }

    public String getCountries() {
        return countries;
    }

    public Notify setCountries(String countries) {
        this.countries = countries;
        return this;
    }

    public String getTime() {
        return time;
    }

    public Notify setTime(String time) {
        this.time = time;
        return this;
    }

    public String getType() {
        return type;
    }

    public Notify setType(String type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public Notify setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, Notify.getFlType());
    }

    public String getTimeOrigin() {
        return timeOrigin;
    }

    public Notify setTimeOrigin(String timeOrigin) {
        this.timeOrigin = timeOrigin;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Unlike most setters here, setAppId and setOS return nothing and cannot be chained.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOS() {
        return OS;
    }

    public void setOS(String OS) {
        this.OS = OS;
    }
}
