/*
 * Single callback that receives an Event carrying a value of type T.
 */
package com.veldavia.veryfunny.ringtone;

public interface EventCallback<T> {
    void onEvent(Event<T> event);
}
