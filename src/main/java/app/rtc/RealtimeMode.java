package app.rtc;

/**
 * The hello's turn_controller_mode: who commits a user turn. Only these two server-side modes
 * are accepted.
 */
public enum RealtimeMode {
    SERVER_COMMIT("server_commit"),
    SERVER_BARGE_IN("server_barge_in");

    public final String value;

    RealtimeMode(String value) {
        this.value = value;
    }
}
