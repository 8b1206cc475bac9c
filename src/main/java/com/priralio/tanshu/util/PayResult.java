package com.priralio.tanshu.util;

import java.util.Map;

/**
 * The result map returned by Alipay's PayTask.payV2.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;
    private final String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
