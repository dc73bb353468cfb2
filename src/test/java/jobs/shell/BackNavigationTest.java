package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.activity.ComponentActivity;

import host.RecordingWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The page handles back first, then the route-parent map, then double back exits at a root. */
public class BackNavigationTest extends ShellTestBase {
    @Test
    public void backAsksThePageThenGoesToTheParentRoute() throws Exception {
        page("https://webapp.example/app/pay?from=chat&session=s-1");
        back();
        // The page took it: nothing more happens.
        assertEquals(1, RecordingWebView.answer("window.__nativeBack()", "\"handled\""));
        idle(300);
        assertTrue(sent.stream().noneMatch(s -> s.contains("history.back")));
        sent.clear();

        // The page leaves it to the app: history goes back, then the app goes to the chat the payment came from.
        back();
        assertEquals(1, RecordingWebView.answer("window.__nativeBack()", "\"unhandled\""));
        idle(300);
        assertTrue(sent.toString(), sent.stream().anyMatch(s -> s.contains("history.back()")));
        assertTrue(sent.toString(), sent.stream().anyMatch(s -> s.contains("/app/chats/s-1")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doubleBackAtARootRouteExits() throws Exception {
        page("https://webapp.example/app/chats");
        back();
        assertEquals("\u518d\u6309\u4e00\u6b21\u9000\u51fa\u5e94\u7528", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    private void back() throws Exception {
        ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        idle(10);
    }
}
