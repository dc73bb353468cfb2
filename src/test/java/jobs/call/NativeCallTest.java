/*
 * Walks one native audio call end to end. The page checks capabilities and starts the call with
 * its access token, while the fake RtcControl records what the app sends over the control socket.
 * The test checks the auth frame, client.ready, a token renewal round trip, mute, and the camera
 * refusal for audio. It then checks that ending the call closes the socket with user_hangup and
 * leaves no active call.
 */
package jobs.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import server.RtcControl;

/** A native AI call from the page, through the control socket and the RTC room, to its end. */
public class NativeCallTest extends CallJobBase {

    @Test
    public void pageStartsMutesAndEndsANativeCall() throws Exception {
        String accessToken = backend.login("user-call").getString("access_token");
        startAt("https://webapp.example/app/chats/abc");

        JSONObject caps = call("call", "getCapabilities", new JSONObject());
        assertTrue(caps.toString(), caps.getBoolean("ok"));
        assertTrue(caps.getJSONObject("data").getBoolean("supportsNativeRtcCall"));

        JSONObject result = callAndAwait("call", "startNativeRtcCall", new JSONObject().put("sessionId", "sess-1")
                .put("token", accessToken).put("direction", "user_initiated").put("mediaMode", "audio"));
        assertTrue(result.toString(), result.getBoolean("ok"));
        // The ok start is followed by a hello __nativeCallEvent sent to the page.
        awaitSent(line -> line.contains("__nativeCallEvent") && line.contains("\"type\":\"hello\""), 5000);

        RtcControl control = backend.calls().get(0);
        // The first frame the app sends is auth, carrying the page's token with a Bearer prefix
        // and the media mode.
        JSONObject auth = control.receivedFrames().get(0);
        assertEquals("auth", auth.getString("type"));
        assertEquals("Bearer " + accessToken, auth.getString("token"));
        assertEquals("audio", auth.getString("media_mode"));
        // client.ready follows auth asynchronously, so it is awaited anywhere in the frames rather
        // than read at a fixed index.
        await(() -> control.receivedFrames().stream().anyMatch(f -> "client.ready".equals(f.optString("type"))),
                5000, "client.ready");

        // The server renews the room token; the app applies it and says so.
        control.renewToken();
        await(() -> control.receivedFrames().stream().anyMatch(f -> "rtc.token.updated".equals(f.optString("type"))
                && f.optBoolean("ok")), 5000, "rtc.token.updated");

        JSONObject mute = call("call", "setNativeRtcMicMuted", new JSONObject().put("muted", true));
        assertTrue(mute.toString(), mute.getBoolean("ok"));
        // An audio call has no camera to switch.
        JSONObject camera = call("call", "switchNativeRtcVideoCamera", new JSONObject());
        assertFalse(camera.getBoolean("ok"));

        JSONObject end = call("call", "endNativeRtcCall", new JSONObject());
        assertTrue(end.getBoolean("ok"));
        await(() -> !control.isOpen(), 5000, "the control socket to close");
        // The server records user_hangup because the page, not the server, ended the call.
        assertEquals("user_hangup", control.endReason());
        awaitSent(line -> line.contains("__nativeCallEvent") && line.contains("\"type\":\"ended\""), 5000);
        JSONObject after = call("call", "setNativeRtcMicMuted", new JSONObject().put("muted", false));
        assertEquals("NATIVE_RTC_NOT_ACTIVE", after.getJSONObject("error").getString("code"));
    }
}
