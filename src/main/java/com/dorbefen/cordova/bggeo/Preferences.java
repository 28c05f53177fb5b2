package com.dorbefen.cordova.bggeo;

public final class Preferences {
    public static final String SERVER_URL = "https://logs.example";
    public static final String ENDPOINT_LOG = "/api/v2/device/log";

}
