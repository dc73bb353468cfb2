/*
 * Three-argument function reference with two behaviors. Kind 0 forwards an image-save destination
 * request, two strings and a result callback, to MainActivity on the UI thread. Every other kind
 * asks RealtimeHost to reload its WebView, at most once per 30 seconds, and logs the request.
 * receiver holds the bound MainActivity or RealtimeHost and is cast according to kind.
 */
package app.webview2;

import android.webkit.WebView;

import com.solmerel.isle.MainActivity;

import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import app.realtime.RealtimeHost;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Ref;

public final class ReloadFunction extends FunctionReferenceImpl implements Function3 {
    public final int kind;

    public ReloadFunction(int i, Object obj) {
        // The class, method name and JVM signature passed to super describe the referenced method.
        // The object in obj becomes receiver.
        super(3, obj, i != 1 ? MainActivity.class : RealtimeHost.class, i != 1 ? "requestLegacyImageSaveDestination" : "requestWebViewReloadInternal", i != 1 ? "requestLegacyImageSaveDestination(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V" : "requestWebViewReloadInternal(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", 0);
        this.kind = i;
    }

    @Override
    public final Object invoke(Object p0, Object p1, Object obj3) {
        String str = (String) p0;
        String str2 = (String) p1;
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                Function1 function1 = (Function1) obj3;
                CrashUtils.checkParameterNotNull(str, "p0");
                CrashUtils.checkParameterNotNull(str2, "p1");
                CrashUtils.checkParameterNotNull(function1, "p2");
                MainActivity mainActivity = (MainActivity) this.receiver;
                mainActivity.getClass();
                // Work is posted to the UI thread and Unit is returned before it runs.
                mainActivity.runOnUiThread(new ActivityTask(mainActivity, str, str2, function1));
                return unit;
            default:
                String str3 = (String) obj3;
                // Only the reason is required; channel and session id may be null and are logged
                // as empty strings.
                CrashUtils.checkParameterNotNull(str, "p0");
                RealtimeHost realtimeHost = (RealtimeHost) this.receiver;
                realtimeHost.getClass();
                long currentTimeMillis = System.currentTimeMillis();
                Ref.ObjectRef objectRef = new Ref.ObjectRef();
                // A reload is requested at most once every 30 seconds.
                synchronized (realtimeHost.lock) {
                    long j = realtimeHost.sequence;
                    // A sequence of 0 means no reload has been requested yet. If the last request
                    // was at 100,000 and now is 120,000, the gap of 20,000 is under 30,000 and the
                    // call returns. At 130,000 or later it proceeds and stores the new time.
                    if (j > 0 && currentTimeMillis - j < 30000) {
                        return unit;
                    }
                    realtimeHost.sequence = currentTimeMillis;
                    // The WebView is read under the lock but posted to outside it, so the lock is
                    // not held while posting.
                    objectRef.element = realtimeHost.bridge.getWebView();
                }
                Object obj4 = objectRef.element;
                if (obj4 != null) {
                    boolean post = ((WebView) obj4).post(new androidx.activity.k_2(22, objectRef));
                    // "posted" records whether the WebView accepted the posted runnable.
                    EventTracker.trackEvent("realtime_webview_reload_requested", MapsKt.mapOf(new Pair("posted", String.valueOf(post)), new Pair("reason", str), new Pair("channel", str2 == null ? "" : str2), new Pair("session_id", str3 == null ? "" : str3)));
                }
                return unit;
        }
    }
}
