/*
 * Runs deferred as a no-argument function, and its kind decides how the three other fields are
 * read. In kind 0 the target is an RtcClient, the input is a user id and the code is a leave
 * reason. Otherwise the target is a Regex, the input is the text and the code is the start index.
 * The leave branch returns Unit, and the search branch returns a match or null.
 */
package app.rtc;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import app.crash3.CrashUtils;
import com.ss.bytertc.engine.data.CameraId;

import java.util.regex.Matcher;

// Kind 0 reports a remote user leaving the room; any other kind finds the next regex match starting at code.
public final class UserLeaveTask extends Lambda implements Function0 {
    public final int kind;
    public final Object target;
    public final CharSequence input;
    public final int code;

    public UserLeaveTask(Object target, CharSequence input, int code, int kind) {
        super(0);
        this.kind = kind;
        this.target = target;
        this.input = input;
        this.code = code;
    }

    public final Object invoke() {
        kotlin.text.MatchResult matchResultWrapper = null;
        switch (this.kind) {
            case 0:
                RtcClient rtcClient = (RtcClient) this.target;
                CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                String userId = (String) this.input;
                // A null user id is reported to the event as an empty string, but the leave
                // listener below is told only when the id is non-null.
                String remoteUserId = userId == null ? "" : userId;
                rtcClient.emitEvent("rtc_remote_user_leave", new Pair[]{new Pair("remote_user_id", remoteUserId), new Pair("reason", Integer.valueOf(this.code))});
                if (userId != null) {
                    // The listener is read when the task runs, so a listener set or cleared
                    // earlier takes effect here.
                    Function1 listener = rtcClient.leaveListener;
                    if (listener != null) {
                        listener.invoke(new UserLeft(userId));
                    }
                }
                return Unit.INSTANCE;
            default:
                Regex patternWrapper = (Regex) this.target;
                CrashUtils.checkParameterNotNull(this.input, "input");
                Matcher matcher = patternWrapper.toPattern().matcher(this.input);
                CrashUtils.checkExpressionValueIsNotNull(matcher, "matcher(...)");
                // Matcher.find(int) resets the matcher and throws IndexOutOfBoundsException if the
                // start is negative or past the input length. Regex.find then repeats the search
                // to build the match result; null means no match. Example: "[0-9]" over "ab1" from
                // 0 finds "1" at index 2.
                if (matcher.find(this.code)) {
                    matchResultWrapper = patternWrapper.find(this.input, this.code);
                }
                return matchResultWrapper;
        }
    }
}
