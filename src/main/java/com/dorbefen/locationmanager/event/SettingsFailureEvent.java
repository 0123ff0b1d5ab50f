/*
 * Carries a title and a message describing a settings failure, as public final fields set once.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String title;
    public final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
