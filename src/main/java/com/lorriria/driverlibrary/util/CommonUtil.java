/*
 * Static helpers that read device, locale and app facts from the platform; none of them keeps
 * state.
 */
package com.lorriria.driverlibrary.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowInsets;

import java.util.UUID;

public class CommonUtil {

    /** Whether the screen has a display cutout (API 28 and above). */
    public static boolean hasNotchScreen(Activity activity) {
        // From API 29 the display reports its cutout directly, so no attached window is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return activity.getWindowManager().getDefaultDisplay().getCutout() != null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 the cutout comes from the decor view's insets. These are null until the
            // view is attached, so an early call reports no notch.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            return insets != null && insets.getDisplayCutout() != null;
        }
        return false;
    }

    /** The platform's id for this app on this device (ANDROID_ID), "" when there is none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getMyUUID() {
        // Returns a fresh random UUID on every call; nothing here stores it.
        return UUID.randomUUID().toString();
    }

    public static String getSysLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
