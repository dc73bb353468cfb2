/*
 * Runs one of two background jobs chosen by mode, using the target object and four strings
 * captured at construction. Mode 0 persists a login session's refresh and access tokens, asks for
 * an integrity verdict and sends a JSON result back to the page through
 * NativeAuthBridge.dispatchResult. Any other mode exports an evidence archive, gets an access
 * token, requests a presigned URL, uploads the zip, and tracks the outcome. It also stores a
 * backoff time in shared preferences when the upload fails and the upload time when it succeeds.
 * Throwables from either branch leave run unchanged through sneakyThrow.
 */
package app.bridge;

import app.crash3.CrashUtils;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

import app.auth.AccessTokenResult;
import app.auth.AccessResult;
import app.auth.AuthSessionCoordinator;
import app.auth.ErrorResult;
import app.auth.FailedAccessResult;
import app.auth.FailedResult;
import app.auth.PersistAccessTokenTask;
import app.auth.RefreshResult;
import app.auth.SessionRefresher;
import app.auth.SuccessResult;
import app.auth.SupersededRefreshResult;
import app.auth.SupersededState;
import app.auth.TokenStore;
import kotlin.Pair;
import app.integrity.Blocked;
import app.integrity.Bound;
import app.integrity.IntegrityResult;
import app.integrity.ReauthRequired;
import app.integrity.Retryable;
import app.integrity.UpgradeRequired;
import app.util.HashUtil;
import app.media.MediaResult;
import app.realtime.EvidenceUploader;
import app.realtime.PreSignResponse;
import app.rtc.ImageUploader;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class BridgeRunnable2 implements Runnable {
    /**
     * Selects the branch in run: 0 for login-session persistence, any other value for the evidence
     * upload.
     */
    public final int mode;
    public final Object target;
    /**
     * The four strings mean different things per mode: in mode 0 they are refresh token, access
     * token, access expiry and request id; otherwise they are trigger, channel, session id and
     * reason.
     */
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    /**
     * The mode comes last in the argument list; NativeAuthBridge.setSession passes the bridge, the
     * three trimmed session strings, a fresh request id and 0.
     */
    public BridgeRunnable2(Object obj, String str, String str2, String str3, String str4, int i) {
        this.mode = i;
        this.target = obj;
        this.first = str;
        this.second = str2;
        this.third = str3;
        this.fourth = str4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The catch covers both branches, so any Throwable, checked or not, is passed on as is
        // instead of being wrapped.
        try {
            switch (this.mode) {
                case 0: {
                    // Persists a login session and binds it, then reports the result to the page
                    NativeAuthBridge bridge = (NativeAuthBridge) this.target;
                    String refreshToken = this.first;
                    String accessToken = this.second;
                    String accessExpiresAt = this.third;
                    String requestId = this.fourth;
                    SessionRefresher sessionStore = bridge.sessionStore;
                    // The refresh token is stored first; a FailedResult or the superseded
                    // singleton skips the access-token write, so an access token is written only
                    // after its refresh token was accepted.
                    RefreshResult refreshResult = sessionStore.persistLoginRefresh(refreshToken);
                    SupersededState superseded = SupersededState.INSTANCE;
                    Object outcome;
                    // The labelled block lets each early path set outcome and jump straight to
                    // result building; outcome always ends as a StoredAccessResult, a
                    // FailedAccessResult or the superseded singleton.
                    persist: {
                        if (refreshResult instanceof FailedResult) {
                            outcome = new FailedAccessResult(((FailedResult) refreshResult).reason);
                        } else if (!Objects.equals(refreshResult, SupersededRefreshResult.INSTANCE)) {
                            // The session id is read once and reused for the locked write, the
                            // fallback storeToken call and the final isCurrentSession check, so a
                            // session change in between turns the result into superseded.
                            long sessionId = AuthSessionCoordinator.currentSessionId();
                            TokenStore tokenStore = sessionStore.sessionStore;
                            AccessResult writeResult = (AccessResult) AuthSessionCoordinator.withLock(
                                    new PersistAccessTokenTask(tokenStore, sessionId, accessExpiresAt, accessToken, false));
                            // A SupersededState result from the locked write maps straight to
                            // superseded without any fallback.
                            if (!Objects.equals(writeResult, SupersededState.INSTANCE)) {
                                // A failed locked write is not final: the expiry is parsed and
                                // storeToken is tried for the same session id; only an unparseable
                                // expiry keeps the failure, and a false from storeToken yields
                                // superseded.
                                if (writeResult instanceof FailedAccessResult) {
                                    Instant expiresAt;
                                    try {
                                        // If parseInstant throws DateTimeException, for example on
                                        // an expiry like "tomorrow", the reason from the failed
                                        // locked write becomes the outcome.
                                        expiresAt = CrashUtils.parseInstant(accessExpiresAt);
                                    } catch (DateTimeException e) {
                                        outcome = new FailedAccessResult(((FailedAccessResult) writeResult).reason);
                                        break persist;
                                    }
                                    if (!AuthSessionCoordinator.storeToken(sessionId, accessToken, expiresAt)) {
                                        outcome = superseded;
                                        break persist;
                                    }
                                    // Reached only after storeToken accepted the token; the
                                    // earlier write failure is still reported under the
                                    // "write_access" action before the session check runs.
                                    sessionStore.reportStorageFailure(((FailedAccessResult) writeResult).reason, "write_access");
                                }
                                // Final guard: even after a successful write, a session id that is
                                // no longer current gives superseded instead of a stored result.
                                if (AuthSessionCoordinator.isCurrentSession(sessionId)) {
                                    outcome = new StoredAccessResult(sessionId, accessToken);
                                } else {
                                    outcome = superseded;
                                }
                            } else {
                                outcome = superseded;
                            }
                        } else {
                            outcome = superseded;
                        }
                    }
                    String result;
                    // Only a stored result asks for an integrity verdict, passing the session id
                    // and token that were written; the verdict picks the success payload or one of
                    // four error codes.
                    if (outcome instanceof StoredAccessResult) {
                        StoredAccessResult stored = (StoredAccessResult) outcome;
                        IntegrityResult integrityResult = sessionStore.awaitIntegrityVerdict(stored.sessionId, stored.accessToken, true);
                        // Bound is the only success path: the callbacks hear that the session is
                        // bound, and the page gets ok true with persistenceStatus "stored" and
                        // bindingStatus "bound".
                        if (Objects.equals(integrityResult, Bound.INSTANCE)) {
                            ((WebSessionManager) bridge.callbacks).onSessionBound();
                            Object data = new JSONObject().put("persistenceStatus", "stored")
                                    .put("bindingStatus", "bound");
                            result = androidx.activity.b_2.f(HashUtil.jsonOf("ok", true), "data",
                                    data == null ? JSONObject.NULL : data, "toString(...)");
                        } else if (integrityResult instanceof Retryable) {
                            result = CrashUtils.buildErrorResponse(ErrorCode.CLIENT_INTEGRITY_RETRYABLE,
                                    "Device verification temporarily unavailable", null);
                        } else if (Objects.equals(integrityResult, ReauthRequired.INSTANCE)) {
                            result = CrashUtils.buildErrorResponse(ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED,
                                    "Authentication required", null);
                        } else if (Objects.equals(integrityResult, UpgradeRequired.instance)) {
                            result = CrashUtils.buildErrorResponse(ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED,
                                    "App upgrade required", null);
                        } else {
                            // The verdict types form a closed set; an unknown subtype throws
                            // NoWhenBranchMatchedException, which leaves run before dispatchResult
                            // is called.
                            if (!(integrityResult instanceof Blocked)) {
                                throw new kotlin.NoWhenBranchMatchedException();
                            }
                            // Blocked is the only verdict whose error carries details, namely its
                            // reason plus action "bind".
                            result = CrashUtils.buildErrorResponse(ErrorCode.CLIENT_INTEGRITY_BLOCKED,
                                    "Device verification blocked",
                                    new JSONObject().put("reason", ((Blocked) integrityResult).reason).put("action", "bind"));
                        }
                    } else if (outcome instanceof FailedAccessResult) {
                        // This covers both a failed refresh write and a failed access write whose
                        // expiry could not be parsed; both go through failureResult with its fixed
                        // details.
                        result = NativeAuthBridge.failureResult("Failed to persist login session",
                                ((FailedAccessResult) outcome).reason);
                    } else {
                        if (!Objects.equals(outcome, superseded)) {
                            throw new kotlin.NoWhenBranchMatchedException();
                        }
                        // Superseded is reported as AUTH_RETRYABLE rather than as a storage
                        // failure.
                        result = CrashUtils.buildErrorResponse(ErrorCode.AUTH_RETRYABLE, "Login session superseded", null);
                    }
                    // Every branch that finishes normally ends here; the request id is the one
                    // setSession already returned as pending, so the page can match this result to
                    // its call.
                    bridge.dispatchResult(requestId, result);
                    return;
                }
                default: {
                    // Exports the realtime evidence archive and uploads it through a presigned URL
                    Context context = (Context) this.target;
                    String trigger = this.first;
                    String channel = this.second;
                    String sessionId = this.third;
                    String reason = this.fourth;
                    // initialized works as a static in-progress flag: a call made while an upload
                    // runs returns without doing anything, and the finally block clears the flag
                    // even when an exception escapes.
                    if (!EvidenceUploader.initialized) {
                        EvidenceUploader.initialized = true;
                        try {
                            // These preferences hold the export window and, across runs,
                            // last_upload_at_ms and the disabled_until_ms backoff written below.
                            SharedPreferences preferences = context.getSharedPreferences("realtime_evidence_uploader", Context.MODE_PRIVATE);
                            long now = System.currentTimeMillis();
                            String path = EventTracker.exportEvidence(context,
                                    Math.max(0L, preferences.getLong("window_ms", 1800000L)));
                            // A null or blank path counts as a failed export; it is tracked as
                            // export_failed and leaves the backoff untouched.
                            if (path != null && !StringsKt.isBlank(path)) {
                                File file = new File(path);
                                // length stays -1 if file.length() throws; that value then goes to
                                // the presign request and is reported as bytes.
                                long length = -1L;
                                try {
                                    length = file.length();
                                } catch (Exception ignored) {
                                }
                                // With no client set, tokenResult stays null, which leads to no
                                // token and the default AUTH_RETRYABLE code.
                                SessionRefresher sessionStore = EvidenceUploader.client;
                                AccessTokenResult tokenResult;
                                if (sessionStore != null) {
                                    tokenResult = sessionStore.obtainAccess("realtime_evidence_upload");
                                } else {
                                    tokenResult = null;
                                }
                                SuccessResult granted;
                                if (tokenResult instanceof SuccessResult) {
                                    granted = (SuccessResult) tokenResult;
                                } else {
                                    granted = null;
                                }
                                String token;
                                if (granted != null) {
                                    token = granted.token;
                                } else {
                                    token = null;
                                }
                                // Only an ErrorResult supplies its own code; a null result or any
                                // other non-success falls back to AUTH_RETRYABLE for the no_token
                                // event.
                                ErrorCode errorCode = tokenResult instanceof ErrorResult
                                        ? ((ErrorResult) tokenResult).code : ErrorCode.AUTH_RETRYABLE;
                                // 21600000 ms is 6 hours, used when the presign response gives no
                                // positive retryAfterMs.
                                long defaultBackoffMs = 21600000L;
                                if (token != null && !StringsKt.isBlank(token)) {
                                    // classifyAckReason maps the raw reason before it goes into
                                    // the object name and the presign call, while the tracked
                                    // events keep the raw reason; the random UUID keeps each
                                    // object name distinct.
                                    String safeReason = EvidenceUploader.classifyAckReason(reason);
                                    PreSignResponse presign = EvidenceUploader.INSTANCE.requestPresignedUrl(token,
                                            "realtime_evidence_" + safeReason + "_" + UUID.randomUUID() + ".zip",
                                            safeReason, length);
                                    if (!presign.ok) {
                                        long retryAfterMs = presign.retryAfterMs;
                                        // Example: retryAfterMs 60000 disables uploads until now +
                                        // 60000; 0 or a negative value gives now + 21600000.
                                        long backoffMs = retryAfterMs > 0L ? retryAfterMs : defaultBackoffMs;
                                        preferences.edit().putLong("disabled_until_ms", now + backoffMs).apply();
                                        Pair[] fields = new Pair[7];
                                        fields[0] = new Pair("channel", channel);
                                        fields[1] = new Pair("session_id", sessionId);
                                        fields[2] = new Pair("trigger", trigger);
                                        fields[3] = new Pair("reason", reason);
                                        fields[4] = new Pair("upload_status", "presign_failed");
                                        Integer httpCode = presign.httpCode;
                                        fields[5] = new Pair("http_code", httpCode);
                                        String presignError = presign.errorCode;
                                        // A null presign error is sent as an empty string, while
                                        // http_code is passed as is and may be null.
                                        String uploadError = presignError == null ? "" : presignError;
                                        fields[6] = new Pair("upload_error", uploadError);
                                        EventTracker.track("realtime_evidence_upload_failed", MapsKt.mapOf(fields));
                                    } else {
                                        Context applicationContext = context.getApplicationContext();
                                        ImageUploader uploader = new ImageUploader(applicationContext);
                                        String uploadUrl = presign.uploadUrl;
                                        // A successful presign must carry uploadUrl; otherwise
                                        // requireNonNull throws NullPointerException, which leaves
                                        // run after the finally block resets the flag.
                                        Objects.requireNonNull(uploadUrl);
                                        String absolutePath = file.getAbsolutePath();
                                        MediaResult uploadResult = uploader.upload(uploadUrl, absolutePath,
                                                "application/zip", null);
                                        if (!uploadResult.isSuccess()) {
                                            Pair[] fields = new Pair[6];
                                            fields[0] = new Pair("channel", channel);
                                            fields[1] = new Pair("session_id", sessionId);
                                            fields[2] = new Pair("trigger", trigger);
                                            fields[3] = new Pair("reason", reason);
                                            fields[4] = new Pair("upload_status", "put_failed");
                                            ErrorCode uploadErrorCode = uploadResult.error;
                                            String uploadError;
                                            // The error code's enum name becomes upload_error,
                                            // with "upload_failed" when the result has no code.
                                            if (uploadErrorCode == null || (uploadError = uploadErrorCode.name()) == null) {
                                                uploadError = "upload_failed";
                                            }
                                            fields[5] = new Pair("upload_error", uploadError);
                                            EventTracker.track("realtime_evidence_upload_failed", MapsKt.mapOf(fields));
                                            // A failed PUT backs off 43200000 ms (12 hours), twice
                                            // the 6 hours used for the presign default and for no
                                            // token.
                                            preferences.edit()
                                                    .putLong("disabled_until_ms", now + 43200000L)
                                                    .apply();
                                        } else {
                                            // Success records the upload time and sets
                                            // disabled_until_ms to 0, clearing any earlier
                                            // backoff.
                                            preferences.edit().putLong("last_upload_at_ms", now)
                                                    .putLong("disabled_until_ms", 0L).apply();
                                            Pair[] fields = new Pair[7];
                                            fields[0] = new Pair("channel", channel);
                                            fields[1] = new Pair("session_id", sessionId);
                                            fields[2] = new Pair("trigger", trigger);
                                            fields[3] = new Pair("reason", reason);
                                            String objectKey = presign.objectKey;
                                            fields[4] = new Pair("object_key", objectKey);
                                            // The size reported is the length read before the
                                            // upload, so it is -1 when reading it failed.
                                            Long bytes = length;
                                            fields[5] = new Pair("bytes", bytes);
                                            fields[6] = new Pair("upload_status", "ok");
                                            EventTracker.track("realtime_evidence_uploaded", MapsKt.mapOf(fields));
                                        }
                                    }
                                } else {
                                    Pair[] fields = new Pair[6];
                                    fields[0] = new Pair("channel", channel);
                                    fields[1] = new Pair("session_id", sessionId);
                                    fields[2] = new Pair("trigger", trigger);
                                    fields[3] = new Pair("reason", reason);
                                    fields[4] = new Pair("upload_status", "no_token");
                                    // No-token events use the ErrorCode's value field, whereas the
                                    // PUT failure path uses the enum name().
                                    String errorName = errorCode.value;
                                    fields[5] = new Pair("upload_error", errorName);
                                    EventTracker.track("realtime_evidence_upload_failed", MapsKt.mapOf(fields));
                                    // Without a token, uploads are disabled for 21600000 ms (6
                                    // hours) from now.
                                    preferences.edit()
                                            .putLong("disabled_until_ms", now + 21600000L).apply();
                                }
                            } else {
                                EventTracker.track("realtime_evidence_upload_failed",
                                        MapsKt.mapOf(new Pair("channel", channel), new Pair("session_id", sessionId),
                                        new Pair("trigger", trigger), new Pair("reason", reason),
                                        new Pair("upload_status", "export_failed")));
                            }
                        } finally {
                            EvidenceUploader.initialized = false;
                        }
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only lets run end here without a
            // return.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged,
        // whatever its type.
        throw (T) thrown;
    }
}
