/*
 * Models one ringtone that may be remote (url) or stored on the device (file), plus its playback
 * and loading state. Instances come from the static factories, since the constructor is private,
 * or from Gson using the Type tokens. Setting a non-empty file marks the ringtone offline, and
 * checkDownloadFile marks it online again if that file is gone. The hash is computed lazily from
 * the url, or from the file path when the url is empty, and equality matches on the hash, the id
 * or the url.
 */
package com.veldavia.veryfunny.ringtone.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.veldavia.veryfunny.ringtone.RingtoneUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class Ringtone {
    private String id;
    private String name = "";
    private String title = "";
    private boolean online = true;
    private String url = "";
    private String file = "";
    private int hash = 0;
    private Integer index = 0;
    private String count = "0";
    private boolean isFavorite = false;
    private int currentPosition = -1;
    private int duration = 1;
    private boolean isLoading = false;
    private long loadingTime = -1;

    private Ringtone() {
    }

    public static Type getListType() {
        return new TypeToken<List<Ringtone>>() {
        }.getType();
    }

    public static Type getType() {
        return new TypeToken<Ringtone>() {
        }.getType();
    }

    private static Ringtone newRingtone() {
        return new Ringtone();
    }

    /**
     * Builds a remote ringtone: the online flag is set to true even though that is also the field
     * default.
     */
    public static Ringtone newRingtone(String id, String name, String url) {
        Ringtone ringtone = newRingtone().id(id).url(url).name(name);
        ringtone.online = true;
        return ringtone;
    }

    public static Ringtone newRingtone(String name) {
        return newRingtone().name(name);
    }

    /**
     * Empty or missing path returns false; a path that no longer exists is cleared and the
     * ringtone goes back online. Example: file "/x.mp3" deleted returns false with file "" and
     * online true.
     */
    public boolean checkDownloadFile() {
        if (RingtoneUtils.isBlank(file)) return false;
        if (!new File(file).exists()) {
            file = "";
            this.isOnline(true);
            return false;
        }
        return true;
    }

    @Override
    public Ringtone clone() {
        // setFile runs after isOnline, so a non-empty file makes the copy offline whatever online
        // was. The hash is copied so the copy equals the original.
        Ringtone ringtone = Ringtone.newRingtone(id, name, url).isOnline(online).setFile(file);
        ringtone.hash = this.getHash();
        return ringtone;
    }

    @Override
    public boolean equals(Object obj) {
        // Order is same instance, equal hash, equal id, then equal url; any single match is
        // enough.
        if (super.equals(obj)) return true;
        if (obj instanceof Ringtone) {
            if (this.getHash() == ((Ringtone) obj).getHash())
                return true;
            if (this.id().equals(((Ringtone) obj).id()))
                return true;
            return this.url.equals(((Ringtone) obj).url);
        }
        return false;
    }

    public Ringtone favorite(boolean val) {
        this.isFavorite = val;
        return this;
    }

    public boolean favorite() {
        return this.isFavorite;
    }

    public String getCount() {
        return count;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getDuration() {
        return duration;
    }

    public String getFile() {
        return file;
    }

    public int getHash() {
        // Zero means not yet computed, so an empty url and file, whose hashCode is 0, is
        // recomputed on every call.
        if (hash == 0)
            hash = url().hashCode();
        return hash;
    }

    public Integer getIndex() {
        return index;
    }

    public long getLoadingTime() {
        return loadingTime;
    }

    public String getUrl() {
        // Copies the file path into url when url is empty, so local-only ringtones get a url and a
        // hash from their path.
        if (url == null || url.isEmpty()) {
            this.url = file;
        }
        return url;
    }

    @Override
    public int hashCode() {
        // equals matches on the hash, the id or the url alone, so no one of them can give equal
        // ringtones the same hash code: all ringtones share one.
        return 0;
    }

    public Ringtone id(String id) {
        this.id = id;
        return this;
    }

    public String id() {
        return id;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public Ringtone isOnline(boolean online) {
        this.online = online;
        return this;
    }

    public Boolean isOnline() {
        return online;
    }

    /**
     * True when either a url or a file is set.
     */
    public boolean isRingtone() {
        return !(url == null || url.isEmpty())
                || !(file == null || file.isEmpty());
    }

    public Ringtone name(String name) {
        this.name = name;
        return this;
    }

    public String name() {
        // Falls back to title when name is null or empty.
        return (name == null || name.isEmpty()) ? title : name;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Ringtone setFile(String file) {
        this.file = file;
        // An empty or null file leaves the online flag as it was.
        if (file != null && !file.isEmpty()) {
            this.online = false;
        }
        return this;
    }

    public Ringtone setIndex(Integer index) {
        this.index = index;
        return this;
    }

    /**
     * true stores the start time; false turns it into elapsed time. Example: started at 1000 and
     * stopped at 1300 gives loadingTime 300.
     */
    public Ringtone setLoading(boolean loading) {
        if (loading) {
            this.loadingTime = System.currentTimeMillis();
        } else if (loadingTime > 0) {
            this.loadingTime = System.currentTimeMillis() - loadingTime;
        }
        this.isLoading = loading;
        return this;
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }

    @Override
    public String toString() {
        // Caches the hash so it is part of the serialized output
        this.getHash();
        return new Gson().toJson(this, Ringtone.getType());
    }

    public Ringtone url(String url) {
        this.url = url;
        return this;
    }

    public String url() {
        return getUrl();
    }
}
