/*
 * Sets chatInputPrefs on the settings page and reads them back on a chat page. It checks that each
 * setPrefs call changes only the keys it names, and that an unknown key is refused.
 */
package jobs.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** chatInputPrefs set on the settings page are read back on the chat page. */
public class ChatInputPrefsTest extends BridgeHost {
    @Test
    public void prefsSetAreReadBack() throws Exception {
        page(APP + "/app/me/settings");
        assertTrue(call("chatInputPrefs", "setPrefs", "{\"pushToTalk\":true}").getBoolean("ok"));
        page(APP + "/app/chats/42");
        JSONObject prefs = call("chatInputPrefs", "getPrefs", "{}").getJSONObject("data");
        assertTrue(prefs.getBoolean("pushToTalk"));
        // returnKeySends was never set, so it reads false.
        assertFalse(prefs.getBoolean("returnKeySends"));

        assertTrue(call("chatInputPrefs", "setPrefs", "{\"returnKeySends\":true}").getBoolean("ok"));
        prefs = call("chatInputPrefs", "getPrefs", "{}").getJSONObject("data");
        // pushToTalk survives the second setPrefs, which names only returnKeySends.
        assertTrue(prefs.getBoolean("pushToTalk"));
        assertTrue(prefs.getBoolean("returnKeySends"));
        assertEquals("INVALID_PARAMS", code(call("chatInputPrefs", "setPrefs", "{\"other\":1}")));
    }
}
