/*
 * Performs one of three payment-related actions on an Activity, chosen by kind when the Function1
 * is invoked. Kind 0 runs an Alipay order string through PayTask and returns its result map. Kind
 * 1 posts a callback to the UI thread and returns Unit. Any other kind sends a WeChat Pay request
 * and returns whether it was sent.
 */
package app.bridge;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.webview2.DeferredCallbackRunnable;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Map;

public final class PaymentAction extends Lambda implements Function1 {
    public final int kind;
    public final Activity activity;

    public PaymentAction(Activity activity, int i5) {
        super(1);
        this.kind = i5;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                // The second argument asks PayTask to show its loading view; the call returns only
                // once it has the payment result map.
                Map<String, String> payV2 = new PayTask(this.activity).payV2(str, true);
                return payV2;
            case 1:
                Function0 callback = (Function0) obj;
                this.activity.runOnUiThread(new DeferredCallbackRunnable(callback, 5));
                return Unit.INSTANCE;
            default:
                WechatPayRequest request = (WechatPayRequest) obj;
                IWXAPI createWXAPI = WXAPIFactory.createWXAPI(this.activity, request.appId, true);
                boolean sent;
                // If registration fails or WeChat is not installed, no request is built and false
                // is returned.
                if (createWXAPI.registerApp(request.appId) && createWXAPI.isWXAppInstalled()) {
                    PayReq payReq = new PayReq();
                    payReq.appId = request.appId;
                    payReq.partnerId = request.partnerId;
                    payReq.prepayId = request.prepayId;
                    payReq.packageValue = request.packageValue;
                    payReq.nonceStr = request.nonceStr;
                    payReq.timeStamp = request.timeStamp;
                    payReq.sign = request.sign;
                    // WeChat returns extData in its payment response, so the request id comes back
                    // with the result.
                    payReq.extData = request.requestId;
                    sent = createWXAPI.sendReq(payReq);
                } else {
                    sent = false;
                }
                return Boolean.valueOf(sent);
        }
    }
}
