/*
 * Starts Alipay or WeChat payments requested by a WebView page and returns an immediate JSON
 * reply. The final result reaches the page later through window.__nativeBridgeDispatch. At most
 * one WeChat payment is pending at a time. It is held in pending under lock and removed by
 * takePending, which succeeds only for a matching request id, so each pending request is
 * dispatched once. For WeChat, startPayment validates the order, records the pending request,
 * schedules a 130000 ms timeout task, and queues the SDK launch on uiRunner. buildResultMap and
 * buildIgnoredResult shape event maps for the sdk stage.
 */
package app.bridge;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash3.CrashUtils;
import app.update.Analytics;
import app.webview2.BridgeTask;
import app.webview2.RtcCallbackTask;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;
import app.util.HashUtil;

public final class PaymentBridge {
    /**
     * Guarded by lock. Null while no WeChat payment is in flight.
     */
    public PendingWechatRequest pending;
    public final WebView webView;
    public final Function1 orderCallback;
    public final Function1 backgroundRunner;
    public final Function1 sdkCallback;
    public final Function1 uiRunner;
    public final Function2 timeoutScheduler;
    public final String wechatAppId;
    public final Function0 clock;
    public final Function2 eventSink;
    public final Object lock;

    public PaymentBridge(Activity activity, WebView webView) {
        CrashUtils.checkParameterNotNull(activity, "activity");
        this.webView = webView;
        this.orderCallback = new PaymentAction(activity, 0);
        this.backgroundRunner = ActionRunner.MODE_TWO;
        this.sdkCallback = new PaymentAction(activity, 2);
        this.uiRunner = new PaymentAction(activity, 1);
        this.timeoutScheduler = new WebViewTask(webView, 2);
        this.wechatAppId = "YOUR_WECHAT_APP_ID";
        this.clock = BrowserDataAction.CLOCK;
        this.eventSink = PaymentEventAdapter.PAYMENT_TRACKER;
        // Shared monitor for every read and write of pending.
        this.lock = new Object();
    }

    public static final PendingWechatRequest takePending(PaymentBridge paymentBridge, String requestId, String result) throws JSONException {
        PendingWechatRequest taken = null;
        // Checking and clearing under one lock means that of two racing callers with the same id,
        // only one gets the request and dispatches.
        synchronized (paymentBridge.lock) {
            PendingWechatRequest current = paymentBridge.pending;
            if (current != null) {
                if (!CrashUtils.equalsNullSafe(current.requestId, requestId)) {
                    current = null;
                }
                if (current != null) {
                    paymentBridge.pending = null;
                    taken = current;
                }
            }
        }
        // Dispatch happens outside the lock so page delivery does not hold it.
        if (taken != null) {
            paymentBridge.dispatchResult(requestId, result);
        }
        // Returns the removed request, or null when nothing was pending or the ids differ.
        return taken;
    }

    public final void dispatchResult(String requestId, String resultStr) throws JSONException {
        JSONObject resultJson;
        try {
            // A malformed result string is replaced with an IO_ERROR failure, so the page still
            // gets a reply for this request id.
            resultJson = new JSONObject(resultStr);
        } catch (Exception e) {
            resultJson = new JSONObject().put("ok", false).put("error", new JSONObject().put("code", "IO_ERROR").put("message", "Invalid payment result"));
        }
        JSONObject params = new JSONObject().put("requestId", requestId).put("result", resultJson);
        // The && guard makes the script a no-op when the page has not defined the dispatch
        // function.
        String script = "window.__nativeBridgeDispatch && window.__nativeBridgeDispatch(" + params + ");";
        // Posted so the script runs on the WebView's thread.
        this.webView.post(new androidx.activity.p_2(this, 9, script));
    }

