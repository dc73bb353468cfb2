/*
 * Process-wide static coordinator for the authentication session: it holds the session id,
 * lifecycle state, suspension flag, cached transient token and client-integrity binding, mostly
 * read and written while holding the LOCK monitor. Small synchronized accessors check or update
 * that state, while actions that may suspend the session go through runAndNotify, which wakes
 * threads waiting on LOCK and then calls blocked listeners after releasing it. refreshOnce merges
 * concurrent refreshes keyed by session id plus a SHA-256 hex digest of the refresh token, with
 * followers waiting on LOCK for the leader's Completion. A separate ReentrantLock serves withLock
 * callers only.
 */
package app.auth;

import android.util.Log;

import app.bridge.ErrorCode;

import kotlin.jvm.functions.Function0;

import java.security.MessageDigest;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.collections.CollectionsKt;

import kotlin.collections.ArraysKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.crash3.CrashUtils;

public final class AuthSessionCoordinator {
    /**
     * Monitor for the session fields; followers in refreshOnce wait on it, and invalidateSession,
     * runAndNotify and the end of each leader refresh call notifyAll on it.
     */
    public static final Object LOCK;
    /**
     * Used only by withLock and independent of LOCK, so holding one does not exclude holders of
     * the other.
     */
    public static final ReentrantLock mutex;
    /**
     * In-flight refreshes from RefreshKey to Completion; an entry exists only while its leader's
     * action runs and is removed in the leader's finally block.
     */
    public static final LinkedHashMap pendingRefreshes;
    /**
     * Only the values are used, as callbacks that runAndNotify invokes in insertion order after an
     * action newly suspends the session.
     */
    public static final LinkedHashMap blockedListeners;
    public static long nextSessionId;
    public static long sessionId;
    public static long lastSessionId;
    
    public static SessionState state;
    public static boolean suspended;
    public static int retryCount;
    public static TransientAccessToken currentToken;
    public static boolean refreshing;
    public static BindingState integrityState;
    public static String integrityReason;
    
    /**
     * The only integrity states failIntegrity accepts; any other value is rejected with
     * IllegalArgumentException before the lock is taken.
     */
    public static final Set terminalIntegrityStates = CrashUtils.toSetOf(new BindingState[]{BindingState.REAUTH_REQUIRED, BindingState.UPGRADE_REQUIRED, BindingState.BLOCKED});
    
    public static void resetIntegrityState() {
        // Going through runAndNotify means LOCK waiters are woken and blocked listeners fire if
        // this action suspends the session; the returned transition is discarded.
        SessionTransition outcome = (SessionTransition) runAndNotify(SessionAction.CLEAR_SESSION);
    }
    
    public static boolean storeToken(
        final long sessionId,
        final String token,
        final Instant expiresAt
    ) {
        // The token is cached only when the id matches, the session is ACTIVE and not suspended,
        // and the token is not blank; otherwise false is returned and currentToken is left as it
        // was. expiresAt is not checked here.
        CrashUtils.checkParameterNotNull(token, "token");
        boolean flag = false;
        synchronized (LOCK) {
            if ((AuthSessionCoordinator.sessionId == sessionId) && (!suspended) && (state == SessionState.ACTIVE) && (!StringsKt.isBlank(
                token
            ))) {
                currentToken = new TransientAccessToken(
                    sessionId,
                    token,
                    expiresAt
                );
                return true;
            }
            return flag;
        }
    }
    
    public static boolean isCurrentSession(final long sessionId) {
        synchronized (LOCK) {
            // Unlike isSession, this also returns false for a matching id while the session is
            // suspended.
            return (AuthSessionCoordinator.sessionId == sessionId) && (!suspended);
        }
    }
    
    public static long currentSessionId() {
        synchronized (LOCK) {
            return AuthSessionCoordinator.sessionId;
        }
    }
    
