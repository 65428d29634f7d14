package com.vellenia.net.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellenia.net.NetInterface;

/** String preferences of the net library, in the application given to NetInterface.init. */
public class SharedPreferencesUtil {
    private static final String FILE = "vellenia_net";

    static SharedPreferences prefs() {
        return NetInterface.getApplication().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The stored value, or null when there is none. */
    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    static void remove(String key) {
        prefs().edit().remove(key).commit();
    }
}
