/*
 * Stand-in for the Alipay identity-verification SDK's ServiceFactory (the SDK is not served).
 * It verifies nobody: startService answers "not verified" at once.
 */
package com.alipay.mobile.android.verify.sdk;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;

import java.util.Collections;

/** Verification stand-in: gives a biz code and answers every request as not verified. */
public class ServiceFactory {

    public static ServiceFactory build() {
        return new ServiceFactory();
    }

    /** The biz code the server's init call is given; fixed in this stand-in. */
    public String getBizCode(Context context) {
        return "FACE_SDK";
    }

    /** Calls back at once with resultStatus "6001" (not verified). */
    public void startService(Activity activity, JSONObject params, ICallback callback) {
        callback.onResponse(Collections.singletonMap("resultStatus", "6001"));
    }
}
