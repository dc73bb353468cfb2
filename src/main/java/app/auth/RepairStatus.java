/*
 * Five repair outcomes, each carrying the lowercase text kept in value.
 */
package app.auth;

public enum RepairStatus {
    FAILED("failed"),
    REPAIRED("repaired"),
    COMPLETED("completed"),
    FAIL_CLOSED("fail_closed"),
    BLOCKED("blocked");

    public final String value;

    private RepairStatus(String value) {
        this.value = value;
    }
}
