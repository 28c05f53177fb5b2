package com.dorbefen.tslocationmanager;

/**
 * Stand-in for the location library's string-hiding helper. The library's own strings are kept
 * hidden: each call returns its argument as it is, and nothing is decoded.
 */
public final class Application {

    private Application() {
    }

    public static String decode(String value) {
        return value;
    }

    public static String wxhuHyGAjh(String value) {
        return value;
    }

    public static String decodeString(String value) {
        return value;
    }
}
