/*
 * Hands callers an access token for the current session. obtainAccess checks for a recorded
 * integrity error, reads the stored session state and tokens, falls back to the in-memory token,
 * and otherwise starts a refresh through AuthSessionCoordinator.refreshOnce. State shared between
 * threads lives in static fields of AuthSessionCoordinator, read and written under its LOCK. Each
 * method carries a session generation, and a changed generation ends the call with the retryable
 * supersededFailure. Device binding is checked by awaitIntegrityVerdict, which retries with
 * backoff, and storage failures are sent to PersistenceDiagnostics and suspend the session.
 */
package app.auth;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash.Stability;
import app.crash.TelemetryClient;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import app.webview2.RtcCallbackTask;
import app.bridge.ErrorCode;
import kotlin.jvm.functions.Function0;
import app.crash3.CrashUtils;
import app.integrity.Blocked;
import app.integrity.Bound;
import app.integrity.SafeHttp;
import app.integrity.IntegrityResult;
import app.integrity.ReauthRequired;
import app.integrity.RequestSigner;
import app.integrity.Retryable;
import app.integrity.SecureStore;
import app.integrity.SignedRequestFactory;
import app.integrity.UpgradeRequired;

public final class SessionRefresher {
    /**
     * Whitelist for sanitizeDetails: a "reason" value outside this set is dropped before details
     * leave the class.
     */
    public static final Set<String> allowedReasons;
    /**
     * Whitelist for the "action" value in sanitizeDetails; any other action is dropped.
     */
    public static final Set<String> allowedActions;
    public final TokenStore sessionStore;
    public final String baseUrl;
    /**
     * Supplies the current time; each invoke() result is cast to Instant by cachedAccess and
     * obtainAccess.
     */
    public final Function0 clock;
    public final RequestSigner signer;
    public final SecureStore integrityChecker;
    public final PersistenceDiagnostics telemetry;
    /**
     * Backoff delays in milliseconds, one per retryable integrity attempt; the list size also sets
     * the attempt budget (size + 1) in awaitIntegrityVerdict.
     */
    public final List backoffDelays;

    static {
        allowedReasons = CrashUtils.toSetOf(new String[]{"credential_owner_mismatch", "invalid_access_token", "invalid_refresh_token", "session_missing", "unbound_device_binding", "unbound_device_key", "legacy_protocol_v1", "missing_integrity_protocol", "version_below_minimum", "network_error", "trust_root_missing", "upstream_rate_limited", "upstream_unavailable", "revoked_device_key", "revoked_device_binding", "nonce_replay", "signature_input_mismatch"});
        allowedActions = CrashUtils.toSetOf(new String[]{"auth_refresh", "device_bind", "sse_token", "realtime_call_eligibility"});
    }

    public SessionRefresher(TokenStore sessionStore, SignedRequestFactory signer, SecureStore integrityChecker) {
        SessionAction systemClock = SessionAction.CAPTURE_NOW;
        PersistenceDiagnostics diagnostics = new PersistenceDiagnostics(sessionStore.appContext);
        // With these three entries awaitIntegrityVerdict makes at most four parse calls per
        // pending binding, waiting 1 s, 5 s and 20 s between them.
        List delays = CrashUtils.listOfArgs(new Long[]{1000L, 5000L, 20000L});
        this.sessionStore = sessionStore;
        // obtainAccess trims this value and checks it with SafeHttp.allowedUrl for "/auth/refresh"
        // before any refresh is started.
        this.baseUrl = "https://backend.example";
        this.clock = systemClock;
        this.signer = signer;
        this.integrityChecker = integrityChecker;
        this.telemetry = diagnostics;
        this.backoffDelays = delays;
    }

