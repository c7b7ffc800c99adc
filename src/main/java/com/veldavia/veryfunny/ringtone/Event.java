/*
 * Immutable pair of a string key and a typed value, delivered to EventCallback.
 */
package com.veldavia.veryfunny.ringtone;

public class Event<T> {
    private String key;
    private T value;

    public Event(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
