/*
 * A zero-argument Kotlin function whose result depends on the id it was built with. Id 1 returns
 * MainActivity.keepWebViewRunning, and every other id, including 0 and 2, returns
 * MainActivity.currentUrl.
 */
package app.webview2;

import com.solmerel.isle.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ResultSupplier extends Lambda implements Function0 {
    public static final ResultSupplier EMPTY_STRING_SUPPLIER = new ResultSupplier(0);
    public static final ResultSupplier ONE_SUPPLIER = new ResultSupplier(1);
    public static final ResultSupplier TWO_SUPPLIER = new ResultSupplier(2);
    public final int id;
    public ResultSupplier(int i) { super(0); this.id = i; }

    @Override
    public final Object invoke() {
        int i = this.id;
        // Both static fields are read on every call, so the result reflects their values at that
        // moment rather than at construction.
        if (i == 0) {
            return MainActivity.currentUrl;
        }
        if (i == 1) {
            return MainActivity.keepWebViewRunning;
        }
        return MainActivity.currentUrl;
    }
}
