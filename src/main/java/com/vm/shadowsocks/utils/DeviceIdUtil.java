package com.vm.shadowsocks.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id of this device: derived from ANDROID_ID and the model; where ANDROID_ID is missing,
 * a random id kept in the settings store.
 */
public class DeviceIdUtil {

    private static final String KEY_RANDOM_ID = "device_random_id";

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            androidId = RxSharedPreferencesUtil.getInstance().getString(KEY_RANDOM_ID);
            if (TextUtils.isEmpty(androidId)) {
                androidId = UUID.randomUUID().toString();
                RxSharedPreferencesUtil.getInstance().putString(KEY_RANDOM_ID, androidId);
            }
        }
        String seed = androidId + Build.MANUFACTURER + Build.MODEL;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
