package jobs.call;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import host.AppTest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The call jobs: the microphone and camera granted, the app started at a page, the services it started. */
public abstract class CallJobBase extends AppTest {

    @Before
    public void grantMicAndCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** Starts the app from its launcher intent and brings the page to url. */
    protected void startAt(String url) throws Exception {
        startApp();
        assertTrue("the app kept the WebView from " + url, page(url));
    }

    /** The actions of the services the app started, oldest first. */
    protected static List<String> startedServiceActions() {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }
}
