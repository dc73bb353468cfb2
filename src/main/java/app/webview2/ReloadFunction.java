package app.webview2;

import android.webkit.WebView;

import com.solmerel.isle.MainActivity;

import java.io.Serializable;

import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import app.realtime.RealtimeHost;

public final class ReloadFunction extends x2.g_2 implements w2.q_2 {
    public final int kind;

    /**
     * Kind 1 binds to RealtimeHost's reload request; every other kind binds to the activity's
     * legacy image-save request.
     */
    public ReloadFunction(int i, Object obj) {
        super(3, obj, i != 1 ? MainActivity.class : RealtimeHost.class, i != 1 ? "requestLegacyImageSaveDestination" : "requestWebViewReloadInternal", i != 1 ? "requestLegacyImageSaveDestination(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V" : "requestWebViewReloadInternal(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        this.kind = i;
    }

    public final k2.g_2 j(String str, String str2, Serializable obj3) {
        int i = this.kind;
        k2.g_2 unit = k2.g_2.a;
        switch (i) {
            case 0:
                w2.l_2 function1 = (w2.l_2) obj3;
                CrashUtils.checkParameterNotNull(str, "p0");
                CrashUtils.checkParameterNotNull(str2, "p1");
                CrashUtils.checkParameterNotNull(function1, "p2");
                MainActivity mainActivity = (MainActivity) this.b;
                boolean z = MainActivity.isResumed;
                mainActivity.getClass();
                mainActivity.runOnUiThread(new ActivityTask(mainActivity, str, str2, function1));
                return unit;
            default:
                String str3 = (String) obj3;
                CrashUtils.checkParameterNotNull(str, "p0");
                RealtimeHost realtimeHost = (RealtimeHost) this.b;
                realtimeHost.getClass();
                long currentTimeMillis = System.currentTimeMillis();
                x2.m_2 objectRef = new x2.m_2();
                // A reload is requested at most once every 30 seconds.
                synchronized (realtimeHost.lock) {
                    // sequence holds the time of the last accepted reload, or 0 before the first.
                    // Example: with the last reload at 100000, a request at 120000 is dropped and
                    // one at 130000 proceeds.
                    long j = realtimeHost.sequence;
                    if (j > 0 && currentTimeMillis - j < 30000) {
                        return unit;
                    }
                    realtimeHost.sequence = currentTimeMillis;
                    // The web view is read under the same lock that stamps the time, but the post
                    // happens outside it.
                    objectRef.a = realtimeHost.webViewProvider.currentWebView();
                }
                Object obj4 = objectRef.a;
                // With no current web view, the time is still stamped, so further requests within
                // 30 s are dropped and nothing is tracked.
                if (obj4 != null) {
                    boolean post = ((WebView) obj4).post(new androidx.activity.k_2(22, objectRef));
                    EventTracker.trackEvent("realtime_webview_reload_requested", e3.i_2.R0(new k2.a_2("posted", String.valueOf(post)), new k2.a_2("reason", str), new k2.a_2("channel", str2 == null ? "" : str2), new k2.a_2("session_id", str3 == null ? "" : str3)));
                }
                return unit;
        }
    }
}
