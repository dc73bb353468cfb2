package host;

import host.keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric, plus the part of the Android host it lacks: the AndroidKeyStore provider, fresh and
 * empty for each test, registered before the app's Application is created; the phone's cameras
 * and memory (AppHost.device); and a new process's state for the host's shadows.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The sandbox's copy of the provider, so that it sees the same android classes as the app.
        sandbox.bootstrappedClass(AndroidKeyStoreProvider.class).getMethod("install").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        sandbox.bootstrappedClass(AppHost.class).getMethod("device").invoke(null);
        // A new process: no service of an earlier test's app runs, the page has sent and waits for nothing.
        sandbox.bootstrappedClass(HostContext.class).getMethod("reset").invoke(null);
        sandbox.bootstrappedClass(RecordingWebView.class).getMethod("reset").invoke(null);
    }
}
