/*
 * Collects device identifiers from a Context in its constructor: Android ID, manufacturer, a fixed
 * platform name, serial number and OS release.
 */
package com.dorbefen.cordova.bggeo;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.lang.reflect.Field;

final class Device {
    String platform;
    String uuid;
    String version;
    String manufacturer;
    String serial;

    public Device(Context context) throws NoSuchFieldException, IllegalAccessException {

        ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

        this.uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.manufacturer = android.os.Build.MANUFACTURER;
        this.platform = "Android";

        // SERIAL is read through reflection on Build, so a missing field or denied access is
        // thrown to the caller of the constructor.
        Field field = android.os.Build.class.getField("SERIAL");
        serial = (String) field.get(null);

        version = android.os.Build.VERSION.RELEASE;

    }
}