    public static ErrorCode toClientIntegrityReason() {
        synchronized (LOCK) {
            // Maps by ordinal, so the result follows BindingState's declaration order: the first
            // two constants give null, the next three give the reauth, upgrade and blocked codes.
            // Reordering that enum changes this mapping.
            switch (integrityState.ordinal()) {
            case 0:
            case 1:
                return null;
            case 2:
                return ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED;
            case 3:
                return ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED;
            case 4:
                return ErrorCode.CLIENT_INTEGRITY_BLOCKED;
            }
            // Reached only if BindingState has a constant beyond ordinal 4.
            throw new kotlin.NoWhenBranchMatchedException();
        }
    }
    
    public static boolean isSession(final long sessionId) {
        synchronized (LOCK) {
            return AuthSessionCoordinator.sessionId == sessionId;
        }
    }
    
    public static boolean isBoundSession(final Long sessionId) {
        synchronized (LOCK) {
            boolean flag = false;
            // A null id skips the id match. Example: with current id 7, ACTIVE, BOUND and not
            // suspended, passing 7 or null gives true, while passing 8 returns false at once.
            if ((sessionId != null) && (AuthSessionCoordinator.sessionId != sessionId.longValue())) {
                return false;
            } else {
                if ((state == SessionState.ACTIVE) && (integrityState == BindingState.BOUND)) {
                    if (!suspended) {
                        flag = true;
                    }
                }
                return flag;
            }
            
        }
    }
    
    public static boolean invalidateSession(final long sessionId) {
        synchronized (LOCK) {
            // A stale id or a state other than ACTIVE changes nothing and returns false; otherwise
            // the binding drops back to PENDING with reason none and LOCK waiters are woken.
            if (AuthSessionCoordinator.sessionId != sessionId || state != SessionState.ACTIVE) {
                return false;
            }
            integrityState = BindingState.PENDING;
            integrityReason = "none";
            LOCK.notifyAll();
            return true;
        }
    }
    
    public static SessionTransition failIntegrity(
        final long sessionId,
        final BindingState integrityState,
        final String reason
    ) {
        CrashUtils.checkParameterNotNull(reason, "reason");
        // Validation happens before any lock is taken; the terminal state is then applied by a
        // DispatchTask run through runAndNotify.
        if (!terminalIntegrityStates.contains(integrityState)) {
            throw new IllegalArgumentException("Integrity state must be terminal".toString());
        }
        return (SessionTransition) runAndNotify(
            new DispatchTask(0, sessionId, integrityState, reason)
        );
    }
    
    public static Object runAndNotify(Function0 action) {
        final Object result;
        final List listenersToNotify;
        synchronized (LOCK) {
            // Captured before the action so the check below can tell whether this action is the
            // one that set suspended.
            final boolean wasSuspended = suspended;
            result = action.invoke();
            LOCK.notifyAll();
            // Blocked listeners run only when this action newly suspended the session
            if (wasSuspended) {
                listenersToNotify = CollectionsKt.emptyList();
            } else if (suspended) {
                final Collection listeners = blockedListeners.values();
                CrashUtils.checkExpressionValueIsNotNull(listeners, "<get-values>(...)");
                // Listeners are copied while LOCK is still held, so they can be invoked after
                // release without the map changing underneath.
                listenersToNotify = CollectionsKt.toList((Iterable)listeners);
            } else {
                listenersToNotify = CollectionsKt.emptyList();
            }
        }
        // Listeners run outside LOCK; a RuntimeException from one is logged and the rest still
        // run, while an Error propagates and skips the remaining ones.
        for (final Function0 listener : (List<Function0>) listenersToNotify) {
            try {
                listener.invoke();
            } catch (final RuntimeException exception) {
                Log.e("AuthSessionCoordinator", "Authentication blocked listener failed", exception);
            }
        }
        return result;
    }
    
