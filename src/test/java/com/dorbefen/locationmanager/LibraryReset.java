package com.dorbefen.locationmanager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.location.TSLocationManager;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/**
 * Robolectric gives each test a new application, while the library's singletons outlive it:
 * this drops them so that each test starts the library anew.
 */
public final class LibraryReset {

    public static void reset() throws Exception {
        Object geolocation = take(BackgroundGeolocation.class);
        if (geolocation != null) {
            EventBus.getDefault().unregister(geolocation);
        }
        take(GeofenceDAO.class);
        take(SQLiteLocationDAO.class);
        take(TSLocationManager.class);
        take(Class.forName("com.dorbefen.locationmanager.data.sqlite.TSDatabaseHelper"));
    }

    private static Object take(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }
}
