/*
 * Handles auth method calls from a WebView page and returns each answer as a JSON string.
 * handleMethod picks a handler by method name: setRefreshToken, suspendSession and clearSession
 * answer at once, while getAccessToken and setSession start a thread and return pending with a
 * request id. Those threads later call dispatchResult, which wraps the request id and result into
 * a script for window.__nativeBridgeDispatch and posts it to the WebView. The WebSessionManager
 * built in the constructor receives session events such as reset, binding and permission refresh.
 */
package app.bridge;

import app.crash3.CrashUtils;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.solmerel.isle.realtime.RealtimeForegroundService;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthSessionCoordinator;
import app.auth.ErrorResult;
import app.auth.FailedResult;
import app.auth.FailedWriteOutcome;
import app.auth.FailureReason;
import app.auth.FetchOutcome;
import app.auth.LogoutAuthSnapshot;
import app.auth.PresentState;
import app.auth.PresentTokenState;
import app.auth.RefreshResult;
import app.auth.SessionClearReason;
import app.auth.SessionRefresher;
import app.auth.StoredState;
import app.auth.StoredTokenState;
import app.auth.SupersededRefreshResult;
import app.auth.SupersededWriteOutcome;
import app.auth.TokenStatus;
import app.auth.TokenStore;
import app.util.HashUtil;
import app.realtime.RealtimeEngine;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class NativeAuthBridge {
    public final WebView webView;
    public final SessionRefresher sessionStore;
    public final NativeAuthBridgeCallbacks callbacks;

    /**
     * callbacks is always the WebSessionManager built here, which is why the handlers cast it
     * without checking its type.
     */
    public NativeAuthBridge(WebView webView, SessionRefresher sessionStore, TokenStore tokenStore,
            Function0 authSessionCoordinator) {
        WebSessionManager sessionManager = new WebSessionManager(webView, sessionStore, authSessionCoordinator);
        this.webView = webView;
        this.sessionStore = sessionStore;
        this.callbacks = sessionManager;
    }

    /**
     * Builds an AUTH_TOKEN_STORE_FAILED error whose details carry action "write_login_refresh" and
     * the reason's enum name in lower case, e.g. STORAGE_SUSPENDED becomes "storage_suspended";
     * Locale.ROOT keeps that lower-casing the same whatever the device language.
     */
    public static String failureResult(String message, FailureReason reason) throws JSONException {
        ErrorCode errorCode = ErrorCode.AUTH_TOKEN_STORE_FAILED;
        JSONObject details = new JSONObject().put("action", "write_login_refresh");
        String lowerCase = reason.name().toLowerCase(Locale.ROOT);
        return CrashUtils.buildErrorResponse(errorCode, message, details.put("reason", lowerCase));
    }

    public final void dispatchResult(String requestId, String resultJson) throws JSONException {
        JSONObject jSONObject;
        // A result that is not valid JSON is replaced by an IO_ERROR error object, so the page
        // always gets an object for its request id.
        try {
            jSONObject = new JSONObject(resultJson);
        } catch (JSONException unused) {
            jSONObject = new JSONObject().put("ok", false).put("error",
                    new JSONObject().put("code", "IO_ERROR").put("message", "Invalid bridge result"));
        }
        // The && guard makes the script do nothing if the page has not defined the dispatcher; the
        // JSON is inserted as an object literal, not as a quoted string.
        String script = "window.__nativeBridgeDispatch && window.__nativeBridgeDispatch("
                + new JSONObject().put("requestId", requestId).put("result", jSONObject) + ");";
        // Posting runs the script on the WebView's thread, which is needed because dispatchResult
        // is called from worker threads.
        this.webView.post(new BridgeRunnable(this, script, 1));
    }

    public final String handleMethod(String method, JSONObject params) throws JSONException {
        NativeAuthBridgeCallbacks callbacks = this.callbacks;
        SessionRefresher sessionStore = this.sessionStore;
        // Each case matches the name's hash and then confirms it with equals, so a hash match with
        // a different name breaks out to the unsupported error.
        switch (method.hashCode()) {
            case -1814211232:
                if (!method.equals("setRefreshToken")) {
                    break;
                } else {
                    // optString returns an empty string for a missing key, which isBlank rejects.
                    String optString = params.optString("token");
                    if (StringsKt.isBlank(optString)) {
                        return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing refresh token", null);
                    }
                    RefreshResult persistLoginRefresh = sessionStore.persistLoginRefresh(optString);
                    // On StoredState a background thread is started with the permission-refresh
                    // callback, and ok is returned without waiting for it.
                    if (persistLoginRefresh instanceof StoredState) {
                        new Thread(new androidx.activity.p_2(sessionStore, 16, (Function0) () -> {
                            ((WebSessionManager) callbacks).refreshPermissions();
                            return kotlin.Unit.INSTANCE;
                        })).start();
                        JSONObject response = new JSONObject();
                        response.put("ok", true);
                        return androidx.activity.b_2.f(response, "data", JSONObject.NULL, "toString(...)");
                    } else if (persistLoginRefresh instanceof FailedResult) {
                        return failureResult("Failed to persist login session", ((FailedResult) persistLoginRefresh).reason);
                    } else {
                        // Here superseded is reported as a storage failure with
                        // LOGIN_HANDOVER_QUARANTINED, unlike setSession, which reports it as
                        // AUTH_RETRYABLE.
                        if (!Objects.equals(persistLoginRefresh, SupersededRefreshResult.INSTANCE)) {
                            throw new kotlin.NoWhenBranchMatchedException();
                        }
                        return failureResult("Login session was superseded", FailureReason.LOGIN_HANDOVER_QUARANTINED);
                    }
                }
            case -1791033670:
                if (!method.equals("suspendSession")) {
                    break;
                } else {
                    String optString2 = params.optString("reason");
                    String optString3 = params.optString("authCode");
                    // Accepted only with exactly two params, reason "token_store_failure" and
                    // authCode "AUTH_TOKEN_STORE_FAILED"; any other shape gets INVALID_PARAMS.
                    if (params.length() == 2 && Objects.equals(optString2, "token_store_failure")) {
                        ErrorCode errorCode = ErrorCode.AUTH_TOKEN_STORE_FAILED;
                        if (Objects.equals(optString3, "AUTH_TOKEN_STORE_FAILED")) {
                            ErrorResult suspendSession = sessionStore.suspendSession(FailureReason.STORAGE_SUSPENDED,
                                    "read_refresh", null);
                            // Any code other than AUTH_TOKEN_STORE_FAILED is passed straight back
                            // to the page, and the realtime call and service are left running.
                            if (suspendSession.code != errorCode) {
                                return CrashUtils.buildErrorResponse(suspendSession.code, suspendSession.message,
                                        suspendSession.details);
                            }
                            WebSessionManager webSessionManager = (WebSessionManager) callbacks;
                            Context context = webSessionManager.context;
                            // Only after a confirmed suspension are the realtime call manager
                            // stopped and the foreground service shut down.
                            RealtimeEngine.CALL_UTILS.getCallManager(context).stop();
                            context.stopService(new Intent(context, RealtimeForegroundService.class));
                            JSONObject response = new JSONObject();
                            response.put("ok", true);
                            return androidx.activity.b_2.f(response, "data", JSONObject.NULL, "toString(...)");
                        }
                    }
                    return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid suspend session parameters", null);
                }
            case -1682957889:
                if (!method.equals("getAccessToken")) {
                    break;
                } else {
                    // The response only acknowledges the request; the token arrives later through
                    // dispatchResult under this uuid.
                    String uuid = UUID.randomUUID().toString();
                    new Thread(new BridgeRunnable(this, uuid, 0)).start();
                    Object data = new JSONObject().put("pending", true).put("requestId", uuid);
                    return androidx.activity.b_2.f(HashUtil.jsonOf("ok", true), "data",
                            data == null ? JSONObject.NULL : data, "toString(...)");
                }
            case 663686100:
                if (!method.equals("setSession")) {
                    break;
                } else {
                    // Exactly three keys are required, so extra keys are rejected; each value is
                    // then trimmed and must be non-empty.
                    if (params.length() != 3 || !params.has("refreshToken") || !params.has("accessToken")
                            || !params.has("accessExpiresAt")) {
                        return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid login session", null);
                    }
                    String obj = StringsKt.trim(params.optString("refreshToken")).toString();
                    String obj2 = StringsKt.trim(params.optString("accessToken")).toString();
                    String obj3 = StringsKt.trim(params.optString("accessExpiresAt")).toString();
                    if (obj.length() != 0 && obj2.length() != 0 && obj3.length() != 0) {
                        String uuid2 = UUID.randomUUID().toString();
                        // Mode 0 selects the login-session branch of BridgeRunnable2, which
                        // receives the trimmed values.
                        new Thread(new BridgeRunnable2(this, obj, obj2, obj3, uuid2, 0)).start();
                        Object data = new JSONObject().put("pending", true).put("requestId", uuid2);
                        return androidx.activity.b_2.f(HashUtil.jsonOf("ok", true), "data",
                                data == null ? JSONObject.NULL : data, "toString(...)");
                    }
                    return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid login session", null);
                }
            case 1961173897:
                if (!method.equals("clearSession")) {
                    break;
                } else {
                    // Empty params map to LEGACY_UNSPECIFIED, and a lone reason key maps
                    // "user_logout" or "terminal_auth_error"; anything else, e.g.
                    // {"reason":"timeout"}, leaves null and gets INVALID_PARAMS.
                    SessionClearReason sessionClearReason = params.length() == 0 ? SessionClearReason.LEGACY_UNSPECIFIED : null;
                    if (params.length() == 1 && params.has("reason")) {
                        String optString4 = params.optString("reason");
                        SessionClearReason sessionClearReason2 = SessionClearReason.USER_LOGOUT;
                        if (Objects.equals(optString4, "user_logout")) {
                            sessionClearReason = sessionClearReason2;
                        } else {
                            SessionClearReason sessionClearReason3 = SessionClearReason.TERMINAL_AUTH_ERROR;
                            sessionClearReason = Objects.equals(optString4, "terminal_auth_error") ? sessionClearReason3 : null;
                        }
                    }
                    if (sessionClearReason == null) {
                        return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid clear session reason", null);
                    }
                    long currentSessionId = AuthSessionCoordinator.currentSessionId();
                    // The tokens are read before clearSession runs, so the snapshot holds what was
                    // stored before clearing.
                    Instant instant = (Instant) sessionStore.clock.invoke();
                    TokenStore tokenStore = sessionStore.sessionStore;
                    TokenStatus accessToken = tokenStore.getAccessToken(instant, 0L);
                    StoredTokenState refreshToken = tokenStore.getRefreshToken();
                    // A token that is not in its present state becomes null in the snapshot.
                    PresentState presentAccessToken = accessToken instanceof PresentState
                            ? (PresentState) accessToken : null;
                    PresentTokenState storedRefreshToken = refreshToken instanceof PresentTokenState
                            ? (PresentTokenState) refreshToken : null;
                    LogoutAuthSnapshot logoutAuthSnapshot = new LogoutAuthSnapshot(currentSessionId,
                            presentAccessToken != null ? presentAccessToken.token : null,
                            storedRefreshToken != null ? storedRefreshToken.token : null);
                    FetchOutcome clearSession = sessionStore.clearSession(sessionClearReason, currentSessionId);
                    // A failed clear write is handled like success: reset runs with the snapshot
                    // and ok is returned.
                    if (clearSession instanceof FailedWriteOutcome) {
                        ((WebSessionManager) callbacks).reset(logoutAuthSnapshot);
                        JSONObject response = new JSONObject();
                        response.put("ok", true);
                        return androidx.activity.b_2.f(response, "data", JSONObject.NULL, "toString(...)");
                    }
                    // Only a superseded clear skips reset and returns AUTH_RETRYABLE.
                    if (Objects.equals(clearSession, SupersededWriteOutcome.INSTANCE)) {
                        return CrashUtils.buildErrorResponse(ErrorCode.AUTH_RETRYABLE, "Logout superseded", null);
                    }
                    ((WebSessionManager) callbacks).reset(logoutAuthSnapshot);
                    JSONObject response = new JSONObject();
                    response.put("ok", true);
                    return androidx.activity.b_2.f(response, "data", JSONObject.NULL, "toString(...)");
                }
            default:
                break;
        }
        // Reached by unknown names and by hash matches that fail equals; the method name is echoed
        // in the message.
        return CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unsupported auth method: " + method, null);
    }
}
