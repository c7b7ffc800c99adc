/*
 * Event object for a tab change, carrying a message and a position that defaults to 0.
 */
package com.veldavia.veryfunny.ringtone.model;

public class ModelChangeTab {
    private final String message;
    private int position = 0;

    public ModelChangeTab(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns this, so a position can be chained onto the constructor.
     */
    public ModelChangeTab position(int position) {
        this.position = position;
        return this;
    }
}
