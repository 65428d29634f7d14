// Stand-in for the XXPermissions library (com.hjq.permissions, not served by any registry): only
// the members this app calls, asking through the platform's Activity.requestPermissions.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The system permission screen pauses the asking Activity and its answer is in place when that
 * Activity resumes, so the result is read back then (no fragment, no extra Activity, no help from
 * the Activity's onRequestPermissionsResult). Callbacks follow the library: all granted gives
 * onGranted(all, true); otherwise onDenied(denied, never), then onGranted(granted, false) if some
 * were granted.
 */
public final class XXPermissions {

    private static final int REQUEST_CODE = 1025;

    private final Context mContext;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Context context) {
        mContext = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        for (String permission : permissions) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        Activity activity = findActivity(mContext);
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (!isGranted(mContext, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty() || activity == null || activity.isFinishing()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            deliver(mContext, mPermissions, callback);
            return;
        }
        new PendingRequest(activity, new ArrayList<>(mPermissions), callback);
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            // Before Android 12 the Bluetooth permissions are install-time ones.
            boolean installTime = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    && permission.startsWith("android.permission.BLUETOOTH");
            // Every other permission goes through checkPermission, special ones such as
            // SYSTEM_ALERT_WINDOW included, which the library checks through their own system
            // calls.
            if (!installTime && context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens this app's page in the system settings.
     */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        // The permissions argument is ignored here, where the library opens a settings page suited
        // to them when it can.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (findActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void deliver(Context context, List<String> permissions, OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            (isGranted(context, permission) ? granted : denied).add(permission);
        }
        if (denied.isEmpty()) {
            callback.onGranted(granted, true);
            return;
        }
        Activity activity = findActivity(context);
        boolean never = false;
        for (String permission : denied) {
            never |= activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || !activity.shouldShowRequestPermissionRationale(permission);
        }
        callback.onDenied(denied, never);
        if (!granted.isEmpty()) {
            callback.onGranted(granted, false);
        }
    }

    /**
     * Waits for the asking Activity to be paused (the system screen is up) and resumed again,
     * then posts the answer; forgotten if the Activity is destroyed first.
     */
    private static final class PendingRequest implements Application.ActivityLifecycleCallbacks {
        private final Activity mActivity;
        private final List<String> mPermissions;
        private final OnPermissionCallback mCallback;
        private boolean mPaused;

        PendingRequest(Activity activity, List<String> permissions, OnPermissionCallback callback) {
            mActivity = activity;
            mPermissions = permissions;
            mCallback = callback;
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mPaused |= activity == mActivity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity != mActivity || !mPaused) {
                return;
            }
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(mActivity, mPermissions, mCallback);
                }
            });
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == mActivity) {
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
