/*
 * Stand-in for the float-ball library's logger (com.huxq17.floatball.libarary.utils.LogUtils;
 * the library is not served): writes to android.util.Log under the tag "FloatBall".
 */
package com.huxq17.floatball.libarary.utils;

import android.util.Log;

/** Debug log of the float-ball library. */
public class LogUtils {

    private static final String TAG = "FloatBall";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
