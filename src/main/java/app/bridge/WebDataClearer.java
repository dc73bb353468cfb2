/*
 * Wraps one WebView clearing step as a Function0 for runSafely: mode 0 clears history, mode 1
 * clears form data, and any other mode clears the cache.
 */
package app.bridge;

import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WebDataClearer extends Lambda implements Function0 {
    public final int mode;
    public final WebSessionManager owner;

    public WebDataClearer(WebSessionManager owner, int mode) {
        super(0);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        clear();
        return Unit.INSTANCE;
    }

    public final void clear() {
        switch (mode) {
            case 0: {
                owner.webView.clearHistory();
                break;
            }
            case 1: {
                owner.webView.clearFormData();
                break;
            }
            default: {
                // The true argument also removes disk-cached files, not just the in-memory cache.
                owner.webView.clearCache(true);
                break;
            }
        }
    }
}
