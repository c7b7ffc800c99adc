/*
 * Chains a cause under a message built from the stored country, the given text and the cause's
 * message.
 */
package com.veldavia.veryfunny.ringtone;

public class CountryException extends Exception {
    public CountryException(String msg, Throwable e) {
        super("Country: " + AppPreferences.getInstance().getCountry() + " msg: " + msg + " :: " + e.getMessage(), e);
    }
}
