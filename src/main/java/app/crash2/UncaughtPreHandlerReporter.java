package app.crash2;

import android.os.Build;

import handlers.ErrorCode;
import handlers.UncaughtReporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import context.BaseContextElement;
import context.CrashContext;

/**
 * Below API 28 only, forwards uncaught throwables to the thread pre-handler found by reflection.
 * On API 28 and later it does nothing.
 */
public final class UncaughtPreHandlerReporter extends BaseContextElement implements UncaughtReporter {

    /**
     * Starts as this, which means "not looked up yet". It then caches the Method, or null, so a
     * failed lookup is never retried.
     */
    private volatile Object preHandler = this;

    public UncaughtPreHandlerReporter() {
        super(ErrorCode.INSTANCE);
    }

    @Override
    public void reportUncaught(CrashContext info, Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        Method getPreHandler = null;
        if (Build.VERSION.SDK_INT < 28) {
            Object preHandler = this.preHandler;
            if (preHandler != this) {
                getPreHandler = (Method) preHandler;
            } else {
                // Look up Thread.getUncaughtExceptionPreHandler once and cache the result (null if unusable).
                try {
                    getPreHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    // invoke(null) needs a static method, so any other signature is treated as
                    // unusable.
                    if (!Modifier.isPublic(getPreHandler.getModifiers())
                            || !Modifier.isStatic(getPreHandler.getModifiers())) {
                        getPreHandler = null;
                    }
                } catch (Throwable ignored) {
                    getPreHandler = null;
                }
                this.preHandler = getPreHandler;
            }

            // Exceptions thrown by the reflective call propagate to the caller.
            Object hook = getPreHandler != null ? getPreHandler.invoke(null) : null;

            Thread.UncaughtExceptionHandler handler = null;
            if (hook instanceof Thread.UncaughtExceptionHandler) {
                handler = (Thread.UncaughtExceptionHandler) hook;
            }
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }
}
