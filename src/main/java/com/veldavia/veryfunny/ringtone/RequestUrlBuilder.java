package com.veldavia.veryfunny.ringtone;

/**
 * Extends ApiConfig.TemplatedRequest, which is an inner class of ApiConfig, so an enclosing config
 * is required.
 */
class RequestUrlBuilder extends ApiConfig.TemplatedRequest {
    final ApiConfig config;
    final String extra;

    RequestUrlBuilder(ApiConfig config, String formatTemplate, String extra) {
        // An inner superclass needs a qualified super call that names its enclosing ApiConfig.
        config.super(formatTemplate);
        this.config = config;
        this.extra = extra;
    }

    @Override
    public String getLabel() {
        ApiConfig instance = ApiConfig.getInstance();
        // Formats the template with extra, language, device id and installation id in that order,
        // then prefixes the domain. For example, "/t/%s/%s/%s/%s" with extra "a" gives domain +
        // "/t/a/<lang>/<device>/<install>".
        return instance.getDomain() + String.format(this.formatTemplate, this.extra, instance.langCountry, MainApplication.deviceId, RingtoneUtils.fetchInstallationId(this.config.getContext()));
    }
}
