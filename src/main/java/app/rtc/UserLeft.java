/*
 * Room event carrying the id of a user who left. The leave branch of UserLeaveTask creates one
 * only for a non-null id, and equality compares just that id.
 */
package app.rtc;

import androidx.activity.b_2;
import app.crash3.CrashUtils;

public final class UserLeft extends RoomEvent {
    public final String userId;

    public UserLeft(String userId) {
        this.userId = userId;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserLeft)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.userId, ((UserLeft) obj).userId);
    }

    public final int hashCode() {
        // The constructor does not check for null, so hashCode needs a non-null id to avoid a
        // NullPointerException.
        return this.userId.hashCode();
    }

    public final String toString() {
        return b_2.e(new StringBuilder("UserLeft(userId="), this.userId, ")");
    }
}
