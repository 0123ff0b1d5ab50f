package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginChecker {

    private static final String primaryKey = Application.decodeString("");
    private static final String secondaryKey = Application.decodeString("");
    private static final String tertiaryKey = Application.decodeString("");
    public static final int PLUGIN_EVENT_ID = 1;

    private static final Map<Integer, String> pluginNamesByEvent = new HashMap<>();

    static {
        pluginNamesByEvent.put(PLUGIN_EVENT_ID, Application.decodeString(""));
    }

    // Known package-name suffixes that may be dropped when matching the signature.
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString("")
    );
    private static PluginChecker instance;
    private Boolean enabled = false;
    private Boolean applicationFlagSet = null;

    public static PluginChecker getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Extracts the given metadata value from the application's manifest under the provided key.
     *
     * @param context The application context
     * @param key The metadata key
     * @return The metadata value as string or null if not found
     */
    private String getMetaDataString(Context context, String key) {
        String value;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            if (metaData == null) {
                return null;
            }
            value = metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (value == null) {
            return null;
        }
        return value;
    }

    /**
     * Joins a list of strings into a single string with the specified separator.
     *
     * @param strings The list of strings to join
     * @param separator The separator to use between elements
     * @return The joined string
     */
    private static String joinWithSeparator(List<String> strings, String separator) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String str : strings) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(separator);
            }
            builder.append(str);
        }
        return builder.toString();
    }

    /**
     * Logs an error composed of the two given parts.
     *
     * @param message The leading part of the error
     * @param detail The trailing part of the error
     */
    private void logError(String message, String detail) {
        TSLog.logger.error(TSLog.error(message + Application.decodeString("") + detail));
    }

    /**
     * Verifies whether the digest of the given values matches the expected hash.
     *
     * @param content The value hashed after packageName
     * @param packageName The value hashed first
     * @param expectedHash The expected hash value to match against
     * @return true if the computed hash matches the expected hash, false otherwise
     */
    private boolean verifyHash(String content, String packageName, String expectedHash) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.decodeString(""));
        } catch (Exception e) {
            logError(Application.decodeString("")+packageName, content);
            return false;
        }

        try {
            String toHash = packageName + Application.decodeString("") + content + Application.decodeString("") + Application.decodeString("");
            byte[] hashedBytes = md.digest(toHash.getBytes(Application.decodeString("")));
            String computedHash = String.format(Application.decodeString("") + (hashedBytes.length * 2) + Application.decodeString(""), new BigInteger(1, hashedBytes));
            if (computedHash.equalsIgnoreCase(expectedHash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
        }
        return false;
    }

    private static synchronized PluginChecker createInstance() {
        if (instance == null) {
            instance = new PluginChecker();
        }
        return instance;
    }

    private void invokeStaticMethod(Context context, String target) {
        Class cls;
        Method method;
        try {
            cls = Class.forName(target);
            Class[] paramTypes = {Context.class};
            method = cls.getMethod(Application.decodeString(""), paramTypes);
        } catch (ClassNotFoundException e) {
            Log.e(Application.decodeString(""), e.toString());
            return;
        } catch (NoSuchMethodException e) {
            Log.e(Application.decodeString(""), e.toString());
            return;
        } catch (Exception e) {
            Log.e(Application.decodeString(""), e.toString());
            return;
        }

        try {
            Method mf = cls.getMethod(Application.decodeString(""));
            Object instance = method.invoke(cls, context);
            mf.invoke(instance);
        } catch (NoSuchMethodException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.decodeString(""), e.toString());
        }
    }

    /**
     * Determines whether the application's flags contain the flag read by reflection from
     * ApplicationInfo. The result is cached.
     *
     * @param context The application context used to access package information.
     * @return true if the flag is set, false otherwise.
     */
    private boolean hasApplicationFlag(Context context) {
        if (applicationFlagSet != null) {
            return applicationFlagSet;
        }

        String packageName = context.getPackageName();
        try {
            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
                applicationFlagSet = (context.getPackageManager().getApplicationInfo(packageName, 0).flags & flagField.getInt(flagField)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                applicationFlagSet = false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                applicationFlagSet = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            applicationFlagSet = false;
        }
        return applicationFlagSet;
    }

    /**
     * Checks the package name against the hash stored in the manifest metadata under the given key.
     */
    private boolean checkPackageSignature(Context context, String metaDataKey) {
        String currentPackageName = context.getPackageName();
        String expectedHash = getMetaDataString(context, metaDataKey);
        if (expectedHash == null) {
            logError(Application.decodeString("")+metaDataKey, Application.decodeString("")+metaDataKey+Application.decodeString(""));
            return false;
        }

        try {
            // Try #1:  verify full package name
            if (verifyHash(currentPackageName, metaDataKey, expectedHash)) {
                return true;
            }
            // Try #2:  remove known suffix and try again.
            String[] parts = currentPackageName.split(Application.decodeString(""));
            String appSuffix = parts[parts.length - 1];
            if (knownSuffixes.contains(appSuffix)) {
                currentPackageName = joinWithSeparator(Arrays.asList(parts).subList(0, parts.length-1), Application.decodeString(""));
                if (verifyHash(currentPackageName, metaDataKey, expectedHash)) {
                    return true;
                }
            }

        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
        }

        logError(Application.decodeString("")+metaDataKey, currentPackageName);
        return false;
    }

    public void onPluginEvent(Context context, int pluginEvent) {
        switch (pluginEvent) {
            case PLUGIN_EVENT_ID:
                TSConfig config = TSConfig.getInstance(context);
                config.setPluginForEvent(PLUGIN_EVENT_ID, Application.decodeString(""));
                checkEnabled(context);
                break;
        }
    }

    /**
     * Invokes the plugin class registered for each event in the given config.
     *
     * @param context The application context
     * @param pluginConfig The config mapping keys to plugin events
     */
    public void handlePluginConfig(Context context, JSONObject pluginConfig)
    {
        Iterator<String> eventIds = pluginConfig.keys();

        while (eventIds.hasNext())
        {
            String eventId = eventIds.next();
            try {
                Integer pluginEvent = pluginConfig.getInt(eventId);
                invokeStaticMethod(context, pluginNamesByEvent.get(pluginEvent));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean checkEnabled(Context context)
    {
        if (!enabled) {
            TSConfig config = TSConfig.getInstance(context);
            int pluginEvent = config.getPluginForEvent(Application.decodeString(""));
            if (pluginEvent>0) {
                String key = null;
                switch (pluginEvent) {
                    case PLUGIN_EVENT_ID:
                        key = Application.decodeString("");
                }
                if (key != null) {
                    enabled = checkPackageSignature(context, key);
                }
            }
            if (!enabled && hasApplicationFlag(context)) {
                enabled = true;
            }
        }
        return enabled;
    }
}
