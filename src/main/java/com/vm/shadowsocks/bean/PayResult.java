package com.vm.shadowsocks.bean;

import java.util.Map;

/**
 * Result map of the Alipay PayTask (keys resultStatus, result, memo); "9000" means paid.
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
