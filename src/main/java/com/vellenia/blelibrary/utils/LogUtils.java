package com.vellenia.blelibrary.utils;

import android.util.Log;

/**
 * Log helpers of the BLE library.
 */
public class LogUtils {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
