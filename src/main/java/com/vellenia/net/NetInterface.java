package com.vellenia.net;

import android.app.Activity;
import android.app.Application;

/**
 * Global set-up of the network library: the application (for preferences and toasts), the CRM
 * product id, the login screen and the hook run when the server rejects the session.
 */
public class NetInterface {
    private static Application sApplication;
    private static String sProductId;
    private static Class<? extends Activity> sLoginClazz;
    private static IRelogin sRelogin;

    public interface IRelogin {
        void relgoinBefor();
    }

    public static void init(Application application, String productId, Class<? extends Activity> loginActivity, IRelogin relogin) {
        sApplication = application;
        sProductId = productId;
        sLoginClazz = loginActivity;
        sRelogin = relogin;
    }

    public static void setWeChat(String appId, String appSecret) {
        // This app has no WeChat login: nothing reads the credentials.
    }

    public static Class<? extends Activity> getLoginActityClazz() {
        return sLoginClazz;
    }

    /** Backend host, no trailing slash; the system property "backend.url" overrides it. */
    public static String getHost() {
        return System.getProperty("backend.url", "https://app.backend.example");
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static String getProductId() {
        return sProductId;
    }

    public static IRelogin getRelogin() {
        return sRelogin;
    }
}
