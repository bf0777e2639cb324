package com.vm.shadowsocks.utils;

import java.io.File;

/**
 * Root check: where su is looked for (it is only run from these places, never from the PATH).
 */
public class RxShellTool {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sbin/su", "/vendor/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"};

    /** True when an su binary is found in one of Android's usual places. */
    public static boolean isDeviceRooted() {
        return findSu() != null;
    }

    /** The su binary of the device, or null where there is none. */
    public static String findSu() {
        for (String path : SU_PATHS) {
            File file = new File(path);
            if (file.exists() && file.canExecute()) {
                return path;
            }
        }
        return null;
    }
}
