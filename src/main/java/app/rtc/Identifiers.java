package app.rtc;

import kotlin.text.Regex;

public abstract class Identifiers {
    /**
     * Allows 1 to 64 characters: a lowercase letter, then lowercase letters, digits or
     * underscores.
     */
    public static final Regex identifierRegex = new Regex("[a-z][a-z0-9_]{0,63}");

    /**
     * An error code as the server sends it in a close reason, e.g. RTC_AUTH_TIMEOUT: an
     * uppercase letter, then uppercase letters, digits or underscores, 1 to 64 characters.
     */
    public static final Regex codePattern = new Regex("[A-Z][A-Z0-9_]{0,63}");
}
