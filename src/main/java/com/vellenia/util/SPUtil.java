package com.vellenia.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * String preferences with no Context argument: the file lives in the running Application, found
 * through ActivityThread.currentApplication(). Without one, reads give null and writes are
 * dropped; nothing here throws.
 */
public class SPUtil {

    private static final String FILE = "vellenia_util";

    private static SharedPreferences preferences() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getString(String key) {
        SharedPreferences sp = preferences();
        return sp == null ? null : sp.getString(key, null);
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = preferences();
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }
}
