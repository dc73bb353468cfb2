package app.auth;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

/**
 * Session action: for the captured session id in LOGIN_HANDOVER state it moves to SUSPENDED, sets
 * the suspended flag, drops the cached token and returns true; otherwise it changes nothing and
 * returns false. It takes no lock of its own.
 */
public final class SuspendOnLoginHandover extends Lambda implements Function0 {
    public SuspendOnLoginHandover(long l) {
        super(0);
        this.sessionId = l;
    }
    @Override
    public final Object invoke() {
        boolean flag;
        if ((AuthSessionCoordinator.sessionId == sessionId) && (AuthSessionCoordinator.state == SessionState.LOGIN_HANDOVER)) {
            AuthSessionCoordinator.state = SessionState.SUSPENDED;
            flag = true;
            AuthSessionCoordinator.suspended = true;
            AuthSessionCoordinator.currentToken = null;
        } else {
            flag = false;
        }
        return Boolean.valueOf(flag);
    }
    public final long sessionId;
}
