package com.veldavia.veryfunny.ringtone;

/**
 * Keeps the ApiConfig it was built with.
 */
class ConfigBinding extends com.google.gson.reflect.TypeToken<ApiConfig> {
    final ApiConfig config;

    ConfigBinding(ApiConfig config) {
        this.config = config;
    }
}
