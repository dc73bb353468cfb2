package app.storage;

/**
 * Profile format version bytes written into the profile header, one per Android release range
 * (see AssetFileLoader's constructor): three ASCII digits and a terminating zero byte.
 */
public final class AccessValid {
    /** Android 12 (API 31) and later. */
    public static final byte[] forSdk31 = {'0', '1', '5', '\0'};
    /** Android 8.0 (API 26). */
    public static final byte[] forSdk26 = {'0', '0', '5', '\0'};
    /** Android 8.1 (API 27). */
    public static final byte[] forSdk27 = {'0', '0', '9', '\0'};
    /** Android 9 to 11 (API 28-30). */
    public static final byte[] forSdk28 = {'0', '1', '0', '\0'};

    private AccessValid() {
    }
}
