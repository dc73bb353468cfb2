/*
 * Moves the shared AuthSessionCoordinator session to cleared in mode 0 or to suspended in other
 * modes when run as a no-argument function. It returns a SessionTransition with the current
 * session id and two flags. The optional version pins the task to one session id, and null skips
 * that check. A performed change bumps the session id, so other tasks holding the old id then see
 * a mismatch.
 */
package app.auth;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TransitionTask extends Lambda implements Function0 {
    public final int mode;
    public final Long version;

    public TransitionTask(Long l, int i) {
        super(0);
        this.mode = i;
        this.version = l;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return step();
            default:
                return step();
        }
    }

    // Mode 0 clears the session, any other mode suspends an active one.
    public final SessionTransition step() {
        SessionTransition sessionTransition;
        int i = this.mode;
        Long l = this.version;
        switch (i) {
            case 0:
                // A non-null version that no longer matches returns the current id with both flags
                // false and changes nothing.
                if (l != null && AuthSessionCoordinator.sessionId != l.longValue()) {
                    long j = AuthSessionCoordinator.sessionId;
                    sessionTransition = new SessionTransition(j, false, false);
                } else if (AuthSessionCoordinator.state == SessionState.CLEARED) {
                    AuthSessionCoordinator.currentToken = null;
                    long j2 = AuthSessionCoordinator.sessionId;
                    sessionTransition = new SessionTransition(j2, false, true);
                } else {
                    // Here resetSessionState runs after the state fields are assigned, while the
                    // suspend branch calls it before them, so anything it writes to those fields
                    // prevails only in this branch.
                    AuthSessionCoordinator.sessionId++;
                    AuthSessionCoordinator.state = SessionState.CLEARED;
                    AuthSessionCoordinator.suspended = true;
                    AuthSessionCoordinator.currentToken = null;
                    AuthSessionCoordinator.integrityState = BindingState.PENDING;
                    AuthSessionCoordinator.integrityReason = "none";
                    Object obj = AuthSessionCoordinator.LOCK;
                    AuthSessionCoordinator.resetSessionState();
                    long j3 = AuthSessionCoordinator.sessionId;
                    sessionTransition = new SessionTransition(j3, true, true);
                }
                return sessionTransition;
            default:
                if (l != null && AuthSessionCoordinator.sessionId != l.longValue()) {
                    long j4 = AuthSessionCoordinator.sessionId;
                    sessionTransition = new SessionTransition(j4, false, false);
                } else if (AuthSessionCoordinator.state == SessionState.SUSPENDED) {
                    AuthSessionCoordinator.currentToken = null;
                    long j5 = AuthSessionCoordinator.sessionId;
                    sessionTransition = new SessionTransition(j5, false, true);
                } else if (AuthSessionCoordinator.state != SessionState.ACTIVE) {
                    long j6 = AuthSessionCoordinator.sessionId;
                    sessionTransition = new SessionTransition(j6, false, false);
                } else {
                    AuthSessionCoordinator.sessionId++;
                    Object obj2 = AuthSessionCoordinator.LOCK;
                    AuthSessionCoordinator.resetSessionState();
                    AuthSessionCoordinator.state = SessionState.SUSPENDED;
                    AuthSessionCoordinator.suspended = true;
                    AuthSessionCoordinator.currentToken = null;
                    long j7 = AuthSessionCoordinator.sessionId;
                    sessionTransition = new SessionTransition(j7, true, true);
                }
                return sessionTransition;
        }
    }
}
