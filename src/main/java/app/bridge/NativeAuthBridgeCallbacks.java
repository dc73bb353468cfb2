package app.bridge;

import app.auth.LogoutAuthSnapshot;

/**
 * Session follow-ups the auth bridge runs: the work after a login or restored session is bound,
 * and the web session reset after logout.
 */
public interface NativeAuthBridgeCallbacks {
    void refreshPermissions();

    void reset(LogoutAuthSnapshot snapshot);
}
