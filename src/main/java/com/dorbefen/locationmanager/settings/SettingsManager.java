/*
 * Holds the app's settings as static fields of one class, filled either from a JSON config or from
 * SharedPreferences. The `entries` list defines each setting: its key (which must match a field
 * name here), a type code (0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSONObject, 6
 * JSONArray), a default, an optional minimum and an optional transform method. `loadFromJson`
 * reads each present key, clamps it, passes it through the transform by reflection, stores the
 * result in the field and writes the raw value to preferences. `init` must run first because
 * nearly every method dereferences `prefs`. `checkSignature` hashes the package name and compares
 * it with a manifest meta-data value, reporting mismatches through the log and EventBus.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.verification.Verifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one set of settings is shared by the whole process through these
 * class fields.
 */
public class SettingsManager {

    public static final boolean skipCheck = false;
    public static final int oneInt = 1;
    public static final int noneValue = -1;
    public static final boolean enabledFlag = true;
    public static final boolean disabledFlag = false;
    public static final int unsetValue = -1;
    public static final boolean unusedFlag = false;
    public static final boolean persistFlag = true;
    public static final boolean overrideFlag = false;
    public static final boolean strictFlag = false;
    public static final int defaultStatus = -1;
    public static final boolean ignoreLocationMode = false;

    // Core fields, assigned from preferences or JSON config
    public static Integer batchSize;
    /**
     * These boxed fields stay null until `loadFromJson` or `persistAll` assigns them through
     * `setFieldValue`. Many getters below unbox them, so calling those getters before a load
     * throws NullPointerException.
     */
    public static String userAgent;
    public static String authToken;
    public static Boolean locationEnabled;
    public static Integer syncInterval;
    public static Boolean stopOnTerminate;
    public static Integer heartbeatInterval;
    public static JSONObject configJson;
    public static JSONObject overridesJson;
    public static JSONObject extrasJson;
    public static String projectId;
    public static String licenseKey;
    public static String apiKey;
    public static String locationProvider;
    public static Integer desiredAccuracy;
    public static Long lastUpdateTime;
    public static Boolean running;
    public static Boolean autoSync;
    public static Boolean keepAlive;
    public static Integer notificationId;
    public static Boolean debugLogs;
    public static Boolean wifiOnly;
    public static Boolean batteryOptimized;
    public static Boolean scheduled;
    public static Boolean foreground;
    public static Boolean locked;
    public static final int maxAttempts = 5;
    public static final int minAttempts = 3;
    public static Boolean trackingEnabled;
    public static Boolean started;
    public static String trackingMode;
    public static Boolean provisioned;
    public static Float distanceThreshold;
    public static Float distanceFilter;
    public static Integer maxRecords;
    public static Float speedThreshold;
    public static Long lastTimestamp;
    public static Long startTime;
    public static Integer fetchLimit;
    public static Long pollDelay;
    public static Boolean scalingDisabled;
    public static Float scalingMultiplier;
    public static Boolean foregroundEnabled;
    public static Long syncDelay;
    public static Integer retryCount;
    public static ArrayList<Integer> triggerTypes;
    public static Boolean scheduleEnabled;
    public static Integer timeout;
    public static Long intervalMs;
    public static Boolean persistEnabled;
    public static Boolean batchEnabled;
    public static Integer maxDays;
    public static Integer minAccuracy;
    public static Boolean useForegroundMode;
    public static Integer pollInterval;
    public static String primaryUrl;
    public static String secondaryUrl;
    public static String accountUrl;
    public static String baseUrl;
    public static String customUrl;
    public static String payloadTemplate;
    public static JSONArray geofences;
    public static String syncUrl;
    public static Boolean syncEnabled;
    public static String templateName;
    public static Integer batchLimit;
    /**
     * Stays null until `init` runs. Every method that reads or writes preferences depends on it.
     */
    private static SharedPreferences prefs;

