/*
 * Helpers for the platform back-navigation dispatcher: one registers a callback, the other casts
 * an object to OnBackInvokedCallback.
 */
package androidx.activity;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class r_2 {
    public static void h(OnBackInvokedDispatcher onBackInvokedDispatcher, g0_2 callback) {
        // 1000000 is OnBackInvokedDispatcher.PRIORITY_OVERLAY, which places this callback above
        // default-priority callbacks.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

    public static OnBackInvokedCallback c(Object obj) {
        return (OnBackInvokedCallback) obj;
    }
}
