/*
 * Exercises the payment bridge module. alipay checks for orderString and, given one, dispatches
 * CANCELLED; wechat launches WeChat's pay activity and waits for its answer. The tests install a
 * com.tencent.mm package carrying WeChat's certificate and pay-entry metadata for the OpenSDK,
 * then replay WeChat's reply as an intent to WXPayEntryActivity, whose extData carries the request
 * id back to the pending call. Without WeChat the call fails; with WeChat but no reply, the main
 * looper is advanced until the call times out.
 */
package jobs.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.solmerel.isle.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Alipay through its stand-in answers unpaid; WeChat Pay launches WeChat and its answer comes back through WXPayEntryActivity. */
public class PaymentTest extends PageTestBase {
    /** WeChat's signing certificate, as the OpenSDK checks the installed com.tencent.mm against it. */
    private static final String WECHAT_CERT =
            "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b3009060355040613023836"
            + "31123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c"
            + "54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a30380603"
            + "55040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e74204365"
            + "6e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d343130313131313433"
            + "3933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713"
            + "085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e292043"
            + "6f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f752052657365617263"
            + "6820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a"
            + "864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d6"
            + "0cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8ba"
            + "d12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e9302"
            + "03010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce5458"
            + "42d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9"
            + "d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b8914"
            + "99";

    /**
     * The app's launch intent must target exactly this component, as the metadata in installWeChat
     * names it.
     */
    private static final String WECHAT_PAY_ACTIVITY = "com.tencent.mm.plugin.wallet.pay.PayEntryUI";

    @Test
    public void alipayAnswersUnpaid() throws Exception {
        page("https://webapp.example/app/me");
        // Without orderString the call is refused at once, not through a dispatched result.
        JSONObject missing = call("payment", "alipay", new JSONObject());
        assertEquals("INVALID_PARAMS", missing.getJSONObject("error").getString("code"));

        // With an order string the call returns a request id, and the dispatched answer is
        // CANCELLED with ok false.
        String requestId = requestId(call("payment", "alipay", new JSONObject().put("orderString", "app_id=1&biz_content=x&sign=y")));
        JSONObject result = awaitDispatch(requestId, 10000);
        assertFalse(result.toString(), result.getBoolean("ok"));
        assertEquals("CANCELLED", result.getJSONObject("error").getString("code"));
    }

    @Test
    public void wechatPayAnswerReachesThePage() throws Exception {
        // WeChat must be installed before the call; without it the call fails, as the timeout test
        // shows.
        installWeChat();
        page("https://webapp.example/app/me");
        // The pending order holds the module until an answer or a timeout; the BUSY reply to the
        // next order comes straight back from call, not through dispatch.
        String requestId = requestId(call("payment", "wechat", new JSONObject().put("orderString", order()).put("orderNo", "N1")));
        // A second order while one is pending is refused.
        assertEquals("BUSY", call("payment", "wechat", new JSONObject().put("orderString", order()))
                .getJSONObject("error").getString("code"));
        // idle(100) runs the posted launch so it shows up in systemStarted; exactly one start is
        // expected, which also shows the refused order launched nothing.
        idle(100);
        assertEquals("WeChat was not launched", 1, systemStarted.size());
        assertEquals(WECHAT_PAY_ACTIVITY, systemStarted.get(0).getComponent().getClassName());

        // WeChat pays and answers the app as WeChat does: an intent to <package>.wxapi.WXPayEntryActivity.
        PayResp resp = new PayResp();
        // extData set to the request id is how the reply finds the pending call, as the dispatch
        // awaited under that id below confirms.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.extData = requestId;
        // Started from the application context, like an intent arriving from another app, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        activity.getApplication().startActivity(wechatAnswer(resp).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        idle(100);
        // WXPayEntryActivity hands the answer to MainActivity and finishes.
        assertSame(activity, AppHost.resumedActivity());

        // The reply was ERR_OK, so the dispatched result is ok and reports sdkCompleted true.
        JSONObject result = awaitDispatch(requestId, 5000);
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertTrue(result.getJSONObject("data").getBoolean("sdkCompleted"));
    }

    @Test
    public void wechatPayWithoutAnswerTimesOutAndWithoutWeChatFails() throws Exception {
        page("https://webapp.example/app/me");
        // No com.tencent.mm is installed yet, so the call ends in PAYMENT_FAILED without waiting
        // for any reply.
        String failed = requestId(call("payment", "wechat", new JSONObject().put("orderString", order())));
        assertEquals("PAYMENT_FAILED", awaitDispatch(failed, 5000).getJSONObject("error").getString("code"));

        installWeChat();
        String requestId = requestId(call("payment", "wechat", new JSONObject().put("orderString", order())));
        idle(200);
        // collect() gathers what was sent to the page; the request id must not appear yet, so the
        // call is still pending without a reply.
        collect();
        assertFalse(String.join("\n", sent).contains(requestId));
        // Advancing the main looper by 130 s fires the module's timeout, which must lie within
        // that span; the TIMEOUT result then arrives within 2 s.
        org.robolectric.shadows.ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofSeconds(130));
        JSONObject result = awaitDispatch(requestId, 2000);
        assertEquals(result.toString(), "TIMEOUT", result.getJSONObject("error").getString("code"));
    }

    /**
     * Returns, as a string (the form orderString carries), a fixed order JSON with the fields a
     * WeChat pay request takes.
     */
    private static String order() throws Exception {
        return new JSONObject().put("appId", "YOUR_WECHAT_APP_ID").put("partnerId", "1900000109").put("prepayId", "wx201410272009395522657a690389285100")
                .put("packageValue", "Sign=WXPay").put("nonceStr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS").put("timeStamp", "1412000000")
                .put("sign", "C380BEC2BFD727A4B6845133519F3AD6").toString();
    }

    private void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        // The signature is built from the hex certificate, so the installed package presents
        // WeChat's certificate to the OpenSDK.
        info.signatures = new Signature[] {new Signature(WECHAT_CERT)};
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new android.os.Bundle();
        // The activity of WeChat that takes pay requests, as its manifest tells the OpenSDK.
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WECHAT_PAY_ACTIVITY);
        // installPackage makes the package visible to the app's package queries, so the module
        // sees WeChat as present.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Builds the reply WeChat would send: the response written into extras by toBundle, plus the
     * message extras the OpenSDK reads. The checksum extra is taken from the SDK call over the
     * same content string, SDK version and package, so changing any of those means recomputing it.
     */
    private Intent wechatAnswer(BaseResp resp) {
        android.os.Bundle extras = new android.os.Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        return new Intent(activity, WXPayEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }
}
