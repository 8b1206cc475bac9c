/*
 * Holds the two fields read from a payment result map. A key missing from the map leaves its field
 * null.
 */
package com.priralio.tanshu.util;

import java.util.Map;

/**
 * The result map returned by Alipay's PayTask.payV2.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
