/*
 * A coroutine exception handler that, below API 28, passes coroutine failures to the thread
 * uncaught-exception pre-handler found by reflection; from API 28 on it does nothing. The
 * reflective Method is looked up on the first exception, cached in preHandler, and invoked
 * statically on every later one.
 */
package app.crash2;

import android.os.Build;

import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

public final class UncaughtPreHandlerReporter extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    /**
     * Starts as this to mean not yet looked up; after lookup it holds null when the method is
     * missing or not public static, or the Method to invoke.
     */
    private volatile Object preHandler = this;

    public UncaughtPreHandlerReporter() {
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext info, Throwable throwable) {
        Method getPreHandler = null;
        if (Build.VERSION.SDK_INT < 28) {
            Object preHandler = this.preHandler;
            if (preHandler != this) {
                getPreHandler = (Method) preHandler;
            } else {
                // Look up Thread.getUncaughtExceptionPreHandler once and cache the result (null if unusable).
                try {
                    getPreHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    // Only a public static method can be invoked with a null receiver, as done
                    // below.
                    if (!Modifier.isPublic(getPreHandler.getModifiers())
                            || !Modifier.isStatic(getPreHandler.getModifiers())) {
                        getPreHandler = null;
                    }
                } catch (Throwable ignored) {
                    getPreHandler = null;
                }
                this.preHandler = getPreHandler;
            }

            Object hook;
            try {
                hook = getPreHandler != null ? getPreHandler.invoke(null) : null;
            } catch (ReflectiveOperationException e) {
                throw UncaughtPreHandlerReporter.<RuntimeException>rethrow(e);
            }

            Thread.UncaughtExceptionHandler handler = null;
            // A null or non-handler return value is skipped, so the exception is not reported
            // anywhere.
            if (hook instanceof Thread.UncaughtExceptionHandler) {
                handler = (Thread.UncaughtExceptionHandler) hook;
            }
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }

    // Passes the checked reflective exception on unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception object leaves as thrown;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
