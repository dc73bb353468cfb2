/*
 * Drives the page's auth bridge calls against the local backend and checks what the app keeps in
 * the auth_tokens preferences and which refresh requests reach the server. Most tests sign in or
 * hand a session over, read tokens through getAccessToken, and then watch the session_state and
 * refresh_token entries. Setting accessTtlSeconds to 30 before a token is issued makes the next
 * read refresh, so refresh counts can be asserted exactly. The last test skips the bridge and
 * calls the session refresher directly, with a preferences proxy that changes the coordinator's
 * state in the middle of the read.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import app.auth.AuthSessionCoordinator;
import app.auth.ErrorResult;
import app.auth.SessionAction;
import app.auth.SessionState;
import app.auth.TokenStore;
import app.bridge.ErrorCode;
import app.update.Analytics;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;

/** The page's login hand-over, token reads with refresh, logout. */
public class AuthSessionTest extends AppSession {

    @Test
    public void sessionIsStoredBoundRefreshedAndCleared() throws Exception {
        backend.accessTtlSeconds = 30; // inside the app's 60 s skew: the next read must refresh
        // Issued by the backend directly, so the app learns of this session only through
        // setSession below.
        JSONObject issued = backend.login("u1");
        JSONObject stored = callAndAwait("auth", "setSession", new JSONObject()
                .put("refreshToken", issued.getString("refresh_token"))
                .put("accessToken", issued.getString("access_token"))
                .put("accessExpiresAt", issued.getString("access_expires_at")));

        assertTrue(stored.toString(), stored.getBoolean("ok"));
        assertEquals("stored", stored.getJSONObject("data").getString("persistenceStatus"));
        assertEquals("bound", stored.getJSONObject("data").getString("bindingStatus"));
        // The backend records a key id for u1 only once the app has bound the session, so binding
        // is checked on the server side as well as in the reply.
        assertNotNull(backend.boundKeyId("u1"));
        SharedPreferences prefs = activity.getSharedPreferences("auth_tokens", 0);
        // The refresh token is stored sealed: the stored value must not contain the plain token,
        // and an IV entry is kept beside it.
        String sealed = prefs.getString("refresh_token", null);
        assertNotNull(sealed);
        assertFalse(sealed.contains(issued.getString("refresh_token")));
        assertNotNull(prefs.getString("refresh_token_iv", null));
        // The access token is never written to preferences, so no stored value may contain it.
        assertFalse(prefs.getAll().toString().contains(issued.getString("access_token")));

        // The read comes from a chats page, and the 30 s lifetime falls inside the skew, so it
        // must return a new token after exactly one refresh request.
        page("https://webapp.example/app/chats");
        JSONObject token = callAndAwait("auth", "getAccessToken", new JSONObject());
        assertTrue(token.toString(), token.getBoolean("ok"));
        assertNotEquals(issued.getString("access_token"), token.getJSONObject("data").getString("token"));
        assertEquals(1, backend.received("backend.example", "/auth/refresh").size());

        // Logout writes the explicitly_cleared marker and removes the sealed token, so a later
        // read has nothing to refresh and fails.
        JSONObject cleared = call("auth", "clearSession", new JSONObject().put("reason", "user_logout"));
        assertTrue(cleared.toString(), cleared.getBoolean("ok"));
        assertEquals("explicitly_cleared", prefs.getString("session_state", null));
        assertNull(prefs.getString("refresh_token", null));
        JSONObject after = callAndAwait("auth", "getAccessToken", new JSONObject());
        assertFalse(after.toString(), after.getBoolean("ok"));
    }

    /**
     * A second refresh token for the same user is handed over after sign-in, and the next refresh
     * must send that token, which shows the hand-over replaced the earlier one.
     */
    @Test
    public void handedRefreshTokenIsUsedAndSuspensionStopsTokens() throws Exception {
        backend.accessTtlSeconds = 30;
        assertTrue(signIn("u6").getBoolean("ok"));
        String handed = backend.login("u6").getString("refresh_token");
        JSONObject set = call("auth", "setRefreshToken", new JSONObject().put("token", handed));
        assertTrue(set.toString(), set.getBoolean("ok"));
        SharedPreferences prefs = activity.getSharedPreferences("auth_tokens", 0);
        assertFalse(prefs.getAll().toString().contains(handed));

        JSONObject token = callAndAwait("auth", "getAccessToken", new JSONObject());
        assertTrue(token.toString(), token.getBoolean("ok"));
        // The only refresh request so far is at index 0, and its JSON body carries the handed
        // token.
        assertEquals(handed, new JSONObject(backend.received("backend.example", "/auth/refresh").get(0).bodyText())
                .getString("refresh_token"));

        // Without authCode, suspendSession is refused; with it, the state becomes
        // storage_suspended.
        assertEquals("INVALID_PARAMS", call("auth", "suspendSession", new JSONObject().put("reason", "token_store_failure"))
                .getJSONObject("error").getString("code"));
        JSONObject suspended = call("auth", "suspendSession", new JSONObject().put("reason", "token_store_failure")
                .put("authCode", "AUTH_TOKEN_STORE_FAILED"));
        assertTrue(suspended.toString(), suspended.getBoolean("ok"));
        assertEquals("storage_suspended", prefs.getString("session_state", null));
        // A suspended session answers with the stored authCode and sends no refresh, so the count
        // stays at 1.
        JSONObject refused = callAndAwait("auth", "getAccessToken", new JSONObject());
        assertEquals(refused.toString(), "AUTH_TOKEN_STORE_FAILED", refused.getJSONObject("error").getString("code"));
        assertEquals(1, backend.received("backend.example", "/auth/refresh").size());
    }

