package host;

import host.keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric, plus the part of the Android host it lacks: the AndroidKeyStore provider, fresh and
 * empty for each test, registered before the app's Application is created; and the phone's
 * cameras and memory (AppHost.device).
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
    }
}
