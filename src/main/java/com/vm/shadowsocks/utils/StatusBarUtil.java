package com.vm.shadowsocks.utils;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/**
 * Status bar colour from a colour resource.
 */
public class StatusBarUtil {

    public static void setDefaultStateBar(Activity activity, int colorResId) {
        SystemBarUtils.setStatusBarColor(activity, ContextCompat.getColor(activity, colorResId));
    }
}
