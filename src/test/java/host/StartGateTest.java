package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Started as it is, the app's launch gate refuses a build not signed by the maker. */
@RunWith(HostRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartGateTest {
    @Test
    public void launchStopsAtTheSignatureGate() throws Exception {
        RecordingWebView.drain();
        Activity activity = AppHost.start().get();

        assertTrue(activity.isFinishing());
        assertEquals("\u5e94\u7528\u7b7e\u540d\u5f02\u5e38\uff0c\u5df2\u505c\u6b62\u8fd0\u884c", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.resumedActivity());
        // It stops before any view: no page is loaded.
        assertTrue(RecordingWebView.drain().isEmpty());
        assertNull(AppHost.findWebView(activity.getWindow().getDecorView()));
    }
}
