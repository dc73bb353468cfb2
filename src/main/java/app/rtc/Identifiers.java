package app.rtc;

import e3.g_2;

public abstract class Identifiers {
    /**
     * Allows 1 to 64 characters: a lowercase letter, then lowercase letters, digits or
     * underscores.
     */
    public static final g_2 identifierRegex = new g_2("[a-z][a-z0-9_]{0,63}");
}
