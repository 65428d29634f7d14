package com.vellenia.util;

import com.vellenia.net.util.SharedPreferencesUtil;

/** String preferences with no Context argument, kept by the net library's preferences (null when unset). */
public class SPUtil {

    public static String getString(String key) {
        return SharedPreferencesUtil.getString(key);
    }

    public static void putString(String key, String value) {
        SharedPreferencesUtil.putString(key, value);
    }
}
