/*
 * Five remote stream states, each paired with a lowercase snake_case string value.
 */
package app.rtc;

public enum RemoteStreamStatus {
    DISABLED("disabled"),
    REMOTE_UNPUBLISHED("remote_unpublished"),
    REMOTE_LEFT("remote_left"),
    ENDED("ended"),
    ERROR("error");

    public final String value;

    RemoteStreamStatus(String value) {
        this.value = value;
    }
}
