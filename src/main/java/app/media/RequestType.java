package app.media;

/** Tracks what type of request is pending. */
public enum RequestType {
    /**
     * A PendingRequest carries exactly one of these values, and equals compares them by identity.
     */
    PICK,
    PICK_IMAGES,
    CAMERA,
    PICK_MEDIA,
    RECORD_VIDEO,
    CAPTURE_MEDIA
}
