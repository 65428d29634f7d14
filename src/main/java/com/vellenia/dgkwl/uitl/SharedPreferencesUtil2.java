/*
 * Wraps typed reads and writes of the private "config" preferences file in static helpers. Each
 * method first loads the shared static SharedPreferences if it is still null. So whichever call
 * runs first fixes the instance, and later calls ignore their context argument. Every write and
 * remove is committed synchronously before returning.
 */
package com.vellenia.dgkwl.uitl;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil2 {

    /**
     * Once loaded from the first context passed in, kept for the life of the class.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * value is unboxed when stored, so it must be non-null.
     */
    public static void putBoolean(Context context, String key, Boolean value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * def is unboxed too and must be non-null; a missing key returns def.
     */
    public static boolean getBoolean(Context context, String key, Boolean def) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        return sharedPreferences.getBoolean(key, def);
    }

    public static void putString(Context context, String key, String value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putString(key, value).commit();
    }

    /**
     * A missing key returns an empty string rather than null.
     */
    public static String getString(Context context, String key) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        return sharedPreferences.getString(key, "");
    }

    public static void putInt(Context context, String key, int value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key, int def) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        return sharedPreferences.getInt(key, def);
    }

    public static void putFloat(Context context, String key, float value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putFloat(key, value).commit();
    }

    public static float getFloat(Context context, String key, float def) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        return sharedPreferences.getFloat(key, def);
    }

    /**
     * Removing an absent key still commits and leaves the file unchanged.
     */
    public static void remove(Context context, String key){
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().remove(key).commit();
    }

}
