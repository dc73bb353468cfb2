/*
 * Telemetry categories, each carrying the lowercase label passed to its constructor.
 */
package app.crash;

public enum Stability {
    STABILITY("stability"),
    PRODUCT("product"),
    SECURITY("security");

    public final String label;

    Stability(String label) {
        this.label = label;
    }
}
