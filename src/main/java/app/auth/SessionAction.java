/*
 * Packs six zero-argument actions on the shared static session fields of AuthSessionCoordinator
 * into one Function0, chosen by kind. invoke returns Instant.now() for kind 0 and for any kind
 * outside 1 to 4. It routes kinds 1, 2 and 3 through transition(). For kind 4 it marks the session
 * suspended, drops currentToken and returns Unit. transition() clears or suspends an ACTIVE
 * session for kinds 1 and 2, and for any other kind starts a new login handover. The preset
 * instances differ only in kind.
 */
package app.auth;

import java.time.Instant;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.crash3.CrashUtils;
import kotlin.jvm.internal.Lambda;

public final class SessionAction extends Lambda implements Function0 {
    public static final SessionAction CAPTURE_NOW = new SessionAction(0);
    public static final SessionAction CLEAR_SESSION = new SessionAction(1);
    public static final SessionAction SUSPEND_SESSION = new SessionAction(2);
    public static final SessionAction BEGIN_HANDOVER = new SessionAction(3);
    public static final SessionAction RESET_STATE = new SessionAction(4);
    public static final SessionAction CAPTURE_TIME_DEFAULT = new SessionAction(5);

    /** Selects which action this instance performs. */
    public final int kind;

    /**
     * super(0) declares an arity of zero, matching Function0.
     */
    public SessionAction(int kind) {
        super(0);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        Unit unit;
        Instant captureNow;
        SessionTransition transition;
        int i;
        i = this.kind;
        switch (i) {
            case 0:
                captureNow =
                        switch (i) {
                            case 0 -> Instant.now();
                            default -> Instant.now();
                        };
                CrashUtils.checkExpressionValueIsNotNull(captureNow, "now(...)");
                return captureNow;
            case 1:
                transition = transition();
                return transition;
            case 2:
                transition = transition();
                return transition;
            case 3:
                transition = transition();
                return transition;
            case 4:
                // Unlike kinds 1 and 2, this sets suspended without checking or changing state,
                // and leaves sessionId untouched.
                AuthSessionCoordinator.suspended = true;
                AuthSessionCoordinator.currentToken = null;
                unit = Unit.INSTANCE;
                return unit;
            default:
                captureNow =
                        switch (i) {
                            case 0 -> Instant.now();
                            default -> Instant.now();
                        };
                CrashUtils.checkExpressionValueIsNotNull(captureNow, "now(...)");
                return captureNow;
        }
    }

    /**
     * invoke calls this only for kinds 1 to 3. Kinds 1 and 2 return SessionTransition(sessionId,
     * false, true) with the current id, and every other kind falls through to the handover branch.
     */
    public final SessionTransition transition() {
        SessionState active;
        SessionTransition sessionTransition2;
        active = SessionState.ACTIVE;
        switch (this.kind) {
            case 1:
                // state changes and suspended is set only when the session is ACTIVE, but
                // currentToken is cleared in every case; for example, an already SUSPENDED session
                // just loses its token.
                if (AuthSessionCoordinator.state == active) {
                    AuthSessionCoordinator.state = SessionState.CLEARED;
                    AuthSessionCoordinator.suspended = true;
                }
                AuthSessionCoordinator.currentToken = null;
                sessionTransition2 =
                        new SessionTransition(AuthSessionCoordinator.sessionId, false, true);
                return sessionTransition2;
            case 2:
                if (AuthSessionCoordinator.state == active) {
                    AuthSessionCoordinator.state = SessionState.SUSPENDED;
                    AuthSessionCoordinator.suspended = true;
                }
                AuthSessionCoordinator.currentToken = null;
                sessionTransition2 =
                        new SessionTransition(AuthSessionCoordinator.sessionId, false, true);
                return sessionTransition2;
            default:
                // The id is bumped before the SessionTransition is built, so the returned id is
                // the new one: sessionId 7 yields a transition carrying 8 with its first flag
                // true.
                AuthSessionCoordinator.sessionId += 1L;
                AuthSessionCoordinator.state = SessionState.LOGIN_HANDOVER;
                AuthSessionCoordinator.suspended = true;
                AuthSessionCoordinator.currentToken = null;
                AuthSessionCoordinator.integrityState = BindingState.PENDING;
                AuthSessionCoordinator.integrityReason = "none";
                Object lock = AuthSessionCoordinator.LOCK;
                AuthSessionCoordinator.resetSessionState();
                SessionTransition handover =
                        new SessionTransition(AuthSessionCoordinator.sessionId, true, true);
                return handover;
        }
    }
}
