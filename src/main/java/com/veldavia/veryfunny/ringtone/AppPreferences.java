/*
 * Wraps one private SharedPreferences file as a process-wide singleton with typed getters and a
 * generic put that commits synchronously. Some values (country, email, ad style and the log-play
 * and play-handler flags) are read lazily from the file and then cached in fields. Later writes
 * through put are not seen by those getters until the field is reset or the cache is cleared.
 * isRandomAds builds on the cached ad style, and getDomain falls back to ApiConfig.DEFAULT_DOMAIN
 * unless the getfulldata flag is set.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class AppPreferences {
  private SharedPreferences prefs;
  /**
   * Each create call replaces it. getInstance builds it lazily from MainApplication and returns
   * null while that is unavailable.
   */
  private static AppPreferences instance;

  /**
   * Boxed so that null means not yet loaded; once filled, they stay fixed for this instance.
   */
  private Boolean logPlay, playHandler;
  private String styleAds, country, email;

  private boolean randomAds;

  public static AppPreferences create(Context context) {
    instance = new AppPreferences(context);
    return instance;
  }

  public static AppPreferences getInstance() {
    if (instance == null) {
      synchronized (AppPreferences.class) {
        if (instance == null && MainApplication.getInstance() != null) {
          instance = create(MainApplication.getInstance().getApplicationContext());
        }
      }
    }
    return instance;
  }

  private AppPreferences(Context context) {
    this.prefs = context.getSharedPreferences("dev6v2funnyringv2_pref", Context.MODE_PRIVATE);

    // OT marks the country as unresolved, and getCountry replaces it on first read.
    this.country = "OT";
    this.email = "";
    this.styleAds = null;
    this.randomAds = false;

    this.playHandler = null;
  }

  public int getInt(String key, int defaultVal) {
    return prefs.getInt(key, defaultVal);
  }

  public long getLong(String key, Long defaultVal) {
    return prefs.getLong(key, defaultVal);
  }

  public AppPreferences put(String key, Object object) {
    SharedPreferences.Editor editor = edit();

    // Null removes the key. A type outside Boolean, String, Float, Integer and Long writes
    // nothing, yet the commit still runs.
    if (object == null) {
      editor.remove(key);
    } else {
      if (object instanceof Boolean) {
        editor.putBoolean(key, (Boolean) object);
      } else if (object instanceof String) {
        editor.putString(key, String.valueOf(object));
      } else if (object instanceof Float) {
        editor.putFloat(key, (Float) object);
      } else if (object instanceof Integer) {
        editor.putInt(key, (Integer) object);
      } else if (object instanceof Long) {
        editor.putLong(key, (Long) object);
      }
    }
    editor.commit();
    return this;
  }

  public String getString(String key, String defaultValue) {
    return prefs.getString(key, defaultValue);
  }

  public Set<String> getStringSet(String key, Set<String> defaultValue) {
    // Copies the stored set, so callers can change the result without touching the set held by
    // SharedPreferences.
    return new HashSet<>(prefs.getStringSet(key, defaultValue));
  }

  public void clearStyleCache() {
    this.styleAds = null;
  }

  public void putBoolean(String key, Boolean value) {
    put(key, value);
  }

  public boolean getBoolean(String key){
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return prefs.getBoolean(key, defaultValue);
  }

  public SharedPreferences.Editor edit() {
    return prefs.edit();
  }

  public AppPreferences putStringSet(String key, Set<String> value) {
    edit().putStringSet(key, value).commit();
    return this;
  }

  public String getString(String key) {
    return getString(key, "");
  }

  public synchronized String getStyleAds() {
    if (this.styleAds == null) {
      this.styleAds = getString("STYLE_ADS_KEY", "admob_validate");
    }
    return this.styleAds;
  }

  public Set<String> getStringSet(String key) {
    return getStringSet(key, new HashSet<String>());
  }

  public synchronized String getCountry() {
    // While the cached value is OT, it reloads from setting_country with the detected code as
    // default. setCountry changes only this field and does not persist it.
    if ("OT".equalsIgnoreCase(this.country)) {
      this.country = getString("setting_country", MainApplication.detectCountryCode());
    }
    return this.country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public synchronized String getEmail() {
    if (TextUtils.isEmpty(email)) {
      this.email = getString("user_email_key", "");
    }
    return this.email;
  }

  public void setEmail(String email) {
    // A blank email is not written, so the stored value survives and getEmail reloads it once the
    // field is empty. A non-blank email is stored trimmed, while the field keeps it untrimmed.
    if (!TextUtils.isEmpty(email)) {
      put("user_email_key", email.trim());
    }
    this.email = email;
  }

  public String getDomain() {
    if (isFullData()) {
      return getString("setting_domain", ApiConfig.DEFAULT_DOMAIN);
    } else {
      return ApiConfig.DEFAULT_DOMAIN;
    }
  }

  public SharedPreferences getPreferences() {
    return prefs;
  }

  public boolean isFullData(){
    return getBoolean("getfulldata");
  }

  public synchronized boolean isLogPlay() {
    if (this.logPlay == null) this.logPlay = getBoolean("log_play");
    return this.logPlay;
  }

  public boolean isPlayHandler() {
    if (this.playHandler == null) {
      this.playHandler = getBoolean("play_handler", true);
    }
    return this.playHandler;
  }

  public boolean isRandomAds() {
    // With style random, each call flips the flag, so starting from false two calls return true
    // and then false. Any other style yields true only for admob_validate or only_admob. The else
    // branch reads styleAds directly and relies on getStyleAds having just filled it.
    if (getStyleAds().equals("random")) {
      // Toggle on every call
      randomAds = !randomAds;
    } else {
      randomAds = styleAds.equals("admob_validate") || styleAds.equals("only_admob");
    }
    return randomAds;
  }

  public boolean isSupportInter(){
    return getBoolean("supportInter");
  }

  public boolean isSupportIronsrc(){
    return getBoolean("supportIronsrc");
  }
}
