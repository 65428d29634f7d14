package com.vellenia.util;

/**
 * The stored "user accepted the agreement and privacy policy" flag: the same flag as the net
 * library's class of this name, which this one hands on to.
 */
public class PrivacyPolicyUserAgreementUtil {

    public static boolean isAgreeed() {
        return com.vellenia.net.util.PrivacyPolicyUserAgreementUtil.isAgreeed();
    }

    public static void setAgreeed() {
        com.vellenia.net.util.PrivacyPolicyUserAgreementUtil.setAgreeed();
    }
}
