package com.vellenia.net.util;

/** The session cookie ("JSESSIONID=..."), kept across restarts and sent with every request. */
public class SessionUtil {
    private static final String KEY = "session_cookie";

    public static boolean hasCookie() {
        return !getCookie().isEmpty();
    }

    public static void saveSession(String cookie) {
        SharedPreferencesUtil.putString(KEY, cookie);
    }

    /** The stored cookie, or "" when there is none. */
    public static String getCookie() {
        String cookie = SharedPreferencesUtil.getString(KEY);
        return cookie == null ? "" : cookie;
    }

    public static void remove() {
        SharedPreferencesUtil.remove(KEY);
    }
}