    /**
     * Runs TransitionTask for the generation with flag 1, clears the stored session under the
     * lock, records telemetry when the coordinator reports a transition, then returns a
     * storage-failure error. A refused transition or a superseded clear returns supersededFailure
     * instead. clearSession runs the same steps with flag 0 for every other clear reason.
     */
    public final ErrorResult suspendSession(FailureReason reason, String action, Long generation) {
        CrashUtils.checkParameterNotNull(reason, "reason");
        CrashUtils.checkParameterNotNull(action, "action");
        Object lock = AuthSessionCoordinator.LOCK;
        SessionTransition g = (SessionTransition) AuthSessionCoordinator.runAndNotify(new TransitionTask(generation, 1));
        // A refused transition leaves the store untouched, so no clear or telemetry happens.
        if (!g.accepted) {
            return supersededFailure();
        }
        TokenStore sessionState = this.sessionStore;
        FetchOutcome fetchOutcome = (FetchOutcome) AuthSessionCoordinator.withLock(new ClearSessionTask(sessionState, g.generation, 1));
        SupersededWriteOutcome superseded = SupersededWriteOutcome.INSTANCE;
        // Telemetry is recorded only when g.transitioned is set; otherwise the clear outcome is
        // not reported.
        if (g.transitioned) {
            RepairStatus repairStatus;
            // A stored write maps to COMPLETED, SESSION_STATE_COMMIT_FAILED to FAIL_CLOSED and any
            // other write failure to BLOCKED. A superseded write gives null and nothing is
            // recorded.
            if (CrashUtils.equalsNullSafe(fetchOutcome, StoredWriteOutcome.INSTANCE)) {
                repairStatus = RepairStatus.COMPLETED;
            } else if (fetchOutcome instanceof FailedWriteOutcome) {
                FailureReason failureReason = ((FailedWriteOutcome) fetchOutcome).reason;
                switch (failureReason) {
                    case SESSION_STATE_COMMIT_FAILED:
                        repairStatus = RepairStatus.FAIL_CLOSED;
                        break;
                    default:
                        repairStatus = RepairStatus.BLOCKED;
                        break;
                }
            } else {
                if (!CrashUtils.equalsNullSafe(fetchOutcome, superseded)) {
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                repairStatus = null;
            }
            if (repairStatus != null) {
                this.telemetry.recordSessionClear("suspend_session", SessionClearReason.TOKEN_STORE_FAILURE, repairStatus, ErrorCode.AUTH_TOKEN_STORE_FAILED);
            }
        }
        // A superseded clear takes precedence over the storage error, so the caller gets
        // AUTH_RETRYABLE rather than AUTH_TOKEN_STORE_FAILED.
        if (CrashUtils.equalsNullSafe(fetchOutcome, superseded)) {
            return supersededFailure();
        }
        return storageFailure(reason, action);
    }

    /**
     * Begins a login handover, then writes the refresh token under the lock for the generation
     * that the handover returned. A stored result with a repairReason is logged as a repaired
     * store failure. A failed write suspends that handover generation and is reported. A
     * superseded result passes through, and the result is returned as is in every case.
     */
    public final RefreshResult persistLoginRefresh(String refreshToken) {
        Object lock = AuthSessionCoordinator.LOCK;
        SessionTransition sessionTransitionA = (SessionTransition) AuthSessionCoordinator.runAndNotify(SessionAction.BEGIN_HANDOVER);
        long generation = sessionTransitionA.generation;
        TokenStore sessionState = this.sessionStore;
        RefreshResult refreshResult = (RefreshResult) AuthSessionCoordinator.withLock(new PersistTokensTask(sessionState, generation, refreshToken, 0));
        if (refreshResult instanceof StoredState) {
            FailureReason failureReason = ((StoredState) refreshResult).repairReason;
            if (failureReason != null) {
                this.telemetry.recordTokenStoreFailure("write_login_refresh", failureReason, RepairStatus.REPAIRED);
            }
        } else if (refreshResult instanceof FailedResult) {
            // The generation is the one BEGIN_HANDOVER returned, so only this handover is
            // suspended and not a session that replaced it.
            AuthSessionCoordinator.runAndNotify(new SuspendOnLoginHandover(sessionTransitionA.generation));
            reportStorageFailure(((FailedResult) refreshResult).reason, "write_login_refresh");
        } else if (!CrashUtils.equalsNullSafe(refreshResult, SupersededRefreshResult.INSTANCE)) {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        return refreshResult;
    }

    /**
     * Single point where storage failures reach PersistenceDiagnostics; the operation string says
     * which read or write failed.
     */
    public final void reportStorageFailure(FailureReason reason, String operation) {
        PersistenceDiagnostics.recordFailure(this.telemetry, operation, reason);
    }

    /**
     * Returns the trimmed text, or null for null, empty or whitespace-only input; for example "
     * abc " gives "abc" and "   " gives null.
     */
    public static String trimToNull(String str) {
        String string;
        if (str == null || (string = StringsKt.trim(str).toString()) == null || string.length() <= 0) {
            return null;
        }
        return string;
    }

    /**
     * Elapsed milliseconds since epoch time j, floored at 0 so a clock that stepped backwards
     * yields 0 rather than a negative latency.
     */
    public static long millisSince(long j) {
        return RangesKt.coerceAtLeast(System.currentTimeMillis() - j, 0L);
    }

    /**
     * Maps state ordinals 3 and 4 to LOGIN_HANDOVER_QUARANTINED and ordinal 5 to
     * STORAGE_SUSPENDED; any other state throws. obtainAccess calls it only for those three
     * ordinals.
     */
    public static FailureReason storageFailureReason(PendingNavigation safeRepair) {
        int i = safeRepair.ordinal();
        if (i != 3 && i != 4) {
            if (i == 5) {
                return FailureReason.STORAGE_SUSPENDED;
            }
            throw new IllegalStateException(("Session state " + safeRepair + " is not a storage failure").toString());
        }
        return FailureReason.LOGIN_HANDOVER_QUARANTINED;
    }

    /**
     * Returns the token as success when session j is already bound. Otherwise a recorded client
     * integrity error is returned with a message chosen by its ordinal. Failing that,
     * awaitIntegrityVerdict runs and its verdict maps to success or one of four integrity error
     * codes. Checked exceptions from the JSON and integrity calls escape through rethrowUnchecked.
     */
    public final AccessTokenResult resolveAccess(String str, String str2, long j) {
        try {
            Object lock = AuthSessionCoordinator.LOCK;
            if (AuthSessionCoordinator.isBoundSession(j)) {
                return new SuccessResult(str, str2, j);
            }
            ErrorCode clientIntegrityReason = AuthSessionCoordinator.toClientIntegrityReason();
            String message = "Authentication required";
            if (clientIntegrityReason != null) {
                // Ordinal 16 keeps the default "Authentication required"; obtainAccess uses the
                // same ordinal-to-message table.
                switch (clientIntegrityReason.ordinal()) {
                    case 16:
                        break;
                    case 17:
                        message = "App upgrade required";
                        break;
                    case 18:
                        message = "Device verification blocked";
                        break;
                    default:
                        message = "Device verification temporarily unavailable";
                        break;
                }
                return new ErrorResult(clientIntegrityReason, message, null);
            }
            // false turns off the revoked-key re-bind, so a Blocked verdict here always ends in
            // BLOCKED.
            IntegrityResult integrityResultAwaitIntegrityVerdict = awaitIntegrityVerdict(j, str, false);
            if (CrashUtils.equalsNullSafe(integrityResultAwaitIntegrityVerdict, Bound.INSTANCE)) {
                return new SuccessResult(str, str2, j);
            }
            if (integrityResultAwaitIntegrityVerdict instanceof Retryable) {
                return new ErrorResult(ErrorCode.CLIENT_INTEGRITY_RETRYABLE, "Device verification temporarily unavailable", null);
            }
            if (CrashUtils.equalsNullSafe(integrityResultAwaitIntegrityVerdict, ReauthRequired.INSTANCE)) {
                return new ErrorResult(ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED, "Authentication required", null);
            }
            if (CrashUtils.equalsNullSafe(integrityResultAwaitIntegrityVerdict, UpgradeRequired.instance)) {
                return new ErrorResult(ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED, "App upgrade required", null);
            }
            if (integrityResultAwaitIntegrityVerdict instanceof Blocked) {
                // Only Blocked carries details: the verdict's reason plus action "bind", both in
                // the lists sanitizeDetails accepts when the reason is listed.
                return new ErrorResult(ErrorCode.CLIENT_INTEGRITY_BLOCKED, "Device verification blocked", new JSONObject().put("reason", ((Blocked) integrityResultAwaitIntegrityVerdict).reason).put("action", "bind"));
            }
            throw new kotlin.NoWhenBranchMatchedException();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Loops on the device binding of accessToken str for session j. Each pass reserves one attempt
     * under LOCK, then calls integrityChecker.parse outside it. Bound marks the binding BOUND and
     * wakes waiters, while Retryable waits out a backoff and loops. ReauthRequired,
     * UpgradeRequired and Blocked are recorded through failIntegrity and returned. A session
     * change, an interrupt or a spent budget yields Retryable(null); z allows a device-key
     * rotation on "revoked_device_key".
     */
    public final IntegrityResult awaitIntegrityVerdict(long j, String str, boolean z) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, JSONException {
        CrashUtils.checkParameterNotNull(str, "accessToken");
        Object lock = AuthSessionCoordinator.LOCK;
        if (!AuthSessionCoordinator.isCurrentSession(j)) {
            return new Retryable(null);
        }
        while (true) {
            if (!AuthSessionCoordinator.isSession(j)) {
                return new Retryable(null);
            }
            int size = this.backoffDelays.size();
            int stillActive = 1;
            // Budget is one more than the delay count: with three delays, attempts 1 to 4 are
            // allowed and a fifth pass breaks out.
            int i2 = size + 1;
            Integer attempt;
            // Counts this attempt against the retry budget of the pending binding
            synchronized (lock) {
                if (AuthSessionCoordinator.sessionId == j && AuthSessionCoordinator.state == SessionState.ACTIVE && AuthSessionCoordinator.integrityState == BindingState.PENDING) {
                    // When lastSessionId differs from j, resetSessionState runs before retryCount
                    // is read.
                    if (AuthSessionCoordinator.lastSessionId != j) {
                        AuthSessionCoordinator.resetSessionState();
                    }
                    int i3 = AuthSessionCoordinator.retryCount;
                    // attempt holds the 1-based attempt number. It stays null when the budget is
                    // spent or when the binding is no longer pending for this active session, and
                    // null ends the loop.
                    if (i3 < i2) {
                        i3++;
                        AuthSessionCoordinator.retryCount = i3;
                        attempt = i3;
                    } else {
                        attempt = null;
                    }
                } else {
                    attempt = null;
                }
            }
            if (attempt == null) {
                break;
            }
            int attemptNumber = attempt;
            // parse runs without the lock, so the coordinator state can change meanwhile; the
            // bound branch rechecks session and state before writing.
            IntegrityResult integrityResultParse = this.integrityChecker.parse(str);
            IntegrityResult bound = Bound.INSTANCE;
            boolean isBound = CrashUtils.equalsNullSafe(integrityResultParse, bound);
            int waitCompleted = 0;
            if (isBound) {
                synchronized (lock) {
                    if (AuthSessionCoordinator.sessionId == j && AuthSessionCoordinator.state == SessionState.ACTIVE) {
                        AuthSessionCoordinator.integrityState = BindingState.BOUND;
                        AuthSessionCoordinator.integrityReason = "none";
                        // Wakes threads blocked on LOCK, including other callers in the backoff
                        // wait below; they then see the state is no longer PENDING.
                        lock.notifyAll();
                    } else {
                        stillActive = 0;
                    }
                }
                // If the session changed while parse ran, BOUND is not written and the caller gets
                // Retryable instead of Bound.
                return stillActive == 0 ? new Retryable(null) : bound;
            }
            if (integrityResultParse instanceof Retryable) {
                // The last attempt (size + 1) has no delay entry, so its Retryable verdict is
                // returned directly.
                if (attemptNumber > this.backoffDelays.size()) {
                    return integrityResultParse;
                }
                List delays = this.backoffDelays;
                // Converts to a 0-based index: attempt 2 reads delays[1] = 5000 ms. A server
                // retryAfterMs replaces it, and the value is clamped to 0..30000, so 45000 becomes
                // 30000 and -5 becomes 0.
                attemptNumber--;
                long jLongValue = ((Number) delays.get(attemptNumber)).longValue();
                Long l = ((Retryable) integrityResultParse).retryAfterMs;
                if (l != null) {
                    jLongValue = l;
                }
                long jCoerceIn = RangesKt.coerceIn(jLongValue, 0L, 30000L);
                // Waits out the backoff unless the binding leaves the pending state first
                synchronized (lock) {
                    // The deadline is absolute and the remaining time is recomputed after each
                    // wake, because wait can return early on notifyAll or spuriously.
                    long jCurrentTimeMillis = System.currentTimeMillis() + RangesKt.coerceAtLeast(jCoerceIn, 0L);
                    while (true) {
                        if (AuthSessionCoordinator.sessionId == j && AuthSessionCoordinator.state == SessionState.ACTIVE && AuthSessionCoordinator.integrityState == BindingState.PENDING) {
                            long jCurrentTimeMillis2 = jCurrentTimeMillis - System.currentTimeMillis();
                            if (jCurrentTimeMillis2 > 0L) {
                                try {
                                    AuthSessionCoordinator.LOCK.wait(jCurrentTimeMillis2);
                                    continue;
                                } catch (InterruptedException unused) {
                                    // The interrupt flag is restored and the loop is left with
                                    // waitCompleted still 0, so the method returns
                                    // Retryable(null).
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            }
                        }
                        // After the wait, only a binding still PENDING for the same active session
                        // loops again. A binding that became BOUND elsewhere also returns
                        // Retryable here, not Bound.
                        if (AuthSessionCoordinator.sessionId != j || AuthSessionCoordinator.state != SessionState.ACTIVE || AuthSessionCoordinator.integrityState != BindingState.PENDING) {
                            stillActive = 0;
                        }
                        waitCompleted = stillActive;
                        break;
                    }
                }
                if (waitCompleted == 0) {
                    return new Retryable(null);
                }
                continue;
            }
            if (CrashUtils.equalsNullSafe(integrityResultParse, ReauthRequired.INSTANCE)) {
                AuthSessionCoordinator.failIntegrity(j, BindingState.REAUTH_REQUIRED, "reauth_required");
                return integrityResultParse;
            }
            if (CrashUtils.equalsNullSafe(integrityResultParse, UpgradeRequired.instance)) {
                AuthSessionCoordinator.failIntegrity(j, BindingState.UPGRADE_REQUIRED, "upgrade_required");
                return integrityResultParse;
            }
            if (integrityResultParse instanceof Blocked) {
                // Re-bind is considered only when z is true and the reason is exactly
                // "revoked_device_key".
                if (z && CrashUtils.equalsNullSafe(((Blocked) integrityResultParse).reason, "revoked_device_key")) {
                    // A revoked device key gets one re-bind attempt per session
                    synchronized (lock) {
                        // refreshing is set but never cleared in this method, so a second thread,
                        // or a second revoked verdict, finds it true and falls through to BLOCKED.
                        if (AuthSessionCoordinator.sessionId == j && AuthSessionCoordinator.state == SessionState.ACTIVE && AuthSessionCoordinator.integrityState == BindingState.PENDING && !AuthSessionCoordinator.refreshing) {
                            AuthSessionCoordinator.refreshing = true;
                        } else {
                            stillActive = 0;
                        }
                    }
                    // The re-bind loops again only if a fresh device key was made, and it uses up
                    // one more attempt from the shared budget.
                    if (stillActive != 0 && this.integrityChecker.rotateDeviceKey()) {
                        continue;
                    }
                }
                // Reached when z is false, the reason differs, refreshing was already taken, the
                // state moved, or rotateDeviceKey returned false.
                AuthSessionCoordinator.failIntegrity(j, BindingState.BLOCKED, ((Blocked) integrityResultParse).reason);
                return integrityResultParse;
            }
        }
        // Reached only through the break, when no attempt could be reserved.
        return new Retryable(null);
    }

    /**
     * Returns the in-memory token for generation only when the session is active and not
     * suspended, and the token belongs to that generation. The token must also expire more than 60
     * seconds after now. A token inside that margin is removed from the coordinator. For example,
     * with expiry at now + 30 s the token is cleared and null is returned.
     */
    public final SuccessResult cachedAccess(long generation) {
        Object lock = AuthSessionCoordinator.LOCK;
        // The clock is read before taking the lock, so the expiry check uses a time slightly
        // earlier than the lock acquisition.
        Instant instantNow = (Instant) this.clock.invoke();
        CrashUtils.checkParameterNotNull(instantNow, "now");
        AccessToken accessToken;
        synchronized (lock) {
            if (AuthSessionCoordinator.sessionId == generation && !AuthSessionCoordinator.suspended && AuthSessionCoordinator.state == SessionState.ACTIVE) {
                TransientAccessToken transientAccessToken = AuthSessionCoordinator.currentToken;
                if (transientAccessToken != null && transientAccessToken.generation == generation) {
                    if (transientAccessToken.expiresAt.isAfter(instantNow.plusSeconds(60L))) {
                        accessToken = new AccessToken(transientAccessToken.token, transientAccessToken.expiresAt);
                    } else {
                        AuthSessionCoordinator.currentToken = null;
                        accessToken = null;
                    }
                } else {
                    accessToken = null;
                }
            } else {
                accessToken = null;
            }
        }
        if (accessToken == null) {
            return null;
        }
        // Expiry travels as Instant.toString text, the ISO-8601 form, as in the stored-token path
        // of obtainAccess.
        String string = accessToken.expiresAt.toString();
        CrashUtils.checkExpressionValueIsNotNull(string, "toString(...)");
        return new SuccessResult(accessToken.token, string, generation);
    }

    /**
     * Tries sources in a fixed order: a recorded integrity error, the stored session state, the
     * stored access token, the in-memory token, then the refresh token, which starts a refresh.
     * The generation captured at the start is rechecked after each slow read, and a change returns
     * supersededFailure. Every token found is passed through resolveAccess, so integrity binding
     * is checked before success.
     */
    public final AccessTokenResult obtainAccess(String source) {
        CrashUtils.checkParameterNotNull(source, "source");
        Object lock = AuthSessionCoordinator.LOCK;
        ErrorCode clientIntegrityReason = AuthSessionCoordinator.toClientIntegrityReason();
        if (clientIntegrityReason != null) {
            String message;
            switch (clientIntegrityReason.ordinal()) {
                case 16:
                    message = "Authentication required";
                    break;
                case 17:
                    message = "App upgrade required";
                    break;
                case 18:
                    message = "Device verification blocked";
                    break;
                default:
                    message = "Device verification temporarily unavailable";
                    break;
            }
            return new ErrorResult(clientIntegrityReason, message, null);
        }
        // Snapshot of the generation; every later isSession or isCurrentSession check compares
        // against it.
        long jCurrentSessionId = AuthSessionCoordinator.currentSessionId();
        PreferenceResult sessionState = this.sessionStore.getSessionState();
        // A failed read of the session state is both reported and turned into a session
        // suspension.
        if (sessionState instanceof PreferenceFailed) {
            PreferenceFailed preferenceFailed = (PreferenceFailed) sessionState;
            reportStorageFailure(preferenceFailed.reason, "read_refresh");
            return suspendSession(preferenceFailed.reason, "read_refresh", jCurrentSessionId);
        }
        if (sessionState instanceof ValueState2) {
            int i = ((ValueState2) sessionState).state.ordinal();
            // Ordinal 2 means there is no refresh token to use, unless the session changed
            // meanwhile.
            if (i == 2) {
                return !AuthSessionCoordinator.isSession(jCurrentSessionId) ? supersededFailure() : new ErrorResult(ErrorCode.MISSING_REFRESH_TOKEN, "Refresh token missing", null);
            }
            // For ordinals 3 and 4, a coordinator in LOGIN_HANDOVER gets supersededFailure rather
            // than a storage error, as does a changed session.
            if (i == 3 || i == 4) {
                boolean z = false;
                synchronized (lock) {
                    if (AuthSessionCoordinator.state == SessionState.LOGIN_HANDOVER) {
                        z = true;
                    }
                }
                if (!z) {
                    if (AuthSessionCoordinator.isSession(jCurrentSessionId)) {
                        FailureReason failureReasonStorageFailureReason = storageFailureReason(((ValueState2) sessionState).state);
                        reportStorageFailure(failureReasonStorageFailureReason, "read_refresh");
                        return storageFailure(failureReasonStorageFailureReason, "read_refresh");
                    }
                }
                return supersededFailure();
            }
            // A suspended store counts as a storage failure only while the session is unchanged.
            if (i == 5) {
                if (!AuthSessionCoordinator.isSession(jCurrentSessionId)) {
                    return supersededFailure();
                }
                FailureReason failureReasonStorageFailureReason2 = storageFailureReason(((ValueState2) sessionState).state);
                reportStorageFailure(failureReasonStorageFailureReason2, "read_refresh");
                return storageFailure(failureReasonStorageFailureReason2, "read_refresh");
            }
        }
        TokenStatus accessToken = this.sessionStore.getAccessToken((Instant) this.clock.invoke(), 60L);
        if (accessToken instanceof PresentState) {
            if (!AuthSessionCoordinator.isCurrentSession(jCurrentSessionId)) {
                return supersededFailure();
            }
            PresentState presentState = (PresentState) accessToken;
            String str = presentState.token;
            String string = presentState.expiresAt.toString();
            CrashUtils.checkExpressionValueIsNotNull(string, "toString(...)");
            return resolveAccess(str, string, jCurrentSessionId);
        }
        // A missing or expired stored token falls back to the in-memory token; if that is empty
        // too, control moves on to the refresh token.
        if (CrashUtils.equalsNullSafe(accessToken, MissingOrExpiredState.INSTANCE)) {
            SuccessResult successResultCachedAccess = cachedAccess(jCurrentSessionId);
            if (successResultCachedAccess != null) {
                return resolveAccess(successResultCachedAccess.token, successResultCachedAccess.expiresAt, jCurrentSessionId);
            }
        } else if (accessToken instanceof FailedState) {
            reportStorageFailure(((FailedState) accessToken).reason, "read_access");
            TokenStore sessionState2 = this.sessionStore;
            // After a failed read, RtcCallbackTask runs under the lock for this generation. A
            // write failure is only reported and the in-memory token is still tried, while a
            // superseded outcome stops here.
            AccessResult accessResult = (AccessResult) AuthSessionCoordinator.withLock(new RtcCallbackTask(jCurrentSessionId, 4, sessionState2));
            if (accessResult instanceof FailedAccessResult) {
                reportStorageFailure(((FailedAccessResult) accessResult).reason, "write_access");
            } else if (CrashUtils.equalsNullSafe(accessResult, SupersededState.INSTANCE)) {
                return supersededFailure();
            }
            SuccessResult successResultCachedAccess2 = cachedAccess(jCurrentSessionId);
            if (successResultCachedAccess2 != null) {
                return resolveAccess(successResultCachedAccess2.token, successResultCachedAccess2.expiresAt, jCurrentSessionId);
            }
        }
        StoredTokenState refreshToken = this.sessionStore.getRefreshToken();
        if (refreshToken instanceof PresentTokenState) {
            String str2 = ((PresentTokenState) refreshToken).token;
            if (!AuthSessionCoordinator.isCurrentSession(jCurrentSessionId)) {
                return supersededFailure();
            }
            String strTrimToNull = trimToNull(this.baseUrl);
            // A baseUrl that trims to nothing or that SafeHttp.allowedUrl rejects for
            // "/auth/refresh" counts as unconfigured.
            if (strTrimToNull == null || SafeHttp.allowedUrl(strTrimToNull, "/auth/refresh") == null) {
                strTrimToNull = null;
            }
            if (strTrimToNull == null) {
                return new ErrorResult(ErrorCode.AUTH_RETRYABLE, "API base URL not configured", null);
            }
            // The refresh runs inside RefreshSessionTask, handed to refreshOnce with the
            // generation and the refresh token; the caller receives its result field.
            return AuthSessionCoordinator.refreshOnce(jCurrentSessionId, str2, new RefreshSessionTask(this, source, strTrimToNull, str2, jCurrentSessionId)).result;
        }
        if (CrashUtils.equalsNullSafe(refreshToken, Missing2.INSTANCE)) {
            // Missing2 means no refresh token was stored, reported as MISSING_REFRESH_TOKEN while
            // the session is unchanged.
            return !AuthSessionCoordinator.isSession(jCurrentSessionId) ? supersededFailure() : new ErrorResult(ErrorCode.MISSING_REFRESH_TOKEN, "Refresh token missing", null);
        }
        if (!(refreshToken instanceof Failed2)) {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        reportStorageFailure(((Failed2) refreshToken).reason, "read_refresh");
        // A failed refresh-token read suspends the session, the same way a failed session-state
        // read does.
        return suspendSession(((Failed2) refreshToken).reason, "read_refresh", jCurrentSessionId);
    }

    /**
     * AUTH_RETRYABLE lets the caller try again under whatever session replaced the one it started
     * with.
     */
    public static ErrorResult supersededFailure() {
        return new ErrorResult(ErrorCode.AUTH_RETRYABLE, "Refresh superseded by session change", null);
    }

    /**
     * Error class is the exception's simple name, or the full class name when blank, as with
     * anonymous classes whose simple name is empty.
     */
    public static FailedResult2 failureFromException(Exception exc) {
        String simpleName = exc.getClass().getSimpleName();
        if (StringsKt.isBlank(simpleName)) {
            simpleName = exc.getClass().getName();
        }
        return new FailedResult2(ErrorCode.AUTH_RETRYABLE, true, "Refresh failed", null, simpleName, null, 32);
    }

    /**
     * Thin delegate to signer.signHeadersFor; the returned map holds the headers to attach to the
     * GET.
     */
    public final Map<String, String> signedGetRequest(String pathWithQuery, byte[] emptyBody, String origin) {
        CrashUtils.checkParameterNotNull(pathWithQuery, "pathWithQuery");
        RequestSigner signer = this.signer;
        return signer.signHeadersFor(pathWithQuery, emptyBody, origin);
    }

    /**
     * Thin delegate to signer.signHeaders, passing the body bytes and the digest the caller
     * computed for them.
     */
    public final Map<String, String> signedPostRequest(String path, byte[] bodyBytes, String bodyDigest) {
        CrashUtils.checkParameterNotNull(bodyBytes, "bodyBytes");
        RequestSigner signer = this.signer;
        return signer.signHeaders(path, bodyBytes, bodyDigest);
    }

    /**
     * Details carry the action and the lower-cased reason name. For example STORAGE_SUSPENDED with
     * "read_refresh" gives {"action":"read_refresh","reason":"storage_suspended"}. Locale.ROOT
     * keeps the lower-casing the same on every device locale.
     */
    public static ErrorResult storageFailure(FailureReason failureReason, String str) {
        try {
            ErrorCode errorCode = ErrorCode.AUTH_TOKEN_STORE_FAILED;
            JSONObject details = new JSONObject().put("action", str);
            String reasonName = failureReason.name().toLowerCase(Locale.ROOT);
            CrashUtils.checkExpressionValueIsNotNull(reasonName, "toLowerCase(...)");
            return new ErrorResult(errorCode, "Authentication token storage failed", details.put("reason", reasonName));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Rejects TOKEN_STORE_FAILURE, which must go through suspendSession. For every other reason it
     * runs the transition, the clear and the telemetry with flag 0. The result is the write
     * outcome, or SupersededWriteOutcome when the transition is refused.
     */
    public final FetchOutcome clearSession(SessionClearReason reason, Long sessionId) {
        if (reason == SessionClearReason.TOKEN_STORE_FAILURE) {
            throw new IllegalArgumentException("Storage failures must suspend the native session".toString());
        }
        Object lock = AuthSessionCoordinator.LOCK;
        SessionTransition transition = (SessionTransition) AuthSessionCoordinator.runAndNotify(new TransitionTask(sessionId, 0));
        boolean accepted = transition.accepted;
        SupersededWriteOutcome superseded = SupersededWriteOutcome.INSTANCE;
        if (!accepted) {
            return superseded;
        }
        TokenStore sessionState = this.sessionStore;
        FetchOutcome outcome = (FetchOutcome) AuthSessionCoordinator.withLock(new ClearSessionTask(sessionState, transition.generation, 0));
        if (transition.transitioned) {
            RepairStatus repairStatus;
            if (CrashUtils.equalsNullSafe(outcome, StoredWriteOutcome.INSTANCE)) {
                repairStatus = RepairStatus.COMPLETED;
            } else if (outcome instanceof FailedWriteOutcome) {
                FailureReason failureReason = ((FailedWriteOutcome) outcome).reason;
                switch (failureReason) {
                    case SESSION_STATE_COMMIT_FAILED:
                        repairStatus = RepairStatus.FAIL_CLOSED;
                        break;
                    default:
                        repairStatus = RepairStatus.BLOCKED;
                        break;
                }
            } else {
                if (!CrashUtils.equalsNullSafe(outcome, superseded)) {
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                repairStatus = null;
            }
            if (repairStatus != null) {
                Set terminalStatuses = PersistenceDiagnostics.TERMINAL_STATUSES;
                this.telemetry.recordSessionClear("clear_session", reason, repairStatus, null);
            }
        }
        return outcome;
    }

    /**
     * Ordinals 16, 17 and 18 map to REAUTH_REQUIRED, UPGRADE_REQUIRED and BLOCKED, and any other
     * code throws. The reason is trimmed and falls back to errorCode.code when blank, then
     * recorded through failIntegrity for the access token's generation.
     */
    public static SessionTransition terminalIntegrityError(SuccessResult successResult, ErrorCode errorCode, String str) {
        CrashUtils.checkParameterNotNull(successResult, "access");
        CrashUtils.checkParameterNotNull(str, "reason");
        int iOrdinal = errorCode.ordinal();
        BindingState bindingState = null;
        if (iOrdinal != 16) {
            if (iOrdinal != 17) {
                if (iOrdinal == 18) {
                    bindingState = BindingState.BLOCKED;
                }
            } else {
                bindingState = BindingState.UPGRADE_REQUIRED;
            }
        } else {
            bindingState = BindingState.REAUTH_REQUIRED;
        }
        if (bindingState == null) {
            throw new IllegalArgumentException("Integrity terminal code required".toString());
        }
        Object lock = AuthSessionCoordinator.LOCK;
        String strTrim = StringsKt.trim(str).toString();
        if (StringsKt.isBlank(strTrim)) {
            strTrim = errorCode.code;
        }
        return AuthSessionCoordinator.failIntegrity(successResult.sessionGeneration, bindingState, strTrim);
    }

    /**
     * Exact, case-sensitive match on four server code strings; any other value, null included,
     * gives null.
     */
    public static ErrorCode integrityCodeFor(String str) {
        return CrashUtils.equalsNullSafe(str, "client_integrity_retryable") ? ErrorCode.CLIENT_INTEGRITY_RETRYABLE : CrashUtils.equalsNullSafe(str, "client_integrity_reauth_required") ? ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED : CrashUtils.equalsNullSafe(str, "client_integrity_upgrade_required") ? ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED : CrashUtils.equalsNullSafe(str, "client_integrity_blocked") ? ErrorCode.CLIENT_INTEGRITY_BLOCKED : null;
    }

    /**
     * Reads code, message and details from the top level first, then from the same keys inside
     * "detail". trimToNull turns the empty string optString returns for missing keys into null.
     * Text that is not a JSON object yields an all-null payload rather than an exception.
     */
    public static ErrorPayload parseError(String str) {
        try {
            JSONObject jSONObject = new JSONObject(str);
            JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("detail");
            String str2 = trimToNull(jSONObject.optString("code"));
            if (str2 == null) {
                str2 = trimToNull(jSONObjectOptJSONObject != null ? jSONObjectOptJSONObject.optString("code") : null);
            }
            String str3 = trimToNull(jSONObject.optString("message"));
            if (str3 == null) {
                str3 = trimToNull(jSONObjectOptJSONObject != null ? jSONObjectOptJSONObject.optString("message") : null);
            }
            JSONObject jSONObjectOptJSONObject2 = jSONObject.optJSONObject("details");
            if (jSONObjectOptJSONObject2 == null && jSONObjectOptJSONObject != null) {
                jSONObjectOptJSONObject2 = jSONObjectOptJSONObject.optJSONObject("details");
            }
            return new ErrorPayload(str2, str3, jSONObjectOptJSONObject2);
        } catch (JSONException unused) {
            return new ErrorPayload(null, null, null);
        }
    }

    /**
     * Builds a new object holding only a whitelisted reason and action; every other key is
     * dropped, and null is returned when neither survives. For example
     * {"reason":"nonce_replay","action":"x","extra":1} becomes {"reason":"nonce_replay"}.
     */
    public static JSONObject sanitizeDetails(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        String strOptString = json.optString("reason");
        Set<String> set = allowedReasons;
        if (!set.contains(strOptString)) {
            strOptString = null;
        }
        String strOptString2 = json.optString("action");
        Set<String> set2 = allowedActions;
        if (!set2.contains(strOptString2)) {
            strOptString2 = null;
        }
        if (strOptString == null && strOptString2 == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        if (strOptString != null) {
            jSONObject.put("reason", strOptString);
        }
        if (strOptString2 != null) {
            jSONObject.put("action", strOptString2);
        }
        return jSONObject;
    }

    /**
     * Forwards to logRefreshResult with should_clear false and no error class; i is a mask, not a
     * count.
     */
    public static void logRefreshAttempt(String str, boolean z, String str2, Integer num, boolean z2, long j, int i) {
        // Bit 8 of the mask drops the HTTP code
        logRefreshResult(str, z, str2, (i & 8) != 0 ? null : num, false, z2, j, null);
    }

    /**
     * Does nothing when TelemetryClient.instance is null. error_class and http_code are added only
     * when present, and single_flight_join is always false from this method.
     */
    public static void logRefreshResult(String str, boolean z, String str2, Integer num, boolean z2, boolean z3, long j, String str3) {
        TelemetryClient telemetryClient = TelemetryClient.instance;
        if (telemetryClient != null) {
            Stability stability = Stability.STABILITY;
            LinkedHashMap paramMap = new LinkedHashMap();
            paramMap.put("action", str);
            paramMap.put("success", Boolean.valueOf(z));
            paramMap.put("reason", str2);
            paramMap.put("should_clear", Boolean.valueOf(z2));
            paramMap.put("retryable", Boolean.valueOf(z3));
            paramMap.put("latency_ms", Long.valueOf(j));
            paramMap.put("single_flight_join", Boolean.FALSE);
            if (str3 != null && !StringsKt.isBlank(str3)) {
                paramMap.put("error_class", str3);
            }
            if (num != null) {
                paramMap.put("http_code", num);
            }
            telemetryClient.sendInBackground(stability, "auth_refresh_result", paramMap);
        }
    }

    // Lets checked exceptions from the JSON and keystore calls pass through undeclared
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the original throwable is thrown unchanged.
        // The RuntimeException return type lets callers write throw rethrowUnchecked(...).
        throw (T) thrown;
    }
}
