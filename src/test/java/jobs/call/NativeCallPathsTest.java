/*
 * Covers native call paths beyond the plain audio call, with the fake backend's RtcControl
 * standing in for the server side of the control socket. start wraps startNativeRtcCall with a
 * fixed session and direction. One test runs a video call, switches the camera, relays a server
 * state frame, and then lets the server end the call. Another has the backend restrict the account
 * so the socket is refused, and the third turns on the backend's answer gate with a pickup delay
 * and checks that the start waits for the answer.
 */
package jobs.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import server.RtcControl;

/** A native call's other paths: a video call whose camera switches and that the server ends; a refused control socket. */
public class NativeCallPathsTest extends CallJobBase {

    /**
     * callAndAwait waits for the asynchronous reply, so the returned object is the start's final
     * result, either ok or an error.
     */
    private JSONObject start(String token, String mode) throws Exception {
        return callAndAwait("call", "startNativeRtcCall", new JSONObject().put("sessionId", "sess-p")
                .put("token", token).put("direction", "user_initiated").put("mediaMode", mode));
    }

    @Test
    public void videoCallSwitchesCameraAndEndsWhenTheServerEndsIt() throws Exception {
        String token = backend.login("user-video").getString("access_token");
        startAt("https://webapp.example/app/chats/abc");

        JSONObject started = start(token, "video");
        assertTrue(started.toString(), started.getBoolean("ok"));
        // calls().get(0) is the first control connection; its first received frame carries the
        // requested media mode.
        RtcControl control = backend.calls().get(0);
        assertEquals("video", control.receivedFrames().get(0).getString("media_mode"));
        JSONObject camera = call("call", "switchNativeRtcVideoCamera", new JSONObject());
        assertTrue(camera.toString(), camera.getBoolean("ok"));

        // A state frame from the server must be forwarded to the page as a __nativeCallEvent of
        // type state.
        control.send(new JSONObject().put("type", "state").put("state", "listening"));
        awaitSent(line -> line.contains("__nativeCallEvent") && line.contains("\"type\":\"state\"") && line.contains("listening"), 5000);
        control.end("server_hangup");
        awaitSent(line -> line.contains("__nativeCallEvent") && line.contains("\"type\":\"ended\""), 5000);
        // After a server end, the app stops the call service with the STOP action.
        await(() -> startedServiceActions().contains("com.solmerel.isle.call.STOP"), 5000, "the call service to stop");
        JSONObject after = call("call", "switchNativeRtcVideoCamera", new JSONObject());
        // Once the call has ended, switching the camera fails.
        assertFalse(after.getBoolean("ok"));
    }

    @Test
    public void aRefusedControlSocketFailsTheStart() throws Exception {
        String token = backend.login("user-restricted").getString("access_token");
        // The token is issued before the restriction, so it is the control socket that refuses;
        // the ended event carries account_restricted.
        backend.restrictAccount("user-restricted", true);
        startAt("https://webapp.example/app/chats/abc");

        JSONObject refused = start(token, "audio");
        assertFalse(refused.toString(), refused.getBoolean("ok"));
        assertEquals("RTC_CONTROL_FAILED", refused.getJSONObject("error").getString("code"));
        awaitSent(line -> line.contains("__nativeCallEvent") && line.contains("\"type\":\"ended\"") && line.contains("account_restricted"), 5000);
        JSONObject mute = call("call", "setNativeRtcMicMuted", new JSONObject().put("muted", true));
        // A failed start leaves no active call, so mute answers NATIVE_RTC_NOT_ACTIVE.
        assertEquals("NATIVE_RTC_NOT_ACTIVE", mute.getJSONObject("error").getString("code"));
    }

    @Test
    public void withTheAnswerGateTheCallConnectsOnlyWhenAnswered() throws Exception {
        String token = backend.login("user-gate").getString("access_token");
        // With the gate on, the backend answers only after rtcPickupDelayMs, so start must take at
        // least 1500 ms to return ok.
        backend.rtcAnswerGate = true;
        backend.rtcPickupDelayMs = 1500;
        startAt("https://webapp.example/app/chats/abc");

        long before = System.currentTimeMillis();
        JSONObject started = start(token, "audio");
        assertTrue(started.toString(), started.getBoolean("ok"));
        assertTrue("the start finished before the answer", System.currentTimeMillis() - before >= 1500);
        RtcControl control = backend.calls().get(0);
        assertTrue(control.sentFrames().stream().anyMatch(f -> "answered".equals(f.optString("type"))));
        await(() -> startedServiceActions().contains("com.solmerel.isle.call.START_CONNECTED"), 5000, "the connected notification");
        // The dialing action must be started before the connected one in the service start
        // history.
        assertTrue(startedServiceActions().indexOf("com.solmerel.isle.call.START_DIALING")
                < startedServiceActions().indexOf("com.solmerel.isle.call.START_CONNECTED"));
        call("call", "endNativeRtcCall", new JSONObject());
    }
}
