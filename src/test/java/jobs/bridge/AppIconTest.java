/*
 * Drives the appIcon bridge module from the /app/me page. It checks both the JSON reply and the
 * package manager's component states, so a failure shows whether the reply or the launcher alias
 * went wrong. An unknown key must be refused and must leave the current alias unchanged.
 */
package jobs.bridge;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import host.AppHost;

import org.junit.Test;

/** appIcon switches the launcher between the two aliases, one enabled at a time. */
public class AppIconTest extends BridgeHost {
    @Test
    public void setIconSwitchesLauncherAlias() throws Exception {
        page(APP + "/app/me");
        // After the reset before each test, no setIcon has run yet, and the state reports gongce.
        assertEquals("gongce", call("appIcon", "getState", "{}").getJSONObject("data").getString("current"));

        assertEquals("neice", call("appIcon", "setIcon", "{\"key\":\"neice\"}").getJSONObject("data").getString("current"));
        PackageManager pm = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(AppHost.PACKAGE, AppHost.PACKAGE + ".LauncherNeiceAlias")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(AppHost.PACKAGE, AppHost.PACKAGE + ".LauncherGongceAlias")));
        assertEquals("neice", call("appIcon", "getState", "{}").getJSONObject("data").getString("current"));

        // Only the two alias keys are accepted, and the refused call must not move current.
        assertEquals("INVALID_PARAMS", code(call("appIcon", "setIcon", "{\"key\":\"other\"}")));
        assertEquals("neice", call("appIcon", "getState", "{}").getJSONObject("data").getString("current"));
    }
}
