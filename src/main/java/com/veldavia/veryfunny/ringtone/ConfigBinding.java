/*
 * Binds a Gson TypeToken for ApiConfig to a specific config object.
 */
package com.veldavia.veryfunny.ringtone;

import com.google.gson.reflect.TypeToken;

class ConfigBinding extends TypeToken<ApiConfig> {
    final ApiConfig config;

    ConfigBinding(ApiConfig config) {
        this.config = config;
    }
}
