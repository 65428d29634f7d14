package com.vellenia.blelibrary.utils;

import java.lang.reflect.Method;

/**
 * HarmonyOS detection: the system class com.huawei.system.BuildEx names the OS brand, and the
 * property hw_sc.build.platform.version holds its version ("4.0.0").
 */
public class HarmonyUtil {

    public static boolean isHarmonyOs4() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object brand = buildEx.getMethod("getOsBrand").invoke(null);
            if (!"harmony".equalsIgnoreCase(String.valueOf(brand))) {
                return false;
            }
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String version = (String) get.invoke(null, "hw_sc.build.platform.version");
            return version != null && version.startsWith("4");
        } catch (Throwable e) {
            return false;
        }
    }
}
