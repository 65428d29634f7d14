package com.vellenia.util;

import android.app.Activity;
import android.text.TextUtils;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.vellenia.util.dialog.DialogPermissionUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remembers denied permissions across restarts (SPUtil), so that a later request can skip the
 * system dialog, and asks for permissions after showing why.
 */
public class PermissionsUtil {

    private static final String KEY_DENIED = "denied_permissions";

    /**
     * When true, earlier denials are ignored and isDeniedPermission always answers null.
     */
    public static Boolean requestEverytime = false;

    private static Set<String> denied() {
        Set<String> set = new LinkedHashSet<>();
        String stored = SPUtil.getString(KEY_DENIED);
        if (!TextUtils.isEmpty(stored)) {
            set.addAll(Arrays.asList(stored.split(",")));
        }
        return set;
    }

    public static void setDeniedPermission(String... permissions) {
        Set<String> set = denied();
        set.addAll(Arrays.asList(permissions));
        SPUtil.putString(KEY_DENIED, TextUtils.join(",", set));
    }

    /**
     * null: none of the permissions was denied before; true: one denied before is still not
     * granted; false: those denied before have been granted since (their record is dropped).
     */
    public static Boolean isDeniedPermission(Activity activity, String[] permissions) {
        if (Boolean.TRUE.equals(requestEverytime)) {
            return null;
        }
        Set<String> set = denied();
        Boolean result = null;
        for (String permission : permissions) {
            if (!set.contains(permission)) {
                continue;
            }
            if (!XXPermissions.isGranted(activity, permission)) {
                return true;
            }
            set.remove(permission);
            result = false;
        }
        if (result != null) {
            SPUtil.putString(KEY_DENIED, TextUtils.join(",", set));
        }
        return result;
    }

    /**
     * Granted already: onGranted at once. Otherwise desc is shown first (Chinese locale only, see
     * DialogPermissionUtil), then the system request is made.
     */
    public static void requiresPermissions(Activity activity, String[] permissions, String desc, OnPermissionCallback callback) {
        if (XXPermissions.isGranted(activity, permissions)) {
            callback.onGranted(Arrays.asList(permissions), true);
            return;
        }
        DialogPermissionUtil.showPermissionDesc(activity, desc, new DialogPermissionUtil.IPerCallback() {
            @Override
            public void sure() {
                XXPermissions.with(activity).permission(permissions).request(callback);
            }
        });
    }
}