    public final String startPayment(String method, JSONObject params) throws JSONException {
        String result;
        if (CrashUtils.equalsNullSafe(method, "alipay")) {
            String orderString = params.optString("orderString", "");
            // A blank orderString fails at once. Otherwise a fresh request id is handed to the
            // background task, and the reply is only "pending" plus that id.
            if (StringsKt.isBlank(orderString)) {
                result = CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing orderString", null);
            } else {
                String requestId = UUID.randomUUID().toString();
                BridgeTask task = new BridgeTask(this, orderString, requestId, 3);
                this.backgroundRunner.invoke(task);
                Object data = new JSONObject().put("pending", true).put("requestId", requestId);
                result = androidx.activity.b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data,
                        "toString(...)");
            }
        } else if (CrashUtils.equalsNullSafe(method, "wechat")) {
            String orderString = params.optString("orderString", "");
            String rawOrderNo = params.optString("orderNo", "");
            // The order number is trimmed, and a blank one becomes null so it is left out of event
            // maps.
            String orderNo = StringsKt.trim(rawOrderNo).toString();
            if (StringsKt.isBlank(orderNo)) {
                orderNo = null;
            }
            if (!StringsKt.isBlank(orderString)) {
                JSONObject order;
                try {
                    // orderString must itself be a JSON object. A parse failure is an
                    // INVALID_PARAMS error rather than an exception.
                    order = new JSONObject(orderString);
                } catch (Exception e) {
                    return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid WeChat orderString", null);
                }
                // Find the first required field that is blank.
                Iterator iterator = ((Iterable) CrashUtils.listOfArgs(new String[]{"appId", "partnerId", "prepayId", "packageValue",
                        "nonceStr", "timeStamp", "sign"})).iterator();
                Object field;
                String value;
                // The loop stops at the first field whose value is blank. For example, an order
                // without nonceStr yields "Missing WeChat payment field: nonceStr". If all fields
                // are present, field ends as null.
                do {
                    if (!iterator.hasNext()) {
                        field = null;
                        break;
                    }
                    field = iterator.next();
                    value = order.optString((String) field);
                } while (!StringsKt.isBlank(value));
                String missingField = (String) field;
                if (missingField != null) {
                    return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing WeChat payment field: ".concat(missingField), null);
                }
                String appId = order.getString("appId");
                // A blank configured app id, or any mismatch with the order's appId, rejects the
                // order.
                if (!StringsKt.isBlank(this.wechatAppId) && CrashUtils.equalsNullSafe(appId, this.wechatAppId)) {
                    String requestId;
                    // The busy check and the creation of the pending request are atomic, so a
                    // concurrent second WeChat request gets BUSY.
                    synchronized (this.lock) {
                        if (this.pending != null) {
                            return CrashUtils.buildErrorResponse(ErrorCode.BUSY, "WeChat payment already in progress", null);
                        }
                        requestId = UUID.randomUUID().toString();
                        long startedAtMs = ((Number) this.clock.invoke()).longValue();
                        this.pending = new PendingWechatRequest(requestId, orderNo, startedAtMs);
                    }
                    String partnerId = order.optString("partnerId");
                    String prepayId = order.optString("prepayId");
                    String packageValue = order.optString("packageValue");
                    String nonceStr = order.optString("nonceStr");
                    String timeStamp = order.optString("timeStamp");
                    String sign = order.optString("sign");
                    WechatPayRequest request = new WechatPayRequest(requestId, appId, partnerId, prepayId, packageValue, nonceStr,
                            timeStamp, sign);
                    // After 130000 ms the timeout task runs with this request id. It is scheduled
                    // before the SDK launch is queued.
                    this.timeoutScheduler.invoke(130000L, new RtcCallbackTask(this, 5, requestId));
                    // Label 0 of BridgeActionTask launches the SDK on uiRunner and resolves this
                    // request itself on failure.
                    this.uiRunner.invoke(new BridgeActionTask(this, request, requestId, orderNo, 0));
                    Object data = new JSONObject().put("pending", true).put("requestId", requestId);
                    return androidx.activity.b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data,
                            "toString(...)");
                }
                return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "WeChat appId mismatch", null);
            }
            result = CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing orderString", null);
        } else {
            result = CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unknown payment method: ".concat(method), null);
        }
        return result;
    }

    public final Map buildIgnoredResult(PendingWechatRequest pending, String error_code) {
        if (pending != null) {
            return buildResultMap(pending, "ignored", error_code);
        }
        // Without a pending request there is no start time or order number, so only stage, status
        // and error_code are reported.
        return MapsKt.mapOf(new Pair("stage", "sdk"), new Pair("status", "ignored"), new Pair("error_code", error_code));
    }

    public final Map buildResultMap(PendingWechatRequest pending, String status, String error_code) {
        LinkedHashMap builder = new LinkedHashMap();
        builder.put("stage", "sdk");
        builder.put("status", status);
        // Elapsed time is clock minus start, clamped to at least 0. For example, clock 5000 and
        // start 4200 give 800. pending must be non-null here.
        builder.put("elapsed_ms", Analytics.coerceAtLeast(((Number) this.clock.invoke()).longValue() - pending.startedAtMs, 0L));
        String orderNo = pending.orderNo;
        if (orderNo != null) {
            builder.put("order_no", orderNo);
        }
        // A null error_code leaves the key out rather than storing null.
        if (error_code != null) {
            builder.put("error_code", error_code);
        }
        return builder;
    }
}
