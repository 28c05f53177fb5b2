package com.dorbefen.cordova.bggeo;

import android.content.Context;

/**
 * One log entry as the log server takes it, serialised with Gson.
 */
final class JSON {
    int version;
    String level;
    String name;
    String data;
    Device device;

    public JSON(int version, String level, String name, String data, Context context) throws NoSuchFieldException, IllegalAccessException {
        this.version = version;
        this.level = level;
        this.name = name;
        this.data = data;
        this.device = new Device(context);
    }
}
