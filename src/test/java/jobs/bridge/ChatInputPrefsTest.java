package jobs.bridge;

import static jobs.bridge.BridgeHost.APP;
import static jobs.bridge.BridgeHost.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** J19: chatInputPrefs set on the settings page are read back on the chat page. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public class ChatInputPrefsTest {
    @Test
    public void prefsSetAreReadBack() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app/me/settings");
        assertTrue(host.call("chatInputPrefs", "setPrefs", "{\"pushToTalk\":true}").getBoolean("ok"));
        host.goTo(APP + "/app/chats/42");
        JSONObject prefs = host.call("chatInputPrefs", "getPrefs", "{}").getJSONObject("data");
        assertTrue(prefs.getBoolean("pushToTalk"));
        assertFalse(prefs.getBoolean("returnKeySends"));

        assertTrue(host.call("chatInputPrefs", "setPrefs", "{\"returnKeySends\":true}").getBoolean("ok"));
        prefs = host.call("chatInputPrefs", "getPrefs", "{}").getJSONObject("data");
        assertTrue(prefs.getBoolean("pushToTalk"));
        assertTrue(prefs.getBoolean("returnKeySends"));
        assertEquals("INVALID_PARAMS", code(host.call("chatInputPrefs", "setPrefs", "{\"other\":1}")));
    }
}
