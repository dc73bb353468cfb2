/*
 * Shared zero-argument functions chosen by kind: 0 returns the current time in milliseconds as a
 * Long, 1 deletes all WebStorage data, and any other kind clears cookies; the clearing kinds
 * return Unit.
 */
package app.bridge;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BrowserDataAction extends Lambda implements Function0 {
    public static final BrowserDataAction CLOCK = new BrowserDataAction(0);
    public static final BrowserDataAction WEB_DATA_CLEARER = new BrowserDataAction(1);
    public static final BrowserDataAction COOKIE_CLEARER = new BrowserDataAction(2);
    public final int kind;

    public BrowserDataAction(int i) {
        super(0);
        this.kind = i;
    }

    @Override // app.functions.Function0
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                return Long.valueOf(System.currentTimeMillis());
            case 1:
                WebStorage.getInstance().deleteAllData();
                return unit;
            default:
                CookieManager instance = CookieManager.getInstance();
                // Session cookies are removed before all cookies, with null callbacks, and flush
                // then writes the cookie store to persistent storage.
                instance.removeSessionCookies(null);
                instance.removeAllCookies(null);
                instance.flush();
                return unit;
        }
    }
}
