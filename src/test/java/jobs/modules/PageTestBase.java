package jobs.modules;

import host.AppTest;
import host.RecordingWebView;

import org.junit.Before;

/** The app started from its launcher behind the gate, the local server up, a page that answers the health probe. */
public abstract class PageTestBase extends AppTest {
    @Before
    public void startApp() throws Exception {
        RecordingWebView.liveProbes = true;
        super.startApp();
    }
}