    @Test
    public void terminalRefreshAnswersEndTheSession() throws Exception {
        backend.accessTtlSeconds = 30;
        SharedPreferences prefs = activity.getSharedPreferences("auth_tokens", 0);
        assertTrue(signIn("u7").getBoolean("ok"));
        // The account is restricted after sign-in, so the refresh forced by the short lifetime
        // answers ACCOUNT_RESTRICTED.
        backend.restrictAccount("u7", true);
        JSONObject restricted = callAndAwait("auth", "getAccessToken", new JSONObject());
        assertEquals(restricted.toString(), "ACCOUNT_RESTRICTED", restricted.getJSONObject("error").getString("code"));
        assertNull(prefs.getString("refresh_token", null));

        // A hand-over whose refresh token the server doesn't know: the page's read is the one that
        // refreshes (setRefreshToken would start the app's own bind read, racing the page's).
        JSONObject issued = backend.login("u8");
        // The access token comes from a real login, so only the refresh token is one the server
        // doesn't know.
        assertTrue(callAndAwait("auth", "setSession", new JSONObject().put("refreshToken", "rt_unknown")
                .put("accessToken", issued.getString("access_token"))
                .put("accessExpiresAt", issued.getString("access_expires_at"))).getBoolean("ok"));
        JSONObject invalid = callAndAwait("auth", "getAccessToken", new JSONObject());
        assertEquals(invalid.toString(), "INVALID_REFRESH_TOKEN", invalid.getJSONObject("error").getString("code"));
        assertNull(prefs.getString("refresh_token", null));
        // Once the session has ended, a further read fails without contacting the refresh
        // endpoint, so the count taken before it must be unchanged.
        int refreshes = backend.received("backend.example", "/auth/refresh").size();
        assertFalse(callAndAwait("auth", "getAccessToken", new JSONObject()).getBoolean("ok"));
        assertEquals(refreshes, backend.received("backend.example", "/auth/refresh").size());
    }

    /**
     * If a new login begins and completes while a stored storage-failure state is being read, the
     * refresher must answer AUTH_RETRYABLE instead of that failure.
     */
    @Test
    public void storedStorageFailureReadAcrossASessionChangeIsSuperseded() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("auth_tokens", 0);
        // A new login hands over and completes while the stored state is read.
        SharedPreferences read = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SharedPreferences.class}, (proxy, method, args) -> {
                    // Only the read of session_state is hooked: the hand-over runs and the
                    // coordinator turns ACTIVE between the refresher's start and its stored-state
                    // read.
                    if (method.getName().equals("getString") && "session_state".equals(args[0])) {
                        AuthSessionCoordinator.runAndNotify(SessionAction.BEGIN_HANDOVER);
                        AuthSessionCoordinator.state = SessionState.ACTIVE;
                    }
                    // Every call is forwarded to the real preferences, so the read still returns
                    // the value the loop wrote.
                    return method.invoke(prefs, args);
                });
        // The wrapper returns itself as the application context, so code that asks for it still
        // gets the proxy for any preference name.
        Context context = new ContextWrapper(activity.getApplicationContext()) {
            @Override public Context getApplicationContext() { return this; }
            @Override public SharedPreferences getSharedPreferences(String name, int mode) { return read; }
        };
        // Each pass commits the stored state so it is there when the refresher reads it, then
        // resets the coordinator to ACTIVE.
        for (String stored : new String[]{"login_write_failed", "storage_suspended"}) {
            prefs.edit().putString("session_state", stored).commit();
            AuthSessionCoordinator.state = SessionState.ACTIVE;
            // A fresh TokenStore is built on the wrapped context. The stored state is the
            // assertion message, so a failure names the state that broke.
            ErrorResult result = (ErrorResult) Analytics.createSessionRefresher(context, new TokenStore(context))
                    .obtainAccess("test");
            assertEquals(stored, ErrorCode.AUTH_RETRYABLE, result.code);
        }
    }
}
