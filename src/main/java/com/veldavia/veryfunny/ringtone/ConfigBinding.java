package com.veldavia.veryfunny.ringtone;

/**
 * Keeps the ApiConfig it was built with.
 */
class ConfigBinding extends c.b.c.c.a_2<ApiConfig> {
    final ApiConfig config;

    ConfigBinding(ApiConfig config) {
        this.config = config;
    }
}
