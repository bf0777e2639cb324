/*
 * Every public overload ends in execute. execute builds the URL with its query params, sets the
 * method and body, copies the headers, adds the token and enqueues the call on one shared client.
 * Errors while building the request are handed straight to the callback's deliverFailure. Network
 * outcomes go to deliverFailure or deliverResponse on OkHttp's thread, and CallBackUtil moves them
 * to the main thread.
 */
package com.vm.shadowsocks.api;

import android.text.TextUtils;

import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.utils.RxLoginTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous HTTP calls of the app. Params go into the query string (GET and PUT), JSON into the
 * body (PostJson, PutJson), headers as given. Requests to Constant.API_BASE_URL carry the stored
 * token in the header "x-auth-token": the shop user's token (Constant.USER_TOKEN) when the headers
 * or params hold reqType=app, else the proxy account's token (RxLoginTool).
 */
public class OKHttpUtil {

    private static final String TOKEN_HEADER = "x-auth-token";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * A zero-length body with no media type, used for plain PUT calls because OkHttp rejects a PUT
     * without a body.
     */
    private static final RequestBody EMPTY = RequestBody.create(new byte[0], null);

    /**
     * One client with a 10 s connect and 15 s read and write timeouts, also handed to the
     * websocket so both share its connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    /** The client shared with the websocket. */
    static OkHttpClient client() {
        return CLIENT;
    }

    public static void okHttpGet(String url, CallBackUtil callBack) {
        okHttpGet(url, null, null, callBack);
    }

    public static void okHttpGet(String url, Map<String, String> paramsMap, CallBackUtil callBack) {
        okHttpGet(url, paramsMap, null, callBack);
    }

    public static void okHttpGet(String url, Map<String, String> paramsMap, Map<String, String> headerMap, CallBackUtil callBack) {
        // GET passes a null body, which OkHttp requires for GET.
        execute("GET", url, paramsMap, headerMap, null, callBack);
    }

    public static void okHttpPostJson(String url, String jsonStr, CallBackUtil callBack) {
        okHttpPostJson(url, jsonStr, null, callBack);
    }

    public static void okHttpPostJson(String url, String jsonStr, Map<String, String> headerMap, CallBackUtil callBack) {
        // JSON posts take no params map, so no query string is added.
        execute("POST", url, null, headerMap, jsonBody(jsonStr), callBack);
    }

    public static void okHttpPut(String url, CallBackUtil callBack) {
        okHttpPut(url, null, null, callBack);
    }

    public static void okHttpPut(String url, Map<String, String> paramsMap, CallBackUtil callBack) {
        okHttpPut(url, paramsMap, null, callBack);
    }

    public static void okHttpPut(String url, Map<String, String> paramsMap, Map<String, String> headerMap, CallBackUtil callBack) {
        execute("PUT", url, paramsMap, headerMap, EMPTY, callBack);
    }

    public static void okHttpPutJson(String url, String jsonStr, CallBackUtil callBack) {
        okHttpPutJson(url, jsonStr, null, callBack);
    }

    public static void okHttpPutJson(String url, String jsonStr, Map<String, String> headerMap, CallBackUtil callBack) {
        execute("PUT", url, null, headerMap, jsonBody(jsonStr), callBack);
    }

    /** A JSON body; null sends an empty one. */
    private static RequestBody jsonBody(String jsonStr) {
        // A null string becomes a zero-length body that still carries the JSON content type.
        return RequestBody.create(jsonStr == null ? "" : jsonStr, JSON);
    }

    private static void execute(String method, String url, Map<String, String> paramsMap, Map<String, String> headerMap,
                                RequestBody body, final CallBackUtil callBack) {
        Request request;
        try {
            // HttpUrl.get throws IllegalArgumentException on a malformed URL, which the catch
            // below turns into a failure callback.
            HttpUrl httpUrl = HttpUrl.get(url);
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            if (paramsMap != null) {
                for (Map.Entry<String, String> e : paramsMap.entrySet()) {
                    // Entries with a null key or value are skipped without notice.
                    if (e.getKey() != null && e.getValue() != null) {
                        urlBuilder.addQueryParameter(e.getKey(), e.getValue());
                    }
                }
            }
            Request.Builder builder = new Request.Builder().url(urlBuilder.build()).method(method, body);
            if (headerMap != null) {
                for (Map.Entry<String, String> e : headerMap.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        // header() replaces any earlier value of the same name, so a caller's
                        // x-auth-token is overwritten when a token is found below.
                        builder.header(e.getKey(), e.getValue());
                    }
                }
            }
            String token = tokenFor(url, paramsMap, headerMap);
            // With no stored token, no token header is added and a caller-supplied one stays.
            if (!TextUtils.isEmpty(token)) {
                builder.header(TOKEN_HEADER, token);
            }
            request = builder.build();
        } catch (Exception e) {
            // a malformed URL (e.g. an unset server address) fails like a network error
            callBack.deliverFailure(null, e);
            return;
        }
        // Both outcomes are handed off on OkHttp's dispatcher thread. The body is parsed there,
        // and the result is posted to the main thread.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.deliverFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callBack.deliverResponse(call, response);
            }
        });
    }

    /**
     * The token a request to the app's server carries; none for other hosts.
     */
    private static String tokenFor(String url, Map<String, String> paramsMap, Map<String, String> headerMap) {
        String base = Constant.API_BASE_URL;
        // This is a plain prefix test on the URL text; an empty base never matches, so no token is
        // sent at all.
        if (TextUtils.isEmpty(base) || !url.startsWith(base)) {
            return null;
        }
        if (isAppRequest(headerMap) || isAppRequest(paramsMap)) {
            // reqType=app in either the headers or the params selects the stored USER_TOKEN
            // preference.
            return RxSharedPreferencesUtil.getInstance().getString(Constant.USER_TOKEN);
        }
        return RxLoginTool.getToken();
    }

    private static boolean isAppRequest(Map<String, String> map) {
        // Only the exact, case-sensitive value "app" counts; a null map counts as false.
        return map != null && "app".equals(map.get(Constant.NET_REQUEST_TYPE));
    }
}
