// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (the Alipay app payment entry point).
// Billing stand-in: no payment service is reachable, so payV2 answers unpaid (resultStatus 6001,
// cancelled by the user). Only a test may choose another answer, through setNextResult.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile Map<String, String> nextResult;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Blocks like the SDK call (must not run on the UI thread) and answers with the keys the SDK
     * uses: resultStatus, memo and result.
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> forced = nextResult;
        if (forced != null) {
            nextResult = null;
            return new HashMap<>(forced);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户取消");
        result.put("result", "");
        return result;
    }

    /** Test hook: the next payV2 call answers with this map (once). */
    public static void setNextResult(Map<String, String> result) {
        nextResult = result == null ? null : new HashMap<>(result);
    }
}
