package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.activity.ComponentActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J06: the page handles back first, then the route-parent map, then double back exits at a root. */
public class BackNavigationTest extends ShellTestBase {
    @Test
    public void backAsksThePageThenGoesToTheParentRoute() {
        page("https://webapp.example/app/pay?from=chat&session=s-1");
        sent();
        back();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.__nativeBack()"));
        // The page took it: nothing more happens.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        idleFor(300);
        assertTrue(sent().stream().noneMatch(s -> s.contains("history.back")));

        // The page leaves it to the app: history goes back, then the app goes to the chat the payment came from.
        back();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"unhandled\"");
        idleFor(300);
        List<String> scripts = sent();
        assertTrue(scripts.toString(), scripts.stream().anyMatch(s -> s.contains("history.back()")));
        assertTrue(scripts.toString(), scripts.stream().anyMatch(s -> s.contains("/app/chats/s-1")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doubleBackAtARootRouteExits() {
        page("https://webapp.example/app/chats");
        back();
        assertEquals("\u518d\u6309\u4e00\u6b21\u9000\u51fa\u5e94\u7528", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    private void back() {
        ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        idleFor(10);
    }
}
