package com.dorbefen.locationmanager.settings;

/**
 * One setting of SettingsManager: its key (the field it fills), its type (0 String, 1 Integer,
 * 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray), default and minimum, and how it is read.
 */
public class SettingEntry {
    public String key;
    public int type;
    public Object defaultValue;
    public Object minValue;
    // Name of a SettingsManager method that transforms the value, or null.
    public String setterName;
    public boolean skipJson;
    public boolean keepExisting;
}
