/*
 * Tests the integrity module's signedGet bridge call against the local backend. A 401 must lead to
 * one refresh and one retry, and calls that are off the allow-list or come from a denied route
 * must be refused and reported. A handed-over session must be bound before its token is used.
 * ELIGIBILITY is the allowed path, and its reply echoes the query's session_id and media_mode.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The page's signed GET to backend.example, with one refresh and retry on 401. */
public class SignedGetTest extends AppSession {
    private static final String ELIGIBILITY = "/realtime/call/eligibility";

    @Test
    public void signedGetRefreshesOnceOn401AndRetries() throws Exception {
        assertTrue(signIn("u2").getBoolean("ok"));
        page("https://webapp.example/app/chats");
        backend.expireAccessTokens(); // the app still holds the token as live: the server answers 401

        JSONObject reply = callAndAwait("integrity", "signedGet",
                new JSONObject().put("pathWithQuery", ELIGIBILITY + "?session_id=s1&media_mode=audio"));

        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals("audio", reply.getJSONObject("data").getString("media_mode"));
        assertEquals("s1", reply.getJSONObject("data").getString("session_id"));
        // Two eligibility requests are expected, the refused one and the retry, with a single
        // refresh between them.
        assertEquals(2, backend.received("backend.example", ELIGIBILITY).size());
        assertEquals(1, backend.received("backend.example", "/auth/refresh").size());
    }

    @Test
    public void pathsOffTheAllowListAndDeniedRoutesAreRefused() throws Exception {
        assertTrue(signIn("u3").getBoolean("ok"));
        // On the login route the integrity module is denied, and the denial is reported.
        JSONObject denied = call("integrity", "signedGet", new JSONObject().put("pathWithQuery", "/sse/token"));
        assertEquals("PERMISSION_DENIED", denied.getJSONObject("error").getString("code"));

        page("https://webapp.example/app/chats");
        // Requests made before the refused call are skipped, and none after it may reach an admin
        // path, so the refusal comes before any request goes out.
        int before = backend.received().size();
        JSONObject refused = callAndAwait("integrity", "signedGet", new JSONObject().put("pathWithQuery", "/admin/users?id=1"));
        assertEquals("INVALID_PARAMS", refused.getJSONObject("error").getString("code"));
        assertTrue(refused.toString(), refused.toString().contains("path_not_allowed"));
        for (int i = before; i < backend.received().size(); i++) {
            assertFalse(backend.received().get(i).path.startsWith("/admin"));
        }
        // Denial telemetry arrives in the background, so the test idles and then scans every event
        // for android_bridge_denied.
        idle(500);
        boolean reported = false;
        for (JSONObject event : backend.telemetry()) {
            reported |= event.optString("event").equals("android_bridge_denied");
        }
        assertTrue(backend.telemetry().toString(), reported);
    }

    @Test
    public void aHandedOverSessionIsBoundBeforeItsTokenIsUsed() throws Exception {
        // The 30 s lifetime forces signedGet's token read to refresh, which must happen after the
        // session is bound.
        backend.accessTtlSeconds = 30;
        assertTrue(signIn("u9").getBoolean("ok"));
        // A sign-in whose session the server never saw bound.
        assertTrue(call("auth", "setRefreshToken", new JSONObject().put("token", backend.login("u9").getString("refresh_token")))
                .getBoolean("ok"));
        page("https://webapp.example/app/chats");
        JSONObject reply = callAndAwait("integrity", "signedGet",
                new JSONObject().put("pathWithQuery", ELIGIBILITY + "?session_id=s1&media_mode=video"));
        // The server refuses unbound sessions (403 unbound_device_binding): the app bound this one first.
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals("video", reply.getJSONObject("data").getString("media_mode"));
    }
}
