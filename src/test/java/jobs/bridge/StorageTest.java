package jobs.bridge;

import static jobs.bridge.BridgeHost.APP;
import static jobs.bridge.BridgeHost.code;
import static org.junit.Assert.assertEquals;

import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** J14: storage on /app/me; its key allowlist is empty, so a key is refused and a missing one is an error. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public class StorageTest {
    @Test
    public void storageRefusesKeysOutsideItsAllowlist() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app/me");
        for (String method : new String[] {"getItem", "setItem", "removeItem"}) {
            JSONObject refused = host.call("storage", method, "{\"key\":\"theme\",\"value\":\"dark\"}");
            assertEquals(method, "PERMISSION_DENIED", code(refused));
            assertEquals("Storage key is not allowlisted", refused.getJSONObject("error").getString("message"));
            JSONObject missing = host.call("storage", method, "{}");
            assertEquals(method, "IO_ERROR", code(missing));
            assertEquals("Missing key", missing.getJSONObject("error").getString("message"));
        }
    }
}
