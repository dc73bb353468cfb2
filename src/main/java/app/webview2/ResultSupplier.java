package app.webview2;

import app.util.Callback;

import collections.LambdaBase;

import com.solmerel.isle.MainActivity;

/**
 * No-argument supplier that reads MainActivity static state. Id 1 returns keepWebViewRunning. Id 0
 * and every other id, so also TWO_SUPPLIER, return currentUrl.
 */
public final class ResultSupplier extends LambdaBase implements Callback {
    public static final ResultSupplier EMPTY_STRING_SUPPLIER = new ResultSupplier(0);
    public static final ResultSupplier ONE_SUPPLIER = new ResultSupplier(1);
    public static final ResultSupplier TWO_SUPPLIER = new ResultSupplier(2);
    public final int id;
    public ResultSupplier(int i) { super(0); this.id = i; }

    @Override
    public final Object invoke() {
        int i = this.id;
        if (i == 0) {
            boolean z = MainActivity.isResumed;
            return MainActivity.currentUrl;
        }
        if (i == 1) {
            boolean z2 = MainActivity.isResumed;
            return MainActivity.keepWebViewRunning;
        }
        boolean z3 = MainActivity.isResumed;
        return MainActivity.currentUrl;
    }
}
