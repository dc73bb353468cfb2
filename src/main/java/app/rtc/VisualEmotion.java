package app.rtc;

/**
 * A turn_emotion's optional visual_emotion, by wire name (it must equal the turn's emotion). The
 * names are set by the server and the page; the first commit holds none of them, so none is
 * listed here yet and a turn_emotion naming one is refused until they are added.
 */
public enum VisualEmotion {
    ;

    public final String value;

    VisualEmotion(String value) {
        this.value = value;
    }
}
