/*
 * Stand-in for the Alipay identity-verification SDK's callback interface (the SDK is not served).
 */
package com.alipay.mobile.android.verify.sdk.interfaces;

import java.util.Map;

/** Receives the verification result map (key "resultStatus"). */
public interface ICallback {
    void onResponse(Map<String, String> resultMap);
}
