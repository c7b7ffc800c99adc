/*
 * Generic wrapper for an API response: a data list, a message and a status. Because Java erases
 * generics, getType picks a concrete Gson Type for each known model class so the list items are
 * read as that class.
 */
package com.veldavia.veryfunny.ringtone.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ObjectJson<T> {
    private List<T> data;
    private String message;
    private String status;

    /**
     * Compares by class identity: a subclass or any unlisted class gets ObjectJson<?>, whose items
     * Gson reads as generic maps and lists.
     */
    public static Type getType(Class<?> model) {
        if (model == Ringtone.class) {
            return new TypeToken<ObjectJson<Ringtone>>() {
            }.getType();
        } else if (model == Settings.class) {
            return new TypeToken<ObjectJson<Settings>>() {
            }.getType();
        } else if (model == Notify.class) {
            return new TypeToken<ObjectJson<Notify>>() {
            }.getType();
        } else if (model == ModelMoreApp.class) {
            return new TypeToken<ObjectJson<ModelMoreApp>>() {
            }.getType();
        } else if (model == JsonSetting.class) {
            return new TypeToken<ObjectJson<JsonSetting>>() {
            }.getType();
        } else if (model == Collection.class) {
            return new TypeToken<ObjectJson<Collection>>() {
            }.getType();
        }
        return new TypeToken<ObjectJson<?>>() {
        }.getType();
    }

    public List<T> getData() {
        // A missing list gives a new empty list on each call, so items added to it are not kept in
        // this object.
        if (data == null) return new ArrayList<>();
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
