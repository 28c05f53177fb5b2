package com.dorbefen.cordova.bggeo;

public final class Preferences {
    // The system property bggeo.serverUrl points the log at another server, such as this machine's.
    public static final String SERVER_URL = System.getProperty("bggeo.serverUrl", "https://logs.example");
    public static final String ENDPOINT_LOG = "/api/v2/device/log";

}
