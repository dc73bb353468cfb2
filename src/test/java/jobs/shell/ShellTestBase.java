package jobs.shell;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import host.AppTest;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

/** The app started from its launcher intent behind the gate; what it sent the page from its start is in sent. */
public abstract class ShellTestBase extends AppTest {
    @Before
    public void launch() throws Exception {
        startApp();
        collect();
    }

    protected WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** Only the main looper's clock advances (the watchdog's long timers), no real time; then collect(). */
    protected void idleFor(long ms) {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
        collect();
    }
}
