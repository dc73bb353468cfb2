package androidx.activity;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.solmerel.isle.call.IncomingCallActivity;

import kotlin.jvm.internal.Ref;

/**
 * Posted actions of the shell, selected by kind and run on the thread they are posted to (the
 * main thread for all three).
 */
public final class k_2 implements Runnable {
    public final int a;
    public final Object b;

    public k_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 15: {
                // End of the launch splash fade: the faded view leaves the layout, so it no
                // longer takes touches or draws over the page.
                View view = (View) this.b;
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
                return;
            }
            case 19: {
                // The incoming call expired before it was answered or declined.
                IncomingCallActivity activity = (IncomingCallActivity) this.b;
                activity.timeoutRunnable = null;
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                return;
            }
            default: {
                // Kind 22: reload the WebView held by the reference.
                Object webView = ((Ref.ObjectRef) this.b).element;
                if (webView != null) {
                    ((WebView) webView).reload();
                }
                return;
            }
        }
    }
}
