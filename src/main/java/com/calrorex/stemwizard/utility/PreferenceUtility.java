package com.calrorex.stemwizard.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's stored settings and session, in one SharedPreferences file.
 */
public class PreferenceUtility {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("stemwizard", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Never null: a key that was never stored gives "".
     */
    public static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void storeBoolean(Context context, boolean value, String key) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void storeString(Context context, String value, String key) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Stored as JSON, keeping the map's order.
     */
    public static void storeHashMap(Context context, HashMap<String, String> map, String key) {
        storeString(context, new Gson().toJson(map), key);
    }

    /**
     * Gives the entries in the order they were stored, or an empty map.
     */
    public static Map<String, String> getHaspMap(Context context, String key) {
        String json = getString(context, key);
        if (json.isEmpty()) {
            return new LinkedHashMap<>();
        }
        return new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, String>>() {
        }.getType());
    }
}
