/*
 * Immutable room event saying that a stream, known by its stream id and owning user id, was
 * unpublished. It mirrors the published event, with the same null checks, equality and hashing.
 * Because the class check is exact, a published and an unpublished event for the same pair are
 * never equal.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class UnpublishedStream extends RoomEvent {
    public final String streamId;
    public final String userId;

    public UnpublishedStream(String streamId, String userId) {
        CrashUtils.checkParameterNotNull(streamId, "streamId");
        CrashUtils.checkParameterNotNull(userId, "userId");
        this.streamId = streamId;
        this.userId = userId;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UnpublishedStream)) {
            return false;
        }
        UnpublishedStream unpublishedStream = (UnpublishedStream) obj;
        if (!CrashUtils.equalsNullSafe(this.streamId, unpublishedStream.streamId)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.userId, unpublishedStream.userId);
    }

    /**
     * The stream id's hash is multiplied by 31 and the user id's hash is added; neither id can be
     * null after construction.
     */
    public final int hashCode() {
        return this.userId.hashCode() + (this.streamId.hashCode() * 31);
    }

    public final String toString() {
        return "Unpublished(streamId=" + this.streamId + ", userId=" + this.userId + ")";
    }
}
