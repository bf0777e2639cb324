package com.vm.shadowsocks.utils;

import java.io.File;

/**
 * Root check.
 */
public class RxShellTool {

    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"};

    /** True when an su binary is found in one of Android's usual places. */
    public static boolean isDeviceRooted() {
        for (String dir : SU_DIRS) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
