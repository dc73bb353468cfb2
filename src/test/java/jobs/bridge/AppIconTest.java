package jobs.bridge;

import static jobs.bridge.BridgeHost.APP;
import static jobs.bridge.BridgeHost.code;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import host.AppHost;
import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** J20: appIcon switches the launcher between the two aliases, one enabled at a time. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public class AppIconTest {
    @Test
    public void setIconSwitchesLauncherAlias() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app/me");
        assertEquals("gongce", host.call("appIcon", "getState", "{}").getJSONObject("data").getString("current"));

        assertEquals("neice", host.call("appIcon", "setIcon", "{\"key\":\"neice\"}").getJSONObject("data").getString("current"));
        PackageManager pm = host.activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(AppHost.PACKAGE, AppHost.PACKAGE + ".LauncherNeiceAlias")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(AppHost.PACKAGE, AppHost.PACKAGE + ".LauncherGongceAlias")));
        assertEquals("neice", host.call("appIcon", "getState", "{}").getJSONObject("data").getString("current"));

        assertEquals("INVALID_PARAMS", code(host.call("appIcon", "setIcon", "{\"key\":\"other\"}")));
        assertEquals("neice", host.call("appIcon", "getState", "{}").getJSONObject("data").getString("current"));
    }
}
