/*
 * Maps three audio route choices to lowercase string labels.
 */
package app.bridge;

public enum AudioRoute2 {
    SPEAKER("speaker"),
    EARPIECE("earpiece"),
    AUTO("auto");

    public final String label;

    AudioRoute2(String label) {
        this.label = label;
    }
}
