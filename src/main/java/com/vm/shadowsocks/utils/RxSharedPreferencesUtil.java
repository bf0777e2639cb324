package com.vm.shadowsocks.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.vm.shadowsocks.STProxyApp;

/**
 * The app's settings store (one SharedPreferences file), reached without a context through the
 * application's. Missing keys read as false / 0 / null unless a default is given.
 */
public class RxSharedPreferencesUtil {

    private static final String FILE_NAME = "st_proxy_config";
    private static final RxSharedPreferencesUtil INSTANCE = new RxSharedPreferencesUtil();

    private RxSharedPreferencesUtil() {
    }

    public static RxSharedPreferencesUtil getInstance() {
        return INSTANCE;
    }

    /** Looked up on each call, so it always belongs to the current application. */
    private SharedPreferences sp() {
        return STProxyApp.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public void putFloat(String key, float value) {
        sp().edit().putFloat(key, value).apply();
    }

    /** Removes the key. */
    public void remove(String key) {
        sp().edit().remove(key).apply();
    }
}
