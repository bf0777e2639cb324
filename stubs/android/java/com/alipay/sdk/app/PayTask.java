/*
 * Stand-in for the Alipay payment SDK's PayTask (the SDK is not served). It takes no payment:
 * every call answers unpaid (resultStatus "6001"), never "9000".
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;

/** Billing stand-in: {@link #payV2} always reports that the order was not paid. */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Answers unpaid for any order string, as a cancelled payment would. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        return Collections.singletonMap("resultStatus", "6001");
    }
}
