/*
 * Wraps an integer activity request code so it can serve as a ResultKey.
 */
package app.splash;

import app.webview.ResultKey;

public final class RequestCode implements ResultKey {
    public final int requestCode;

    public RequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
