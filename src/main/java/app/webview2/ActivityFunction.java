/*
 * Wraps one of several MainActivity operations as a one-argument Kotlin function, chosen by an
 * integer kind fixed at construction. The constructor gives the function-reference base class a
 * method name and JVM signature for that kind. invoke casts its argument to the type the kind
 * expects and calls into the activity held as receiver. Every path returns Unit.
 */
package app.webview2;

import android.app.Activity;

import androidx.activity.p_2;

import app.crash3.CrashUtils;
import app.webview.WebViewResponsivenessEvent;

import com.solmerel.isle.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ActivityFunction extends FunctionReferenceImpl implements Function1 {
    public final int kind;

    public ActivityFunction(int kind, Object receiver) {
        // Kinds 2, 3 and 4 get their own name and signature; any other kind, including 0 and 1, is
        // described as the responsiveness-event method.
        super(1, receiver, MainActivity.class, kind == 2 ? "recoverWebView" : kind == 3 ? "setNativeRtcVideoFullscreen" : kind == 4 ? "requestVoiceRecordPermission" : "trackWebViewResponsivenessEvent", kind == 2 ? "recoverWebView(Ljava/lang/String;)V" : kind == 3 ? "setNativeRtcVideoFullscreen(Z)V" : kind == 4 ? "requestVoiceRecordPermission(Lkotlin/jvm/functions/Function1;)V" : "trackWebViewResponsivenessEvent(Lcom/solmerel/isle/webview/WebViewResponsivenessEvent;)V", 0);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        int kind = this.kind;
        Object receiver = this.receiver;
        // Kinds 0 and 1 expect a responsiveness event, 2 a String and 3 a Boolean; any other kind,
        // such as 4, expects a Function1 callback.
        switch (kind) {
            case 0:
                WebViewResponsivenessEvent event = (WebViewResponsivenessEvent) obj;
                switch (kind) {
                    case 0:
                    default:
                        CrashUtils.checkParameterNotNull(event, "p0");
                        MainActivity.reportStability((MainActivity) receiver, event);
                        break;
                }
                return unit;
            case 1:
                WebViewResponsivenessEvent event2 = (WebViewResponsivenessEvent) obj;
                switch (kind) {
                    case 0:
                    default:
                        CrashUtils.checkParameterNotNull(event2, "p0");
                        MainActivity.reportStability((MainActivity) receiver, event2);
                        break;
                }
                return unit;
            case 2:
                String p0 = (String) obj;
                CrashUtils.checkParameterNotNull(p0, "p0");
                MainActivity.recreateWithRecovery((MainActivity) receiver, p0);
                return unit;
            case 3:
                // A null argument here fails on unboxing, since this branch has no parameter
                // check.
                boolean booleanValue = ((Boolean) obj).booleanValue();
                MainActivity mainActivity = (MainActivity) receiver;
                // Only a real change updates the flag and reapplies the system bars, so repeating
                // the current value does nothing. Leaving fullscreen (false) also schedules the
                // initial load with a 0 ms delay.
                if (mainActivity.isFullscreen != booleanValue) {
                    mainActivity.isFullscreen = booleanValue;
                    mainActivity.applySystemBars();
                    if (!booleanValue) {
                        mainActivity.scheduleInitialLoad(0L);
                    }
                }
                return unit;
            default:
                Function1 p02 = (Function1) obj;
                CrashUtils.checkParameterNotNull(p02, "p0");
                Activity mainActivity2 = (MainActivity) receiver;
                // The unused getClass() result only makes a null receiver fail here with a
                // NullPointerException.
                mainActivity2.getClass();
                // The Runnable built from the activity and callback is posted to the UI thread
                // instead of running on the caller's thread.
                mainActivity2.runOnUiThread(new p_2(mainActivity2, 3, p02));
                return unit;
        }
    }
}
