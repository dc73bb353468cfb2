package app.rtc;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Media of a native RTC call, with the wire value the page and the control channel use. AUDIO
 * must stay ordinal 0 and VIDEO 1 (ClientInfo switches on the ordinal).
 */
public enum MediaMode {
    AUDIO("audio"),
    VIDEO("video");

    public static final EnumEntries<MediaMode> ENTRIES = EnumEntriesKt.enumEntries(values());

    public final String value;
    /** The same wire value, under the name the control-channel code reads. */
    public final String wireName;

    MediaMode(String value) {
        this.value = value;
        this.wireName = value;
    }

    /** Exact match on the wire value, e.g. "video"; anything else gives null. */
    public static MediaMode fromWireValue(String value) {
        for (MediaMode mode : ENTRIES) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
