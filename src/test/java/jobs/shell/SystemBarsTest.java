/*
 * Feeds window insets and page colour reports to the shell and checks the results. System-bar
 * insets become safe-area CSS variables in density-independent pixels, and the keyboard height
 * above the navigation bar becomes the container's bottom padding. The sampled page colours choose
 * light or dark bar icons. dispatch builds insets and sends them to the WebView; sample triggers
 * the bridge report and answers the app's sampling script.
 */
package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import androidx.core.view.WindowInsetsCompat;

import host.AppHost;

import org.json.JSONObject;

import org.junit.Test;

/** Window insets become the page's safe-area CSS variables and the keyboard's bottom padding. */
public class SystemBarsTest extends ShellTestBase {
    @Test
    public void insetsReachThePageAndTheContainer() throws Exception {
        float density = activity.getResources().getDisplayMetrics().density;
        sent.clear();
        // With a 96 px top, a 126 px bottom and no keyboard, each variable is the raw pixels
        // divided by density, and the container keeps zero padding.
        dispatch(96, 126, 0);
        assertTrue(sent.toString(), sent.stream().anyMatch(s -> s.contains("'--safe-area-inset-top','" + (96 / density) + "px'")
                && s.contains("'--safe-area-inset-bottom','" + (126 / density) + "px'")));
        View container = (View) webView.getParent();
        assertEquals(0, container.getPaddingBottom());

        // The keyboard opens: only its part above the navigation bar pads the container; the CSS stays.
        sent.clear();
        // A 726 px keyboard over a 126 px navigation bar gives 726 − 126 = 600 px of padding.
        dispatch(96, 126, 726);
        assertEquals(600, container.getPaddingBottom());
        assertTrue(sent.stream().noneMatch(s -> s.contains("--safe-area-inset")));
    }

    @Test
    public void barIconsFollowThePageColoursOnEachReport() throws Exception {
        page("https://webapp.example/app/me");
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());

        // A dark status bar means light icons, so the light-status appearance is false; a white
        // navigation bar means dark icons, so the light-navigation appearance is true.
        sample("{\"statusBarColor\":\"rgb(17, 17, 17)\",\"navigationBarColor\":\"#ffffff\",\"floatingChatEdgeToEdge\":false,"
                + "\"statusBarIconStyle\":\"light\",\"theme\":\"dark\",\"chromeStyle\":\"\",\"chatSurfaceTone\":\"\"}");
        assertFalse(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());

        // The colours are reversed here, so both appearances flip, which shows each report is
        // applied and not only the first.
        sample("{\"statusBarColor\":\"#fafafa\",\"navigationBarColor\":\"rgb(0, 0, 0)\",\"floatingChatEdgeToEdge\":false,"
                + "\"statusBarIconStyle\":\"dark\",\"theme\":\"light\",\"chromeStyle\":\"\",\"chatSurfaceTone\":\"\"}");
        assertTrue(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
    }

    /** The page reports a bar change; the app samples the page, which answers json. */
    private void sample(String json) throws Exception {
        // The report is made on the bridge thread as the page would make it. The app then
        // evaluates a script that reads statusBarIconStyle, and its callback gets the JSON quoted,
        // which is how evaluated values come back.
        AppHost.onBridgeThread(() -> {
            bridge.reportSystemBarsChanged();
            return null;
        });
        idle(10);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("statusBarIconStyle"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(json));
        idle(10);
    }

    private void dispatch(int top, int bottom, int ime) throws Exception {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .build();
        // Insets go to the WebView, but the padding is read from its parent, so the handling must
        // reach the container.
        ViewCompat.dispatchApplyWindowInsets(webView, insets);
        idle(10);
    }
}
