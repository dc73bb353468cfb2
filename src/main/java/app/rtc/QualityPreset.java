/*
 * Three quality presets, each paired with a lowercase string value.
 */
package app.rtc;

public enum QualityPreset {
    HIGH("high"),
    BALANCED("balanced"),
    LOW("low");

    public final String value;

    QualityPreset(String value) {
        this.value = value;
    }
}
