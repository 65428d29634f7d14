package com.vellenia.net.util;

/**
 * The user's acceptance of the privacy policy and agreement. It shares the key "app_py" that
 * BaseStartActivity writes through SharedPreferencesUtil, so both record the same consent.
 */
public class PrivacyPolicyUserAgreementUtil {
    private static final String KEY = "app_py";

    public static boolean isAgreeed() {
        return SharedPreferencesUtil.getString(KEY) != null;
    }

    /** Records consent and starts the local usage log, which waits for it. */
    public static void setAgreeed() {
        SharedPreferencesUtil.putString(KEY, "1");
        UseLogUtil.addUserLogLocalStore();
    }
}
