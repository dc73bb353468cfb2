/*
 * Runs one of two bridge actions picked by kind. Kind 0 fetches an access token from the owner's
 * session store and sends the JSON reply to the callback named by argument. Any other kind
 * evaluates argument as JavaScript in the owner's WebView. The owner supplies the session store,
 * the reply dispatch and the WebView; this class only chooses and orders the calls.
 */
package app.bridge;

import androidx.activity.b_2;
import kotlin.NoWhenBranchMatchedException;

import app.auth.AccessTokenResult;
import app.auth.ErrorResult;
import app.auth.SuccessResult;

import app.crash3.CrashUtils;

import app.util.HashUtil;

import org.json.JSONObject;

public final class BridgeRunnable implements Runnable {
    public final int kind;
    public final NativeAuthBridge owner;
    public final String argument;

    public BridgeRunnable(NativeAuthBridge nativeAuthBridge, String str, int i5) {
        this.kind = i5;
        this.owner = nativeAuthBridge;
        this.argument = str;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    NativeAuthBridge nativeAuthBridge = this.owner;
                    String str = this.argument;
                    // The result is expected to be either SuccessResult or ErrorResult; any other
                    // subtype ends in the NoWhenBranchMatchedException below.
                    AccessTokenResult tokenResult = nativeAuthBridge.sessionStore.obtainAccess("bridge_auth");
                    String buildErrorJson;
                    if (tokenResult instanceof SuccessResult) {
                        SuccessResult successResult = (SuccessResult) tokenResult;
                        Object data = new JSONObject().put("token", successResult.token).put("expiresAt", successResult.expiresAt);
                        buildErrorJson = b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
                    } else {
                        if (!(tokenResult instanceof ErrorResult)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        ErrorResult errorResult = (ErrorResult) tokenResult;
                        buildErrorJson = CrashUtils.buildErrorResponse(errorResult.code, errorResult.message, errorResult.details);
                    }
                    // The reply, whether success or error, always goes to the same callback name,
                    // so the caller hears back either way.
                    nativeAuthBridge.dispatchResult(str, buildErrorJson);
                    return;
                default:
                    NativeAuthBridge nativeAuthBridge2 = this.owner;
                    String str2 = this.argument;
                    // No result callback is passed, so any value the script returns is dropped.
                    nativeAuthBridge2.webView.evaluateJavascript(str2, null);
                    return;
            }
        } catch (Throwable thrown) {
            // JSONObject.put declares JSONException, which run() cannot declare; rethrowing
            // through sneakyThrow lets that exception and any other throwable escape unchanged and
            // unwrapped.
            throw BridgeRunnable.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
