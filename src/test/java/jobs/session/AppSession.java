package jobs.session;

import host.AppTest;

import org.junit.Before;

/** The session jobs' tests begin with the app started from its launcher. */
public abstract class AppSession extends AppTest {
    @Before
    public void launch() throws Exception {
        startApp();
    }
}