    public static final int indexNone = 0;
    public static final long oneSecondMs = 1000L;
    public static final long tenSecondsMs = 10000L;
    public static final long millisPerSecond = 1000L;
    public static final boolean alwaysOn = true;
    public static final boolean forceFlag = false;
    public static final long zeroLong = 0L;
    public static final int twentyFive = 25;
    public static final long fiveSeconds = 5L;
    public static final float percentScale = 100.0F;
    public static final long retryDelayMs = 10000L;
    public static final int seventyFive = 75;
    public static final boolean debugMode = false;
    public static final int zeroInt = 0;
    /**
     * These string constants are resolved through `Application.decodeString` once, when the class
     * is initialized.
     */
    public static final String storeKey = Application.decodeString("");
    public static final String defaultPrefsName = Application.decodeString("");
    public static final String defaultPrefsKey = Application.decodeString("");
    public static final String defaultName = "";
    public static final String configPrefix = Application.decodeString("");
    public static final String notifyTitle = Application.decodeString("");
    public static final String defaultTitle = "";
    public static final String defaultBody = "";
    public static final String channelId = Application.decodeString("");
    public static final String emptyTag = "";
    public static final String logTag = Application.decodeString("");
    private static final String privateTag = Application.decodeString("");
    public static final String apiPath = Application.decodeString("");
    public static final String blankValue = "";
    public static final String nullText = "";
    public static final Float maxAccuracy = 100.0F;

    /**
     * The order of this list is the order in which settings are loaded, reset and exported. Each
     * entry's key must equal the name of a static field of this class, because `setFieldValue`
     * finds the field by that key.
     */
    public static ArrayList<SettingEntry> entries = new ArrayList<>();
    /**
     * Holds the keys found in the most recent JSON passed to `loadFromJson`. It is cleared at the
     * start of each load and queried by `wasApplied`.
     */
    public static ArrayList<String> appliedKeys = new ArrayList<>();
    /**
     * When true, `isLocationEnabled` reports false whatever `locationEnabled` holds.
     */
    private static boolean forceOff = false;
    /**
     * Set by `markReady` once `checkSignature` has obtained a digest. It is one of the conditions
     * `ensureDefaults` checks before resetting settings.
     */
    private static boolean ready = false;
    private static boolean checkedFlag = false;
    private static boolean pendingCheck = false;
    /**
     * Set by `readMetaData` only when the manifest value is found, and not reset anywhere in this
     * class.
     */
    private static boolean hasMetaData = false;
    /**
     * Cached by `checkSignature`. While true, `reportFailure` replaces the texts it is given with
     * fixed strings.
     */
    private static boolean debuggable = false;
    /**
     * Set to true at the end of `loadFromJson`, even when some entries failed to read.
     */
    private static boolean loaded = false;

    public static final Float minDistance = 10.0F;
    public static final Integer defaultInterval = 60;
    public static final Float defaultScale = 1.0F;
    public static final Integer defaultLimit = 25;
    public static final Boolean defaultFlag = false;
    public static final Integer zeroCount = 0;
    public static final Integer defaultTimeoutMs = 60000;
    public static final Integer defaultAccuracy = 0;
    public static final String nullValue = null;
    public static Boolean debugEnabled = false;
    /**
     * `loadFromJson` pushes `logLevel` and `maxHistory` into TSLog after every load, so these
     * defaults apply until a config overrides them.
     */
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;

    private static String getProjectId() {
        return projectId;
    }

    private static String getLicenseKey() {
        // Expects `licenseKey` to be assigned. An empty key is reported as null, so callers only
        // need to test for null.
        return !licenseKey.isEmpty() ? licenseKey : null;
    }

    private static String getApiKey() {
        return !apiKey.isEmpty() ? apiKey : null;
    }

    private static boolean isForceOff() {
        return forceOff;
    }

    private static boolean isLocationEnabled() {
        // `forceOff` takes priority: for example, with `locationEnabled` true and `forceOff` true
        // the result is false.
        return locationEnabled && !forceOff;
    }

    private static Integer getSyncInterval() {
        return syncInterval;
    }

    private static boolean isStopOnTerminate() {
        // Unboxes the field, so it requires a value to have been loaded first.
        return stopOnTerminate;
    }

