package app.bridge;

public enum AudioRoute2 {
    SPEAKER("speaker"),
    EARPIECE("earpiece"),
    AUTO("auto");

    public static final com.ralnevan.lite.d_2 Companion = new com.ralnevan.lite.d_2();
    /**
     * label is the lowercase form of each route, for example SPEAKER → "speaker".
     */
    public final String label;

    AudioRoute2(String label) {
        this.label = label;
    }
}
