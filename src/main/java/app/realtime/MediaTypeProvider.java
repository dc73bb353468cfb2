package app.realtime;

import java.util.regex.Pattern;

import app.auth.SessionRefresher;
import app.http.CallExperience;
import app.http.ContentType;
import app.voice.ContentTypeParser;

public final class MediaTypeProvider implements PendingRecord {
    static {
        // Runs once when the class loads. It touches ContentType.PATTERN and parses the JSON media
        // type. The constructor ignores its arguments.
        Pattern pattern = ContentType.PATTERN;
        ContentTypeParser.parse("application/json; charset=utf-8");
    }

    public MediaTypeProvider(SessionRefresher sessionRefresher, CallExperience callExperience) {
    }
}
