/*
 * Keeps the location settings as static fields of one class, mirrored in SharedPreferences and
 * described by the SettingDefinition entries in settings. loadSettings walks those entries and
 * handles each key found in the incoming JSON: parseSetting coerces the value and clamps it to a
 * minimum, resolveValue may pass it through a converter method found by reflection, setFieldValue
 * assigns the static field with the same name, and writeSetting stages the unconverted value for
 * storage. applyDefaults does the same with default values. initialize chooses between
 * checkSignature, which compares a digest of the package name with a manifest meta-data value, and
 * applyDefaults. The preferences field must be set before any method that reads or writes it runs.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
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

public class SettingsManager {

    /**
     * The boxed Long, Integer, Boolean and Float settings start as null. They are filled by
     * setFieldValue, which finds them through a key equal to the field name. The unboxing getters
     * below throw NullPointerException if they run before that.
     */
    public static Long heartbeatInterval;
    public static final long SAMPLE_SECONDS = 5L;
    public static Integer batteryLevel;
    public static final float MAX_ACCURACY = 100.0f;
    public static ArrayList<Integer> activityTypes;
    public static Boolean keepAlive;
    public static final long DEFAULT_TIMEOUT_MS = 10000L;
    public static Integer accuracyLevel;
    public static final int BATTERY_THRESHOLD = 75;
    public static Long lastSyncTime;
    public static Boolean stopOnTerminate;
    public static final boolean USE_CACHE = false;
    public static Boolean geofencesEnabled;
    public static final int MODE_IDLE = 0;
    public static Integer retryCount;
    public static final boolean PERSIST_ENABLED = false;
    public static Integer desiredAccuracy;
    public static final int MODE_TRACKING = 1;
    public static String lastError;
    public static final int NO_RETRY = -1;
    public static String deviceId;
    public static Boolean syncEnabled;
    public static Integer distanceFilter;
    public static final boolean DEFAULT_ENABLED = true;
    public static Boolean debugLogging;
    public static Integer maxRecords;
    public static final boolean DEFAULT_ALLOW_WAKE = false;
    public static final int UNSET = -1;
    public static JSONObject defaultConfig;
    public static JSONObject configJson;
    public static JSONObject extrasJson;
    public static String appId;
    public static String userAgent;
    public static String apiKey;
    public static String logFilePath;
    public static final boolean ALLOW_WAKE = false;
    public static Integer notificationPriority;
    public static final boolean MOCK_ALLOWED = true;
    public static Long lastTimestamp;
    public static final boolean HARDCODED_NOTIFICATION_ICON = false;
    public static Boolean charging;
    public static final boolean DEFAULT_DEBUG_FLAG = false;
    public static Boolean scheduledState;
    public static final int DEFAULT_LIMIT = -1;
    public static Boolean startOnBoot;
    public static final boolean DEFAULT_STOPPED = false;
    public static Integer stopTimeout;
    public static Boolean tracking;
    public static Boolean providerEnabled;
    public static Boolean networkAvailable;
    /**
     * Backing store for every read and write in this class; none of the methods check it for null.
     */
    private static SharedPreferences preferences;
    public static Boolean geofenceEnabled;
    public static Boolean autoSync;
    public static Boolean motionDetect;
    public static final int MAX_RETRIES = 5;
    public static Integer locationPriority;
    public static final int MAX_ATTEMPTS = 3;
    public static Boolean channelRequired;
    public static Boolean backgroundAllowed;
    public static Integer heartbeatCount;
    public static Boolean scheduled;
    public static String sdkVersion;
    public static String serverUrl;
    public static String packageVersion;
    public static Boolean debugLogFlag;
    public static String deviceModel;
    public static Float speedOverride;
    public static String appName;
    public static final int DEFAULT_MODE = 0;
    public static Float baseRate;
    public static String notificationTitle;
    public static final long ONE_SECOND_MS = 1000L;
    public static Integer unitCount;
    public static String notificationText;
    public static final long TEN_SECONDS_MS = 10000L;
    public static Float accuracyFactor;
    public static JSONArray geofenceArray;
    public static final long DEFAULT_INTERVAL_MS = 1000L;
    public static Long maxAge;
    public static String locationProvider;
    public static final boolean VERBOSE_ALLOWED = true;
    public static Long maxLocationAge;
    public static Boolean powerSaveMode;
    public static Integer batchCount;
    public static String buildTag;
    public static final boolean DEFAULT_PAUSED = false;
    public static Long minDistance;
    public static Integer idleTimeout;
    public static Boolean lowPowerMode;
    public static final long DEFAULT_DELAY_MS = 0L;
    public static Float speedMultiplier;
    public static final int DEFAULT_BATCH_LIMIT = 25;
    public static Boolean stationary;
    public static final String IDENTIFIER = Application.ibGnl("");
    public static final String CATEGORY = Application.ibGnl("");
    public static final String DESCRIPTOR = Application.ibGnl("");
    public static final String LABEL = Application.ibGnl("");
    public static final String DEFAULT_EMPTY;
    public static final String DEFAULT_NAME;
    public static final String KEYWORD;
    public static final String DEFAULT_PROVIDER;
    public static final String DEFAULT_TEXT;
    public static final String QUALIFIER;
    private static final String INTERNAL_NAME;
    public static final String MARKER;
    public static final String DEFAULT_TIME_ZONE;
    public static final String DEFAULT_VALUE;
    public static final String TITLE;
    public static final Float DEFAULT_ACCURACY;
    /**
     * Registry of setting definitions. Its order is the order in which loadSettings, applyDefaults
     * and buildJsonSnapshot process keys.
     */
    public static ArrayList<SettingDefinition> settings;
    /**
     * Holds the keys seen by the most recent loadSettings call only, because that call clears the
     * list first. A key appears twice if two definitions share it.
     */
    public static ArrayList<String> updatedKeys;
    /**
     * Read by isSyncEnabled and isLoadedState, and written only through setLoaded.
     */
    private static boolean loaded;
    /**
     * Set by markInitialized during checkSignature once a digest instance exists; initialize reads
     * it.
     */
    private static boolean initialized;
    private static boolean isPlatformLoad;
    private static boolean verifyOnLoad;
    /**
     * Set by readMetaData only when the manifest meta-data string is found.
     */
    private static boolean hasMetaData;
    /**
     * Refreshed at the start of each checkSignature call and read by reportFailure.
     */
    private static boolean isDebugBuild;
    /**
     * Becomes true at the end of loadSettings, even when some keys failed to parse.
     */
    private static boolean settingsLoaded;
    public static final Float DEFAULT_DISTANCE;
    public static final Integer DEFAULT_INTERVAL;
    public static final Float DEFAULT_MULTIPLIER;
    public static final Integer MAX_BATCH_SIZE;
    public static final Boolean DEFAULT_DEBUG;
    public static final Integer DEFAULT_COUNT;
    public static final Integer DEFAULT_FLUSH_MS;
    public static final Integer DEFAULT_ROTATE;
    public static final String DEFAULT_PLACEHOLDER;
    public static Boolean registered;
    public static Integer logLevel;
    public static Integer maxHistory;

    static {
        DEFAULT_EMPTY = "";
        DEFAULT_NAME = "";
        KEYWORD = Application.ibGnl("");
        DEFAULT_PROVIDER = "";
        DEFAULT_TEXT = "";
        QUALIFIER = Application.ibGnl("");
        INTERNAL_NAME = Application.ibGnl("");
        MARKER = Application.ibGnl("");
        DEFAULT_TIME_ZONE = "";
        DEFAULT_VALUE = "";
        TITLE = Application.ibGnl("");
        DEFAULT_ACCURACY = 100.0f;
        settings = new ArrayList<SettingDefinition>();
        updatedKeys = new ArrayList<String>();
        loaded = false;
        initialized = false;
        isPlatformLoad = false;
        verifyOnLoad = false;
        hasMetaData = false;
        isDebugBuild = false;
        settingsLoaded = false;
        DEFAULT_DISTANCE = 10f;
        DEFAULT_INTERVAL = 60;
        DEFAULT_MULTIPLIER = 1f;
        MAX_BATCH_SIZE = 25;
        DEFAULT_DEBUG = false;
        DEFAULT_COUNT = 0;
        DEFAULT_FLUSH_MS = 60000;
        // Reads DEFAULT_COUNT, so it must stay after the assignment of DEFAULT_COUNT above;
        // otherwise it would see null.
        DEFAULT_ROTATE = DEFAULT_COUNT;
        DEFAULT_PLACEHOLDER = null;
        registered = DEFAULT_DEBUG;
        // Starting values that loadSettings hands to TSLog when the JSON contains neither setting.
        logLevel = 5;
        maxHistory = 3;
    }

    /**
     * On API 26 and later the flag is forced to true. On older releases the stored value is
     * returned, so it must already be non-null there.
     */
    private static boolean checkChannelRequired() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelRequired = true;
        }
        return channelRequired.booleanValue();
    }

    private static boolean isChargingState() {
        return charging.booleanValue();
    }

    private static long getLastTimestamp() {
        return lastTimestamp.longValue();
    }

    /**
     * Maps an empty key to null so that callers test a single "no key" value. The field itself
     * must not be null.
     */
    private static String getApiKey() {
        if (apiKey.isEmpty()) {
            return null;
        }
        return apiKey;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static String getLocationProvider() {
        return locationProvider;
    }

    private static Integer getLocationPriority() {
        return locationPriority;
    }

    /**
     * When no device id has been assigned, falls back to a fixed string from Application.ibGnl.
     */
    private static String getDeviceId() {
        return deviceId == null ? Application.ibGnl("") : deviceId;
    }

    private static String getAppId() {
        return appId;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    private static boolean getScheduled() {
        return scheduled.booleanValue();
    }

    private static String getUserAgent() {
        if (userAgent.isEmpty()) {
            return null;
        }
        return userAgent;
    }

    private static Integer getBatchCount() {
        return batchCount;
    }

    private static long getMaxAgeMs() {
        return maxAge.longValue();
    }

    /**
     * Only two values, compared without case, are accepted. Any other path is logged as a warning
     * and replaced by a fixed value, and that replacement is written back to the field.
     */
    private static String getLogFilePath() {
        if (!logFilePath.equalsIgnoreCase(Application.ibGnl(""))
                && !logFilePath.equalsIgnoreCase(Application.ibGnl(""))) {
            TSLog.logger.warn(TSLog.warn(Application.ibGnl("") + logFilePath));
            logFilePath = Application.ibGnl("");
        }
        return logFilePath;
    }

    private static int getLogLevel() {
        return logLevel.intValue();
    }

    private static int getMaxHistory() {
        return maxHistory.intValue();
    }

    private static int getMaxRecords() {
        return maxRecords.intValue();
    }

    private static int getRetryCount() {
        return retryCount.intValue();
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getBatteryLevel() {
        return batteryLevel;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    private static String getAppName() {
        return appName;
    }

    private static String getNotificationText() {
        return notificationText;
    }

    private static Integer getHeartbeatCount() {
        return heartbeatCount;
    }

    private static String getNotificationTitle() {
        // An empty title falls back to appName, which may itself be null.
        if (notificationTitle.isEmpty()) {
            return appName;
        }
        return notificationTitle;
    }

    /**
     * Scales baseRate by the number of 5-unit steps in speed. For example, with baseRate 1 and
     * speedMultiplier 1, a speed of 12 gives a step count of 2 and a result of 3.
     */
    private static float getAdjustedSpeed(float speed) {
        // A non-positive speed, or low-power mode, returns the bare base rate without scaling.
        if (speed <= 0 || isLowPowerMode()) {
            return baseRate;
        }
        // Rounds speed/5 half up; the later *5.0 and /5.0 cancel out. Speed 12: 2.4 + 0.5 gives
        // floor 2. Speed 13: 2.6 + 0.5 gives floor 3.
        float round = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
        if (round < 0) {
            round = 0;
        }
        return baseRate + (baseRate * speedMultiplier * round);
    }

    private static long getHeartbeatInterval() {
        return heartbeatInterval.longValue();
    }

    /**
     * Returns true if the setting identified by key was updated
     *
     * @param key the name of the setting to check
     * @return boolean true if the setting was updated
     */
    private static Boolean isSettingUpdated(String key) {
        // Linear search of the list. It answers only for the last loadSettings call.
        return updatedKeys.contains(key);
    }

    /**
     * Loads value with the correct datatype according to setting type
     *
     * @param s SettingDefinition with information about how read setting
     * @return Object  A JSONObject, JSONArray, boolean, String, int, float, or long
     */
    private static Object readSetting(SettingDefinition s) {
        Object out = null;
        try {
            // Type codes: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSON object text, 6
            // JSON array text. Codes 1 to 4 need a non-null default, because the default is
            // unboxed here.
            switch (s.type) {
                case 0: // String
                    return preferences.getString(s.key, s.defaultValue != null ? s.defaultValue.toString() : null);
                case 1: // Integer
                    // A stored value of another type, or a default of the wrong boxed type, raises
                    // ClassCastException. The catch below then returns the definition's default.
                    return preferences.getInt(s.key, (Integer) s.defaultValue);
                case 2: // Float
                    return preferences.getFloat(s.key, (Float) s.defaultValue);
                case 3: // Boolean
                    return preferences.getBoolean(s.key, (Boolean) s.defaultValue);
                case 4: // Long
                    return preferences.getLong(s.key, (Long) s.defaultValue);
                case 5: // JSONObject
                    try {
                        // JSON settings are stored as text and re-parsed on every read. They need
                        // a non-null default, whose toString is used when the key is absent.
                        return new JSONObject(preferences.getString(s.key, s.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.ibGnl("") + s.key));
                        // Unparseable stored JSON yields an empty object, so callers never receive
                        // null for this type.
                        out = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6: // JSONArray
                    try {
                        return new JSONArray(preferences.getString(s.key, s.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.ibGnl("") + s.key));
                        out = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
                // Unknown type codes read nothing and return null.
                default:
                    return out;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.ibGnl("") + s.key + Application.ibGnl("")));
            out = s.defaultValue;
        }
        return out;
    }

    /**
     * Returns the value unchanged when the definition names no converter; a null value is first
     * replaced by the default. Otherwise it calls the static method of that name that takes the
     * boxed type matching def.type. For example, a type-1 definition naming translateAccuracy
     * would turn 100 into PRIORITY_LOW_POWER.
     */
    private static Object resolveValue(Object value, SettingDefinition def) {
        if (value == null) {
            value = def.defaultValue;
        }
        if (def.methodName == null) {
            return value;
        }
        try {
            Method method = null;
            switch (def.type) {
                case 0:
                    method = SettingsManager.class.getDeclaredMethod(def.methodName, String.class);
                    break;
                case 1:
                    method = SettingsManager.class.getDeclaredMethod(def.methodName, Integer.class);
                    break;
                case 2:
                    method = SettingsManager.class.getDeclaredMethod(def.methodName, Float.class);
                    break;
                case 4:
                    method = SettingsManager.class.getDeclaredMethod(def.methodName, Long.class);
                    break;
                default:
                    // no conversion method for other types
            }
            // The receiver argument is ignored because the converters are static.
            return (method != null) ? method.invoke(SettingsManager.class, value) : def.defaultValue;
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
        // Reached only after a reflection error has been logged; callers then assign null to the
        // field.
        return null;
    }

    /**
     * Parses the value from the Java JSON parser and ensures the
     * correct datatype is returned
     *
     * @param json Original JSONObject passed to SettingsManager load
     * @param s Setting definition
     * @return Object  The parsed value, the default for an explicit null, or the minimum when below it
     */
    private static Object parseSetting(JSONObject json, SettingDefinition s) throws JSONException {
        // Throws JSONException if the key is missing. loadSettings calls this only after json.has
        // succeeds.
        Object out = json.get(s.key);
        Object minValue = s.minValue;

        // Handle explicit null
        if (out.equals(null)) {
            return s.defaultValue;
        }

        // Coerce value to correct type
        try {
            // org.json coerces where it can: a string "15" or the number 15.7 both read as 15 for
            // an Integer. Types 0, 5 and 6 keep the raw parsed object, for example a JSONObject
            // for type 5.
            switch (s.type) {
                case 1:
                    out = json.getInt(s.key);
                    break;
                case 2:
                    out = (float) json.getDouble(s.key);
                    break;
                case 3:
                    out = json.getBoolean(s.key);
                    break;
                case 4:
                    out = json.getLong(s.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.ibGnl("") + s.key + Application.ibGnl("") + out + Application.ibGnl("") + s.defaultValue + Application.ibGnl("")));
            // A value that cannot be coerced, such as "abc" for an Integer, is logged and replaced
            // by the default, and no minimum check runs.
            return s.defaultValue;
        }

        // Handle out of bounds values
        if (minValue == null) {
            return out;
        }

        // Only numeric types are clamped, and the minimum must have the same boxed type as the
        // value. With a minimum of 10, a value of 5 becomes 10, while 10 itself is kept because
        // the test is strictly less than.
        boolean isLessThanMin = false;
        switch (s.type) {
            case 1:
                isLessThanMin = (Integer) out < (Integer) minValue;
                break;
            case 2:
                isLessThanMin = (Float) out < (Float) minValue;
                break;
            case 4:
                isLessThanMin = (Long) out < (Long) minValue;
                break;
        }
        Object outOfBound = (isLessThanMin) ? minValue : null;

        if (outOfBound != null) {
            TSLog.logger.warn(TSLog.warn(Application.ibGnl("") + s.key + Application.ibGnl("") + out + Application.ibGnl("") + outOfBound));
            out = outOfBound;
        }

        return out;
    }

    /**
     * The field changes at once. apply writes to disk asynchronously, and the value is readable
     * from preferences immediately.
     */
    private static void setLastTimestamp(long timestamp) {
        lastTimestamp = timestamp;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.ibGnl(""), lastTimestamp.longValue());
        editor.apply();
    }

    /**
     * The field is assigned before unboxing, so a null argument updates the field and then throws
     * before anything is stored.
     */
    private static void setScheduled(Boolean bool) {
        SharedPreferences.Editor editor = preferences.edit();
        scheduled = bool;
        editor.putBoolean(Application.ibGnl(""), bool.booleanValue());
        editor.apply();
    }

    private static void setSpeedOverride(Float f) {
        speedOverride = f;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.ibGnl(""), speedOverride.floatValue());
        editor.apply();
    }

    private static void setAccuracyLevel(Integer num) {
        accuracyLevel = num;
    }

    /**
     * Only stages the write; the caller must apply the editor. Types 5 and 6 are stored as their
     * JSON text so that readSetting can parse them back. Unknown type codes write nothing.
     */
    private static void writeSetting(Object value, SettingDefinition s, SharedPreferences.Editor editor) {
        switch (s.type) {
            case 0:
                editor.putString(s.key, (value != null) ? value.toString() : null);
                break;
            case 1:
                editor.putInt(s.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(s.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(s.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(s.key, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(s.key, value.toString());
                break;
        }
    }

    private static void reportFailure(String title, String msg) {
        // Debug builds replace both texts with fixed strings. The event below is still posted
        // either way.
        if (isDebugBuild) {
            title = Application.ibGnl("");
            msg = Application.ibGnl("");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(title))
                .append(TSLog.boxRow(msg));

        Log.i(Application.ibGnl(""), sb.toString());

        // Lets subscribers on the default EventBus react to the failure; this method itself
        // neither throws nor stops anything.
        EventBus.getDefault().post(new SettingsFailureEvent(title, msg));
    }

    /**
     * Loads new settings from a JSONObject, overwrites only
     * those keys present in it
     *
     * @param json the new settings
     */
    private static void loadSettings(JSONObject json) {
        // Cleared first so that isSettingUpdated reflects this call only.
        updatedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < settings.size(); i++) {
            SettingDefinition s = settings.get(i);
            // Keys absent from the JSON keep their current field and stored values, as do
            // definitions marked skipOnLoad.
            if (!s.skipOnLoad && json.has(s.key)) {
                try {
                    // The key is recorded before parsing, so it stays listed even if parseSetting
                    // throws.
                    updatedKeys.add(s.key);
                    Object value = parseSetting(json, s);
                    // The field receives the converted value, but preferences store the
                    // unconverted parsed value. readSetting therefore returns the raw form, for
                    // example an accuracy code rather than a priority.
                    setFieldValue(resolveValue(value, s), s);
                    writeSetting(value, s, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so that a new log level or history size takes effect at once. It
        // uses the current field values when the JSON did not change them.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        // One apply commits every staged key together.
        editor.apply();
        settingsLoaded = true;
    }

    private static void setLoaded(boolean loadedFlag) {
        loaded = loadedFlag;
    }

    private static boolean verifySignature(Context context) {
        return checkSignature(context);
    }

    private static String getPackageVersion() {
        return packageVersion;
    }

    /**
     * Maps accuracy codes to fused-location priorities. -2, -1 and 0 give high accuracy; 10 gives
     * balanced; 100 gives low power; 1000 or 3000 give passive; any other value, for example 50,
     * gives balanced. A null argument throws on unboxing.
     */
    private static Integer translateAccuracy(Integer accuracy) {
        int value = accuracy;
        if (value == -2 || value == -1 || value == 0) {
            return Priority.PRIORITY_HIGH_ACCURACY;
        }
        int priority;
        if (value == 10) {
            priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        } else if (value == 100) {
            priority = Priority.PRIORITY_LOW_POWER;
        } else if (value == 1000 || value == 3000) {
            priority = Priority.PRIORITY_PASSIVE;
        } else {
            priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        return priority;
    }

    private static void setBaseRate(float rate) {
        baseRate = rate;
    }

    private static void initialize(Context context) {
        // When verifyOnLoad is set, the signature check runs, its result is ignored and no
        // defaults are applied. Otherwise a non-debuggable app gets defaults unless initialized,
        // isPlatformLoad and hasMetaData are all true. A debuggable app gets neither.
        if (verifyOnLoad) {
            checkSignature(context);
        } else if (!isDebuggable(context) && (!initialized || !isPlatformLoad || !hasMetaData)) {
            applyDefaults();
        }
    }

    private static void setFieldValue(Object value, SettingDefinition def) {
        try {
            // Every definition key must match a field name declared in this class. An unknown key
            // is logged and nothing changes.
            Field field = SettingsManager.class.getDeclaredField(def.key);
            // The Field object is passed as the receiver, which is ignored for static fields. A
            // value of the wrong type throws IllegalArgumentException, which is not caught here.
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.ibGnl("") + def.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.ibGnl("") + def.key));
            e.printStackTrace();
        }
    }

    private static void setServerUrl(String str) {
        serverUrl = str;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.ibGnl(""), serverUrl);
        editor.apply();
    }

    /**
     * Keeps the field and its stored copy in step; apply makes the write asynchronous.
     */
    private static void setBackgroundAllowed(boolean z) {
        backgroundAllowed = Boolean.valueOf(z);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.ibGnl(""), z);
        editor.apply();
    }

    private static boolean isStationaryState() {
        return stationary.booleanValue();
    }

    private static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * The nested branches return -2, -1, 0, 1 or 2 for those same inputs, and return num itself
     * for anything else, such as 7. The result always equals the input, and null throws on
     * unboxing.
     */
    private static Integer mapSyncMode(Integer num) {
        int value = num;
        int mode = -2;
        if (value != -2) {
            mode = -1;
            if (value != -1) {
                if (value == 0) {
                    return 0;
                }
                mode = 1;
                if (value != 1) {
                    mode = 2;
                    if (value != 2) {
                        return num;
                    }
                }
            }
        }
        return mode;
    }

    private static String readMetaData(Context context) {
        try {
            // Reads the manifest's application meta-data bundle. A missing bundle, a missing key,
            // or an unknown package each give null.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                return null;
            }
            // Bundle.getString also returns null when the entry is not a string, for example an
            // integer value.
            String str = metaData.getString(Application.ibGnl(""));
            if (str == null) {
                return null;
            }
            hasMetaData = true;
            return str;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setLastError(String str) {
        lastError = str;
    }

    private static void setDebugLogging(boolean z) {
        // Updates debugLogFlag, which isDebugLogFlag reads, and not debugLogging.
        debugLogFlag = Boolean.valueOf(z);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.ibGnl(""), z);
        editor.apply();
    }

    private static boolean isSyncEnabled() {
        // True only while sync is on and the loaded flag is still false.
        return syncEnabled.booleanValue() && !loaded;
    }

    private static Float getSpeedOverride() {
        return speedOverride;
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    /**
     * Strips characters matching a pattern and splits on a separator. Each token is mapped
     * case-insensitively to a DetectedActivity constant. Unrecognised tokens are logged and
     * skipped; input order and duplicates are kept.
     */
    private static ArrayList<Integer> parseActivityTypes(String str) {
        ArrayList<Integer> types = new ArrayList<>();
        for (String name : Arrays.asList(str.replaceAll(Application.ibGnl(""), "").split(Application.ibGnl("")))) {
            int type;
            if (name.equalsIgnoreCase(Application.ibGnl(""))) {
                type = DetectedActivity.IN_VEHICLE;
            } else if (name.equalsIgnoreCase(Application.ibGnl(""))) {
                type = DetectedActivity.ON_BICYCLE;
            } else if (name.equalsIgnoreCase(Application.ibGnl(""))) {
                type = DetectedActivity.ON_FOOT;
            } else if (name.equalsIgnoreCase(Application.ibGnl(""))) {
                type = DetectedActivity.RUNNING;
            } else if (name.equalsIgnoreCase(Application.ibGnl(""))) {
                type = DetectedActivity.WALKING;
            } else {
                TSLog.logger.warn(TSLog.error(Application.ibGnl("") + name));
                continue;
            }
            types.add(Integer.valueOf(type));
        }
        return types;
    }

    /**
     * Returns true if app can be debugged
     *
     * @param context Application context
     * @return boolean True if the app can be debugged
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            // Reads a static int constant of ApplicationInfo by name and uses it as a bit mask.
            // getInt ignores the receiver for static fields.
            Field field = ApplicationInfo.class.getDeclaredField(Application.ibGnl(""));
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            int mask = field.getInt(field);
            // Returns true only when that bit is set in the app's flags. A missing package falls
            // through to false.
            if ((flags & mask) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        }
        return false;
    }

    private static JSONObject getDefaultConfig() {
        return defaultConfig;
    }

    private static boolean isDebugLogging() {
        return debugLogging.booleanValue();
    }

    public static boolean hasPermission(final Context context) {
        return com.dorbefen.locationmanager.verify.LicenseVerifier.isValid(context);
    }

    private static boolean hasGeofences() {
        // Needs geofencesEnabled to be true and desiredAccuracy to be non-zero; both are unboxed,
        // so neither may be null.
        return geofencesEnabled && desiredAccuracy.intValue() != 0;
    }

    private static Integer getIdleTimeout() {
        return idleTimeout;
    }

    public static void ensurePermission(Context context) {
        com.dorbefen.locationmanager.verify.LicenseVerifier.verify(context);
    }

    private static JSONArray getGeofenceArray() {
        return geofenceArray;
    }

    private static String getBuildTag() {
        return buildTag;
    }

    /**
     * Checks that a digest of the package name matches the key stored in the manifest meta-data
     *
     * @param context SettingsManager context
     * @return boolean True if the digest matches the one stored in the manifest
     */
    private static boolean checkSignature(Context context) {
        // Set first so that reportFailure, called later in this same method, sees the current
        // build type.
        isDebugBuild = isDebuggable(context);
        String packageName = context.getPackageName();

        String tmp = readMetaData(context);
        String title;

        // Can't find the key in the manifest? Fail
        if (tmp == null) {
            title = Application.ibGnl("");
            packageName = Application.ibGnl("");
        } else {
            verify: {
                MessageDigest md;
                try {
                    md = MessageDigest.getInstance(Application.ibGnl(""));
                } catch (Exception e) {
                    // If the digest algorithm is unavailable, the method leaves the labelled block
                    // and goes to the failure report.
                    break verify;
                }
                // Runs before the comparison, so initialized becomes true even when the digest
                // does not match.
                markInitialized();
                try {
                    final byte[] digest = md.digest((packageName + Application.ibGnl("") + Application.ibGnl(""))
                            .getBytes(Application.ibGnl("")));
                    // BigInteger(1, digest) reads the bytes as an unsigned number. The width is
                    // twice the byte count, so a 32-byte digest gives 64 characters. The
                    // comparison ignores case.
                    if (String.format(Application.ibGnl("") + digest.length * 2 + Application.ibGnl(""),
                            new BigInteger(1, digest)).equalsIgnoreCase(tmp)) {
                        return true;
                    }
                } catch (Exception e) {
                    // Encoding or format errors are logged and end in the failure report below.
                    TSLog.logger.error(TSLog.error(Application.ibGnl("")));
                }
            }
            title = Application.ibGnl("");
        }
        // Every path that does not match ends here and returns false. The package name, or its
        // fixed replacement, becomes the message.
        reportFailure(title, packageName);
        return false;
    }

    private static boolean isDebugLogFlag() {
        return debugLogFlag.booleanValue();
    }

    private static boolean isRegisteredState() {
        return registered.booleanValue();
    }

    private static boolean isStartOnBoot() {
        return startOnBoot.booleanValue();
    }

    private static long getMinDistance() {
        return minDistance.longValue();
    }

    private static JSONObject buildJsonSnapshot() {
        JSONObject object = new JSONObject();
        for (int i = 0; i < settings.size(); i++) {
            SettingDefinition s = settings.get(i);
            // Only keys actually stored in preferences appear in the snapshot; unstored settings
            // are left out rather than shown with defaults.
            if (preferences.contains(s.key)) {
                Object value = readSetting(s);
                if (s.type == 2) {
                    // Floats go through their string form, so 0.1f appears as 0.1 and not as the
                    // widened 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    object.put(s.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A value that JSONObject rejects is logged, and its key is left out of the
                    // snapshot.
                    TSLog.logger.error(TSLog.error(Application.ibGnl("") + s.key + Application.ibGnl("")), e);
                }
            }
        }
        return object;
    }

    private static Integer getUnitCount() {
        return unitCount;
    }

    private static Integer getAccuracyLevel() {
        return accuracyLevel;
    }

    private static float getAccuracyFactor() {
        return accuracyFactor.floatValue();
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static boolean isLoadedState() {
        return loaded;
    }

    private static boolean getStopOnTerminate() {
        return stopOnTerminate.booleanValue();
    }

    private static boolean isLowPowerMode() {
        return lowPowerMode.booleanValue();
    }

    private static boolean isScheduledState() {
        return scheduledState.booleanValue();
    }

    private static boolean isKeepAlive() {
        return keepAlive.booleanValue();
    }

    private static long getLastSyncTime() {
        return lastSyncTime.longValue();
    }

    private static float getBaseRate() {
        return baseRate;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static float getSpeedMultiplier() {
        return speedMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isPowerSaveMode() {
        return powerSaveMode.booleanValue();
    }

    private static String getLastError() {
        return lastError;
    }

    private static boolean isBackgroundAllowed() {
        return backgroundAllowed.booleanValue();
    }

    private static void reset() { }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    public static boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    private static long getMaxLocationAge() {
        return maxLocationAge.longValue();
    }

    private static boolean isDefaultUrl() {
        // Compares without case against a fixed string; a null serverUrl throws.
        return serverUrl.equalsIgnoreCase(Application.ibGnl(""));
    }

    private static boolean isGeofenceActive() {
        return geofenceEnabled.booleanValue();
    }

    private static void dumpState() {
        // The initial capacity only avoids regrowth. If the JSON text fails to render, the header
        // and trailer are still logged.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.ibGnl("")));
        try {
            sb.append(buildJsonSnapshot().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sb.append(Application.ibGnl(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean isNetworkReady() {
        return networkAvailable.booleanValue();
    }

    /**
     * Writes defaults for settings that are not stored yet or not persisted
     */
    private static void applyDefaults() {
        // All writes are staged on one editor and committed by the single apply at the end.
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < settings.size(); i++) {
            SettingDefinition s = settings.get(i);
            // Stored persisted keys are left alone, and their fields are not refreshed here. Keys
            // marked not persisted are reset to their defaults on every call.
            if (!preferences.contains(s.key) || !s.persisted) {
                // The field receives the converted default while preferences keep the raw default,
                // as in loadSettings.
                setFieldValue(resolveValue(s.defaultValue, s), s);
                writeSetting(s.defaultValue, s, editor);
            }
        }
        editor.apply();
    }

    private static boolean isAutoSyncState() {
        return autoSync.booleanValue();
    }

    private static void markInitialized() {
        initialized = true;
    }

    private static boolean isTracking() {
        return tracking.booleanValue();
    }

    private static boolean isProviderEnabled() {
        return providerEnabled.booleanValue();
    }

    private static boolean isMotionDetect() {
        return motionDetect.booleanValue();
    }
}
