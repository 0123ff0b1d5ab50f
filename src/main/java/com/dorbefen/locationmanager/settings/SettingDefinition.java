/*
 * A plain record with public, mutable fields that describes one setting. defaultValue and minValue
 * hold objects of the kind that type names.
 */
package com.dorbefen.locationmanager.settings;

/**
 * Describes one setting that SettingsManager reads, stores and applies.
 * type: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class SettingDefinition {
    public int type;
    public String key;
    public Object defaultValue;
    public String methodName;
    public Object minValue;
    public boolean skipOnLoad;
    public boolean persisted;
}
