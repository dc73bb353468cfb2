package com.solmerel.isle.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solmerel.isle.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.Reference;

/**
 * WeChat delivers its pay answer here. The answer is handed to MainActivity.onNewIntent as the
 * wechat_pay_* extras (the request id rides in the PayReq's extData), and this screen closes.
 */
public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = null;
        Reference reference = MainActivity.instanceRef;
        MainActivity main = reference != null ? (MainActivity) reference.get() : null;
        if (main != null && main.bridgePayment != null) {
            appId = main.bridgePayment.wechatAppId;
        }
        api = WXAPIFactory.createWXAPI(this, appId, false);
        handle(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        boolean handled;
        try {
            handled = api.handleIntent(intent, this);
        } catch (Exception e) {
            handled = false;
        }
        // An intent that is not a WeChat answer has nothing to hand on.
        if (!handled) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("wechat_pay_request_id", resp instanceof PayResp ? ((PayResp) resp).extData : null);
            intent.putExtra("wechat_pay_result_code", resp.errCode);
            intent.putExtra("wechat_pay_result_message", resp.errStr);
            startActivity(intent);
        }
        finish();
    }
}
