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

/**
 * WeChat OpenSDK delivers the answer to a payment request here (<package>.wxapi.WXPayEntryActivity).
 * The answer is handed to MainActivity.onNewIntent as the extras wechat_pay_request_id (the
 * requestId that rode in PayReq.extData), wechat_pay_result_code and wechat_pay_result_message,
 * where it is matched to the pending request; this activity then finishes.
 */
public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading an answer needs no registered app id.
        this.api = WXAPIFactory.createWXAPI(this, null);
        if (!this.api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!this.api.handleIntent(intent, this)) {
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
            String requestId = resp instanceof PayResp ? ((PayResp) resp).extData : null;
            Intent intent = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("wechat_pay_request_id", requestId)
                    .putExtra("wechat_pay_result_code", resp.errCode)
                    .putExtra("wechat_pay_result_message", resp.errStr);
            startActivity(intent);
        }
        finish();
    }
}
