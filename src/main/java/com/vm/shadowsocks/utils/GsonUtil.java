package com.vm.shadowsocks.utils;

import com.google.gson.Gson;

/**
 * One shared Gson; getBean answers null for text that is no JSON object of the type (e.g. "401").
 */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    public static <T> T getBean(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }
}
