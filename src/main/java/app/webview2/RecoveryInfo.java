/*
 * Holds one recovery attempt for the web view. The URL, id and cause are required to be non-null,
 * while the recovering and reported flags start false and are set by callers.
 */
package app.webview2;

import app.crash3.CrashUtils;

public final class RecoveryInfo {
    public boolean recovering;
    public boolean reported;
    public final String recoveryUrl;
    public final String recoveryId;
    public final String cause;

    public RecoveryInfo(String recoveryUrl, String recoveryId, String cause) {
        CrashUtils.checkParameterNotNull(recoveryUrl, "recoveryUrl");
        CrashUtils.checkParameterNotNull(recoveryId, "recoveryId");
        CrashUtils.checkParameterNotNull(cause, "cause");
        this.recoveryUrl = recoveryUrl;
        this.recoveryId = recoveryId;
        this.cause = cause;
    }
}
