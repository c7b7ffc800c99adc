/*
 * Holds a user request of four text fields and returns each one URL-encoded for use in a request
 * URL.
 */
package com.veldavia.veryfunny.ringtone.model;

import android.net.Uri;

public class ModelRequest {

    private String requestType;
    private String title;
    private String singer;
    private String email;

    /**
     * Each argument is turned into a String at once, so a null argument throws
     * NullPointerException here.
     */
    public ModelRequest(CharSequence requestType, CharSequence title, CharSequence singer,
                        CharSequence email) {
        this.requestType = requestType.toString();
        this.title = title.toString();
        this.singer = singer.toString();
        this.email = email.toString();
    }

    public String getRequestType() {
        // Values are stored raw and encoded on every read, for example "my song" becomes
        // "my%20song"; Uri.encode leaves letters, digits and "_-!.~'()*" unchanged.
        return Uri.encode(requestType);
    }

    public String getTitle() {
        return Uri.encode(title);
    }

    public String getSinger() {
        return Uri.encode(singer);
    }

    public String getEmail() {
        return Uri.encode(email);
    }

}
