package jobs.bridge;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The storage module on /app/me; its key allowlist is empty, so a key is refused and a missing one is an error. */
public class StorageTest extends BridgeHost {
    @Test
    public void storageRefusesKeysOutsideItsAllowlist() throws Exception {
        page(APP + "/app/me");
        for (String method : new String[] {"getItem", "setItem", "removeItem"}) {
            JSONObject refused = call("storage", method, "{\"key\":\"theme\",\"value\":\"dark\"}");
            assertEquals(method, "PERMISSION_DENIED", code(refused));
            assertEquals("Storage key is not allowlisted", refused.getJSONObject("error").getString("message"));
            JSONObject missing = call("storage", method, "{}");
            assertEquals(method, "IO_ERROR", code(missing));
            assertEquals("Missing key", missing.getJSONObject("error").getString("message"));
        }
    }
}
