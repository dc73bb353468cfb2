/*
 * Wraps a recording session id as a value whose equality, hash and text form depend on that id
 * alone.
 */
package app.voice;

import androidx.activity.b_2;
import app.crash3.CrashUtils;

public final class VoiceRecordSession {
    public final String sessionId;

    public VoiceRecordSession(String str) {
        this.sessionId = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VoiceRecordSession)) {
            return false;
        }
        VoiceRecordSession voiceRecordSession = (VoiceRecordSession) obj;
        if (CrashUtils.equalsNullSafe(this.sessionId, voiceRecordSession.sessionId)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Dereferences sessionId, which the constructor does not check, so a null id fails here
        // even though equals accepts it.
        return this.sessionId.hashCode();
    }

    public final String toString() {
        return b_2.e(new StringBuilder("VoiceRecordSession(sessionId="), this.sessionId, ")");
    }
}
