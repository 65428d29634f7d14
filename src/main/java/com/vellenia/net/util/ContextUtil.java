package com.vellenia.net.util;

import android.app.Application;
import android.content.pm.PackageManager;

import com.vellenia.net.NetInterface;

/** The installed app's version, from the package manager. */
public class ContextUtil {

    /** "V" + versionName, e.g. "V1.0.0". */
    public static String getAppVersion() {
        return "V" + getAppVersionPure();
    }

    /** The bare versionName, e.g. "1.0.0"; "" when unknown. */
    public static String getAppVersionPure() {
        Application app = NetInterface.getApplication();
        try {
            String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
