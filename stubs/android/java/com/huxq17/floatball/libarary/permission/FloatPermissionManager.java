/*
 * Stand-in (replacement) for the floating-ball library's FloatPermissionManager, which no served
 * registry has: checks and asks for the "draw over other apps" permission.
 */
package com.huxq17.floatball.libarary.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Checks and requests the overlay permission the floating ball needs.
 */
public class FloatPermissionManager {

    /** True when the app may add windows over other apps (always below Android 6). */
    public boolean checkPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /** Opens the system screen where the user grants the overlay permission to this app. */
    public void applyPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