    private static int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static String getLocationProvider() {
        // Fall back to the default provider when the configured one is not recognised
        if (!locationProvider.equalsIgnoreCase(Application.decodeString(""))
                && !locationProvider.equalsIgnoreCase(Application.decodeString(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + locationProvider));
            locationProvider = Application.decodeString("");
        }
        return locationProvider;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static int getMaxDays() {
        return maxDays;
    }

    private static boolean isStarted() {
        return started;
    }

    private static boolean usesForegroundMode() {
        // Always enabled from Android O (API 26) on
        if (Build.VERSION.SDK_INT >= 26) {
            useForegroundMode = true;
        }
        return useForegroundMode;
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static long getIntervalMs() {
        return intervalMs;
    }

    private static long getPollDelay() {
        return pollDelay;
    }

    private static long getLastTimestamp() {
        return lastTimestamp;
    }

    private static long getStartTime() {
        return startTime;
    }

    private static Integer getFetchLimit() {
        return fetchLimit;
    }

    private static Integer getTimeout() {
        return timeout;
    }

    private static boolean isKeepAlive() {
        return keepAlive;
    }

    private static boolean isDebugLogs() {
        return debugLogs;
    }

    private static boolean isWifiOnly() {
        return wifiOnly;
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    private static boolean isScheduled() {
        return scheduled;
    }

    private static boolean isForeground() {
        return foreground;
    }

    private static float scaleDistance(float input) {
        // Returns the plain `distanceFilter` when the input is zero or negative, or when scaling
        // is disabled. Otherwise the filter grows linearly with the number of 5-unit steps in the
        // input.
        if (!(input <= 0.0F) && !isScalingDisabled()) {
            // Round to the nearest step of 5 and grow the base distance with it
            double value = input;
            // Adding 0.5 before the floor rounds `input/5` to the nearest whole step, and the
            // trailing `*5/5` leaves that count unchanged. For input 12: 2.4+0.5=2.9, floored to
            // 2, so with `distanceFilter` 10 and `scalingMultiplier` 0.5 the result is
            // 10+10*0.5*2=20. For input 1 the step count is 0, so the result is 10.
            float rounded = (float) (Math.floor(value / 5.0 + 0.5) * 5.0 / 5.0);
            float steps = rounded < 0.0F ? 0.0F : rounded;
            return distanceFilter + distanceFilter * scalingMultiplier * steps;
        }
        return distanceFilter;
    }

    private static Boolean wasApplied(String key) {
        return appliedKeys.contains(key);
    }

    /**
     * Reads one setting back from preferences using the getter that matches the entry's type code.
     * A string returns at once. A stored value of another type, or a default of the wrong boxed
     * class, raises ClassCastException and falls back to the default. An unknown type code yields
     * null.
     */
    private static Object readPreference(SettingEntry entry) {
        Object value = null;
        try {
            switch (entry.type) {

                case 0:
                    value = prefs.getString(entry.key,
                            entry.defaultValue == null ? null : entry.defaultValue.toString());
                    return value;

                case 1:
                    value = prefs.getInt(entry.key, (Integer) entry.defaultValue);
                    break;

                case 2:
                    value = prefs.getFloat(entry.key, (Float) entry.defaultValue);
                    break;

                case 3:
                    value = prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                    break;

                case 4:
                    value = prefs.getLong(entry.key, (Long) entry.defaultValue);
                    break;

                case 5:
                    try {
                        // JSON settings are stored as text, so they are reparsed here. This
                        // requires a non-null default for types 5 and 6. Unparseable text is
                        // logged and replaced by an empty object.
                        value = new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("") + entry.key));
                        e.printStackTrace();
                        value = new JSONObject();
                    }
                    break;

                case 6:
                    try {
                        value = new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("") + entry.key));
                        e.printStackTrace();
                        value = new JSONArray();
                    }

                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + entry.key + Application.decodeString("")));
            value = entry.defaultValue;
        }
        return value;
    }

    /**
     * Turns a raw value into what is stored in the field. A null value becomes the entry's
     * default, and with no `setterName` the value passes through unchanged. Otherwise it looks up
     * a static method of this class with that name, taking the boxed type that matches the entry's
     * type code, and returns whatever that method returns.
     */
    private static Object invokeTransform(Object value, SettingEntry entry) {
        if (value == null) {
            value = entry.defaultValue;
        }
        if (entry.setterName == null) {
            return value;
        }
        try {

            Method transform = null;
            switch (entry.type) {
                case 0:
                    transform = SettingsManager.class.getDeclaredMethod(entry.setterName, String.class);
                    break;
                case 1:
                    transform = SettingsManager.class.getDeclaredMethod(entry.setterName, Integer.class);
                    break;
                case 2:
                    transform = SettingsManager.class.getDeclaredMethod(entry.setterName, Float.class);
                    break;
                case 4:
                    transform = SettingsManager.class.getDeclaredMethod(entry.setterName, Long.class);
                    break;
            }

            if (transform != null) {
                transform.setAccessible(true);
            }
            // Types 3, 5 and 6 have no method lookup above, so when they name a transform the
            // default is returned instead of the value. A failed lookup or call is logged and
            // yields null, which the caller then stores.
            return (transform != null) ? transform.invoke(SettingsManager.class, value) : entry.defaultValue;

        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Callers must first check that the key exists, because `json.get` throws JSONException for a
     * missing key. A JSON null (JSONObject.NULL equals null) returns the default. Types 1 to 4 are
     * coerced with the typed getters, while types 0, 5 and 6 keep the raw object.
     */
    private static Object readFromJson(JSONObject json, SettingEntry entry) throws JSONException {
        Object value = json.get(entry.key);
        if (value.equals(null)) {
            return entry.defaultValue;
        }

        try {
            switch (entry.type) {
                case 1:
                    value = json.getInt(entry.key);
                    break;
                case 2:
                    value = (float) json.getDouble(entry.key);
                    break;
                case 3:
                    value = json.getBoolean(entry.key);
                    break;
                case 4:
                    value = json.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            // Coercion failures do not abort the load: for example, an int setting given "abc"
            // makes `getInt` throw, and the entry's default is returned after a warning.
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + entry.key +
                    Application.decodeString("") + value + Application.decodeString("") +
                    entry.defaultValue + Application.decodeString("")));
            return entry.defaultValue;
        }

        // Enforce minimum values from the setting definition
        if (entry.minValue == null) {
            return value;
        }
        Object minimum = null;
        switch (entry.type) {
            case 1:
                if ((Integer) value < (Integer) entry.minValue) {
                    minimum = entry.minValue;
                }
                break;
            case 2:
                if ((Float) value < (Float) entry.minValue) {
                    minimum = entry.minValue;
                }
                break;
            case 4:
                if ((Long) value < (Long) entry.minValue) {
                    minimum = entry.minValue;
                }
                break;
        }

        if (minimum != null) {
            TSLog.logger.warn(TSLog.warn(
                    Application.decodeString("") + entry.key + Application.decodeString("") + value + Application.decodeString("") + minimum));
            value = minimum;
        }

        return value;
    }

    /**
     * Updates the field and queues an asynchronous preference write with `apply`.
     */
    private static void setLastUpdateTime(long time) {
        lastUpdateTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decodeString(""), lastUpdateTime);
        editor.apply();
    }

    /**
     * Must be called before any method that touches preferences. It opens the private preferences
     * file and then runs `Verifier.verify` with the same context.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
        Verifier.verify(context);
    }

    /**
     * Like the other persisting setters here, it updates the in-memory field and queues the
     * preference write with `apply`, which does not block.
     */
    private static void setStarted(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        started = value;
        editor.putBoolean(Application.decodeString(""), value);
        editor.apply();
    }

    private static void setDistanceThreshold(Float value) {
        distanceThreshold = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decodeString(""), distanceThreshold);
        editor.apply();
    }

    /**
     * Changes only the field. Nothing is written to preferences here.
     */
    private static void setTimeout(Integer value) {
        timeout = value;
    }

    /**
     * Mirrors `readPreference`: JSON types are stored as their string form so they can be reparsed
     * later. Types 1 to 4 unbox the value, so it must be non-null. A null string is passed to
     * `putString`, which Android treats as removing the key. An unknown type code writes nothing.
     */
    private static void writeToEditor(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                editor.putString(entry.key, (value == null) ? null : value.toString());
                break;
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;

            case 5:
                editor.putString(entry.key, value.toString());
                break;
            case 6:
                editor.putString(entry.key, value.toString());
                break;
        }
    }

    /**
     * Logs a boxed message with `Log.i` and posts a SettingsFailureEvent on the default EventBus
     * so subscribers can react. Because `debuggable` is refreshed only by `checkSignature`, the
     * text substitution reflects the last signature check.
     */
    private static void reportFailure(String errorType, String message) {
        if (debuggable) {
            errorType = Application.decodeString("");
            message = Application.decodeString("");
        }
        StringBuffer error = new StringBuffer();
        error.append(TSLog.header(errorType));
        error.append(TSLog.boxRow(message));
        Log.i(Application.decodeString(""), error.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(errorType, message));
    }

    /**
     * A partial update: settings whose keys are absent from the JSON, or whose entries are marked
     * `skipJson`, keep their current field and preference values. The field receives the
     * transformed value while preferences receive the raw one. All preference writes share one
     * editor.
     */
    private static void loadFromJson(JSONObject json) {
        appliedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = indexNone; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            // Skip entries excluded from JSON config
            if (entry.skipJson) {
                continue;
            }
            // Skip if the key is not present
            if (!json.has(entry.key)) {
                continue;
            }

            try {

                // The key is recorded before reading, so a key whose read throws JSONException
                // still counts as applied.
                appliedKeys.add(entry.key);

                // Read the primitive
                Object value = readFromJson(json, entry);
                // Write the transformed value to memory
                setFieldValue(invokeTransform(value, entry), entry);

                // Write the raw value to the prefs editor
                writeToEditor(value, entry, editor);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Reads `logLevel` and `maxHistory` after the loop, so values set by this same load take
        // effect at once.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        // One `apply` commits all the queued writes together, asynchronously.
        editor.apply();

        loaded = true;
    }

    private static void setTrackingEnabled(boolean value) {
        trackingEnabled = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""), value);
        editor.apply();
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static boolean isLocked() {
        return locked;
    }

    private static Integer getMinAccuracy() {
        return minAccuracy;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static ArrayList<Integer> getTriggerTypes() {
        return triggerTypes;
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static long getSyncDelay() {
        return syncDelay;
    }

    private static boolean isScheduleEnabled() {
        return scheduleEnabled;
    }

    private static Integer getPollInterval() {
        return pollInterval;
    }

    private static String getPrimaryUrl() {
        return primaryUrl;
    }

    private static String getSecondaryUrl() {
        return secondaryUrl;
    }

    private static String getAccountUrl() {
        return accountUrl;
    }

    private static String getBaseUrl() {
        return baseUrl;
    }

    private static String getCustomUrl() {
        // An empty custom URL falls back to `baseUrl`. A null `customUrl` cannot be handled by the
        // `isEmpty` call.
        return !customUrl.isEmpty() ? customUrl : baseUrl;
    }

    private static String getPayloadTemplate() {
        return payloadTemplate;
    }

    private static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static boolean isBatchEnabled() {
        // Requires both the flag and a non-zero `batchSize`: a batch size of 0 disables batching
        // even when `batchEnabled` is true.
        return batchEnabled && batchSize.intValue() != 0;
    }

    private static Integer getNotificationId() {
        return notificationId;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static String getSyncUrl() {
        return syncUrl;
    }

    private static String getTemplateName() {
        return templateName;
    }

    private static Integer getBatchLimit() {
        return batchLimit;
    }

    private static void markReady() {
        ready = true;
    }

    /**
     * Maps a code to a result: 100 gives 104, 1000 or 3000 gives 105, and -2, -1 or 0 gives 100.
     * 10 and every other value give 102, so for example 7 also resolves to 102.
     */
    private static Integer resolveResult(Integer code) {
        int value = code;
        if (value != 10) {
            if (value == 100) {
                return 104;
            }
            if (value == 1000 || value == 3000) {
                return 105;
            }
            switch (value) {
                case -2:
                case -1:
                case 0:
                    return 100;
                default:
                    break;
            }
        }
        return 102;
    }

    private static void noop() {}

    private static void setDistanceFilter(float value) {
        distanceFilter = value;
    }

    /**
     * Finds the static field named by the entry key. The first argument to `set` is ignored for
     * static fields, and no `setAccessible` is needed because the caller is this same class. A
     * missing field is logged and the value dropped. A value of the wrong type raises
     * IllegalArgumentException, which is not caught here.
     */
    private static void setFieldValue(Object value, SettingEntry entry) {
        try {
            Field field = SettingsManager.class.getDeclaredField(entry.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("") + entry.key));
            e.printStackTrace();
        }
    }

    private static void setTrackingMode(String value) {
        trackingMode = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decodeString(""), trackingMode);
        editor.apply();
    }

    private static void setProvisioned(boolean value) {
        provisioned = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""), value);
        editor.apply();
    }

    /**
     * Delegates the whole decision to `Verifier.isBypassed`.
     */
    public static boolean hasPermission(Context context) {
        return Verifier.isBypassed(context);
    }

    /**
     * Every case returns the value it received, so the result equals the input for any non-null
     * code. A null code fails when it is unboxed for the switch.
     */
    private static Integer normalizeCode(Integer code) {
        switch (code) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return code;
        }
    }

    /**
     * Resets settings to their defaults. An entry is kept only when preferences already hold its
     * key and the entry is marked `keepExisting`; otherwise its default is transformed into the
     * field and written raw to preferences. This does not set `loaded`.
     */
    static private void persistAll() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = indexNone; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            if (!prefs.contains(entry.key) || !entry.keepExisting) {
                // Write the transformed default to memory
                setFieldValue(invokeTransform(entry.defaultValue, entry), entry);
                // Write the raw default to the prefs editor
                writeToEditor(entry.defaultValue, entry, editor);
            }
        }
        editor.apply();
    }

    private static void setUserAgent(String value) {
        userAgent = value;
    }

    private static void setForceOff(boolean value) {
        forceOff = value;
    }

    private static boolean validate(Context context) {
        return checkSignature(context);
    }

    /**
     * The first pattern is a regular expression whose matches are removed before the text is
     * split. Five recognised names, compared case-insensitively, map to the codes 0, 1, 2, 8 and
     * 7.
     */
    private static ArrayList<Integer> parseTriggerTypes(String value) {
        ArrayList<Integer> types = new ArrayList<>();
        for (String name : Arrays.asList(value.replaceAll(Application.decodeString(""), "")
                .split(Application.decodeString("")))) {
            int type;
            if (name.equalsIgnoreCase(Application.decodeString(""))) {
                type = 0;
            } else if (name.equalsIgnoreCase(Application.decodeString(""))) {
                type = 1;
            } else if (name.equalsIgnoreCase(Application.decodeString(""))) {
                type = 2;
            } else if (name.equalsIgnoreCase(Application.decodeString(""))) {
                type = 8;
            } else {
                // Unknown names are logged and skipped
                if (!name.equalsIgnoreCase(Application.decodeString(""))) {
                    // Unrecognised names are logged and skipped, so the result can be shorter than
                    // the input list. Duplicates and input order are kept.
                    TSLog.logger.warn(TSLog.error(Application.decodeString("") + name));
                    continue;
                }
                type = 7;
            }
            types.add(type);
        }
        return types;
    }

    /**
     * Exports the stored preferences through `toJson`, indented by two spaces. A serialization
     * failure only drops the body.
     */
    private static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decodeString("")));
        try {
            sb.append(SettingsManager.toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());
    }

    /**
     * When `pendingCheck` is set, only the signature check runs, and its result is ignored.
     * Otherwise, in a non-debuggable app, defaults are reapplied unless `ready`, `checkedFlag` and
     * `hasMetaData` are all true.
     */
    private static void ensureDefaults(Context context) {
        if (pendingCheck) {
            checkSignature(context);
        } else if (!isDebuggable(context) && (!ready || !checkedFlag || !hasMetaData)) {
            persistAll();
        }
    }

    /**
     * Exports what is stored in preferences, not the in-memory fields, and includes only keys that
     * preferences actually contain.
     */
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = indexNone; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);

            if (!prefs.contains(entry.key)) {
                continue;
            }

            Object value = readPreference(entry);

            // Stored floats are exported as doubles
            if (entry.type == 2) {
                // Converting the float through its string keeps the short decimal form: 0.1f
                // becomes "0.1" and then 0.1, rather than the widened 0.10000000149.
                value = Double.valueOf(value.toString());
            }

            try {
                json.put(entry.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decodeString("") + entry.key + Application.decodeString("")), e);
            }
        }
        return json;
    }

    /**
     * Refreshes `debuggable` first so that any `reportFailure` in this call uses the current
     * value. A missing manifest value or an unavailable digest algorithm fails at once.
     */
    private static boolean checkSignature(Context context) {
        debuggable = isDebuggable(context);

        String packageName = context.getPackageName();
        String actualSignature = readMetaData(context);

        if (actualSignature == null) {
            reportFailure(Application.decodeString(""), Application.decodeString(""));
            return false;
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(Application.decodeString(""));
        } catch (Exception e) {
            reportFailure(Application.decodeString(""), packageName);
            return false;
        }

        // Runs once a digest exists but before the comparison, so `ready` becomes true even when
        // the comparison then fails.
        markReady();

        try {
            String inputString = packageName + Application.decodeString("") +
                    Application.decodeString("");
            byte[] digest = md.digest(inputString.getBytes(Application.decodeString("")));
            // The format's count is built from twice the digest length. The digest is read as a
            // non-negative BigInteger, and the comparison ignores case.
            String expectedSignature = String.format(Application.decodeString("") +
                    2 * digest.length + Application.decodeString(""), new BigInteger(1, digest));
            if (expectedSignature.equalsIgnoreCase(actualSignature)) {
                return true;
            }
        } catch (Exception e) {
            // An encoding or formatting error is only logged and then falls through to the failure
            // report below.
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
        }

        reportFailure(Application.decodeString(""), packageName);
        return false;
    }

    private static Float getDistanceThreshold() {
        return distanceThreshold;
    }

    /**
     * Returns null when the package cannot be found or the meta-data key has no string value.
     * `hasMetaData` is set only on success.
     */
    static private String readMetaData(Context context) {
        try {
            String packageName = context.getPackageName();
            String key = Application.decodeString("");
            PackageManager packman = context.getPackageManager();
            ApplicationInfo appInfo = packman.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String sig = appInfo.metaData.getString(key);
            if (sig == null) {
                return null;
            }
            hasMetaData = true;
            return sig;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    static private boolean isDebuggable(Context context) {
        boolean isDebuggable = false;
        PackageManager pm = null;
        ApplicationInfo applicationInfo = null;
        String packageName = context.getPackageName();

        try {
            // Reads an ApplicationInfo flag constant by reflection and tests it against the app's
            // flags. The first argument to `getInt` is ignored for a static field.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
            pm = context.getPackageManager();
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            isDebuggable =  (0 != (applicationInfo.flags & flagField.getInt(flagField)));
        } catch (PackageManager.NameNotFoundException e) {
            // Treated as not debuggable
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return isDebuggable;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    private static boolean isRunning() {
        return running;
    }

    private static boolean isPersistEnabled() {
        return persistEnabled;
    }

    private static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private static boolean isProvisioned() {
        return provisioned;
    }

    private static String getTrackingMode() {
        return trackingMode;
    }

    private static boolean matchesTrackingMode() {
        // Compares case-insensitively and needs `trackingMode` to be loaded, since it is
        // dereferenced directly.
        return trackingMode.equalsIgnoreCase(Application.decodeString(""));
    }

    private static boolean isScalingDisabled() {
        return scalingDisabled;
    }

    private static float getDistanceFilter() {
        return distanceFilter;
    }

    private static float getScalingMultiplier() {
        return scalingMultiplier;
    }

    private static boolean isForegroundEnabled() {
        return foregroundEnabled;
    }

    private static String getUserAgent() {
        return userAgent;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static JSONObject getOverridesJson() {
        return overridesJson;
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static String getAuthToken() {
        String token = authToken;
        // A null token is replaced by a fixed fallback string, so callers never receive null.
        return token == null ? Application.decodeString("") : token;
    }
}