    // Concurrent refreshes of the same refresh token share one transaction
    public static AccessTokenTransactionResult refreshOnce(
        final long sessionId,
        final String refreshToken,
        final Function0 action
    ) {
        try {
            CrashUtils.checkParameterNotNull(refreshToken, "refreshToken");
            // Keys use a SHA-256 digest of the refresh token rather than the token itself;
            // HexByteFormatter turns the 32-byte digest into a 64-character lowercase hex string.
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = refreshToken.getBytes(Charsets.UTF_8);
            CrashUtils.checkExpressionValueIsNotNull(bytes, "getBytes(...)");
            final byte[] digest = messageDigest.digest(bytes);
            CrashUtils.checkNotNull(digest);
            final RefreshKey key = new RefreshKey(
                sessionId,
                ArraysKt.joinToString(digest, "", "", "", -1, "...", HexByteFormatter.INSTANCE)
            );
            final boolean wasActive;
            Completion completion;
            synchronized (LOCK) {
                // The first caller for a key becomes the leader and runs action; later callers
                // with the same key find its Completion and wait.
                completion = (Completion)pendingRefreshes.get(key);
                if (completion != null) {
                    wasActive = true;
                } else {
                    completion = new Completion();
                    pendingRefreshes.put(key, completion);
                    wasActive = false;
                }
            }
            if (wasActive) {
                synchronized (LOCK) {
                    // Loops on completed because notifyAll on LOCK also fires for unrelated state
                    // changes and spurious wakeups.
                    while (!completion.completed) {
                        try {
                            LOCK.wait();
                        } catch (final InterruptedException exception) {
                            // Restores the interrupt flag and returns a retryable error, marked as
                            // shared, instead of waiting any longer.
                            Thread.currentThread().interrupt();
                            return new AccessTokenTransactionResult(
                                new ErrorResult(
                                    ErrorCode.AUTH_RETRYABLE,
                                    "Refresh interrupted",
                                    null
                                ),
                                true
                            );
                        }
                    }
                    final Throwable failure = completion.failure;
                    if (failure != null) {
                        // A follower rethrows the leader's own exception instance rather than
                        // running action itself.
                        throw failure;
                    }
                    final AccessTokenResult result = completion.result;
                    if (result == null) {
                        throw new IllegalArgumentException(
                            "Completed refresh transaction has no result".toString()
                        );
                    }
                    return new AccessTokenTransactionResult(
                        result,
                        true
                    );
                }
            }
            Object outcome = null;
            Throwable thrown = null;
            try {
                outcome = action.invoke();
                // false marks the leader's own result; results handed to followers carry true.
                return new AccessTokenTransactionResult(
                    (AccessTokenResult)outcome,
                    false
                );
            } catch (final Throwable throwable) {
                thrown = throwable;
                throw throwable;
            } finally {
                // Runs on success and failure alike, so waiters are always released and the next
                // refresh with this key starts a new transaction; on failure result stays null and
                // failure holds the exception.
                synchronized (AuthSessionCoordinator.LOCK) {
                    final Completion completion2 = completion;
                    completion2.result = (AccessTokenResult)outcome;
                    completion2.failure = thrown;
                    completion2.completed = true;
                    AuthSessionCoordinator.pendingRefreshes.remove(key);
                    AuthSessionCoordinator.LOCK.notifyAll();
                }
            }
        } catch (final Throwable undeclared) {
            // Lets checked exceptions from the digest lookup or from action escape unwrapped.
            throw sneakyThrow(undeclared);
        }
    }
    
    public static void resetSessionState() {
        // Records the current id as lastSessionId and clears the retry counter and refreshing flag
        // without taking LOCK.
        lastSessionId = sessionId;
        retryCount = 0;
        refreshing = false;
    }
    
    public static Object withLock(Function0 action) {
        ReentrantLock mutex = AuthSessionCoordinator.mutex;
        // Reentrant for the same thread; the finally block releases mutex even when action throws.
        mutex.lock();
        try {
            return action.invoke();
        } finally {
            mutex.unlock();
        }
    }
    
    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is; the return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
    
    static {
        // Sessions start ACTIVE with a PENDING binding and reason none; nextSessionId starts at 1
        // while sessionId keeps its default of 0.
        LOCK = new Object();
        mutex = new ReentrantLock();
        pendingRefreshes = new LinkedHashMap();
        blockedListeners = new LinkedHashMap();
        nextSessionId = 1L;
        state = SessionState.ACTIVE;
        integrityState = BindingState.PENDING;
        integrityReason = "none";
    }
}
