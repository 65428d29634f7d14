package com.vellenia.util;

/**
 * The stored "user accepted the agreement and privacy policy" flag.
 */
public class PrivacyPolicyUserAgreementUtil {

    private static final String KEY = "app_py";

    public static boolean isAgreeed() {
        return SPUtil.getString(KEY) != null;
    }

    public static void setAgreeed() {
        SPUtil.putString(KEY, "1");
    }
}
