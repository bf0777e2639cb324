package com.vm.shadowsocks.utils;

import android.util.Log;

import com.vm.shadowsocks.base.Constant;

/**
 * Log helper: errors always reach the log, info only while Constant.LogSwitch is on.
 */
public class RxLogTool {

    private static final String TAG = "STProxy";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (Constant.LogSwitch) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
