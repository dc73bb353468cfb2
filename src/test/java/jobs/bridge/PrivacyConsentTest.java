/*
 * Drives the privacy bridge module on the login page through the BridgeHost harness. One test
 * reads the status, accepts, and then checks the stored policy version, the updated status and the
 * follow-up update check. The other declines and checks that the activity finishes with nothing
 * stored.
 */
package jobs.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

/** The privacy module on the login page: status, accept (stored, follow-up run), decline (app closes). */
public class PrivacyConsentTest extends BridgeHost {
    @Test
    public void acceptStoresPolicyVersion() throws Exception {
        page(APP + "/app-login");
        // Before any consent, the status reports not accepted, a null accepted version, and the
        // policy version in force; accept must store exactly that value.
        JSONObject before = call("privacy", "getStatus", "{}").getJSONObject("data");
        assertFalse(before.getBoolean("accepted"));
        assertTrue(before.isNull("acceptedVersion"));
        assertEquals("2026-08-13", before.getString("policyVersion"));

        JSONObject accepted = call("privacy", "accept", "{}");
        assertTrue(accepted.toString(), accepted.getBoolean("ok"));
        // Accept writes the version into the privacy_consent preferences under
        // accepted_policy_version; getStatus then reports the same value, so the two must agree.
        assertEquals("2026-08-13", activity.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE)
                .getString("accepted_policy_version", null));
        JSONObject after = call("privacy", "getStatus", "{}").getJSONObject("data");
        assertTrue(after.getBoolean("accepted"));
        assertEquals("2026-08-13", after.getString("acceptedVersion"));
        assertFalse(activity.isFinishing());
        // The consent follow-up ends with the update check.
        await(() -> !backend.received("downloads.example", "/ota/update.json").isEmpty(), 20_000, "the update check");
        // Exactly one request reaches the update endpoint, so the follow-up must not run the check
        // twice.
        assertEquals(1, backend.received("downloads.example", "/ota/update.json").size());
    }

    @Test
    public void declineClosesTheApp() throws Exception {
        page(APP + "/app-login");
        assertTrue(call("privacy", "decline", "{}").getBoolean("ok"));
        assertTrue(activity.isFinishing());
        // Decline must leave the preference key absent, not merely empty.
        assertFalse(activity.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).contains("accepted_policy_version"));
    }
}
