package com.vm.shadowsocks.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Callback of an OKHttpUtil request. The reply is turned into T on the network thread (body read
 * there) and both outcomes are delivered on the main thread.
 */
public abstract class CallBackUtil<T> {

    /** Called on the main thread when the request could not be made or its reply not read. */
    public abstract void onFailure(Call call, Exception e);

    /** Called on the main thread with the parsed reply. */
    public abstract void onResponse(T response);

    /** Turns the reply into T; runs on the network thread. */
    protected abstract T onParseResponse(Response response) throws IOException;

    void deliverFailure(final Call call, final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, e);
            }
        });
    }

    void deliverResponse(Call call, Response response) {
        final T result;
        try {
            result = onParseResponse(response);
        } catch (Exception e) {
            deliverFailure(call, e);
            return;
        } finally {
            response.close();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onResponse(result);
            }
        });
    }

    /**
     * Hands over the whole Response (any status code), its body already read into memory.
     */
    public abstract static class CallBackDefault extends CallBackUtil<Response> {
        @Override
        protected Response onParseResponse(Response response) throws IOException {
            ResponseBody body = response.body();
            return response.newBuilder().body(ResponseBody.create(body.bytes(), body.contentType())).build();
        }
    }

    /**
     * Hands over the body text of a 200 reply; any other reply arrives as its status code in text,
     * e.g. "401".
     */
    public abstract static class CallBackString extends CallBackUtil<String> {
        @Override
        protected String onParseResponse(Response response) throws IOException {
            if (response.code() != 200) {
                return String.valueOf(response.code());
            }
            return response.body().string();
        }
    }
}
