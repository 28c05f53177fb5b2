/*
 * Carries the type and message of a failed settings check to the subscriber that reports it.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted when the settings check fails.
 */
public class SettingsFailureEvent {
    public final String errorType;
    public final String message;

    public SettingsFailureEvent(String errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }
}
