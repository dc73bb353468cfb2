package app.auth;

import collections.LambdaBase;

import functions.Callback;

public final class SuspendOnLoginHandover extends LambdaBase implements Callback {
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
