/*
 * Uncaught-exception handler that reports a crash along with the thread name, then passes the same
 * thread and throwable on to the handler it wraps.
 */
package app.crash;

import app.crash3.CrashUtils;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        try {
            CrashUtils.checkNotNull(th);
            String name = thread.getName();
            CrashUtils.checkExpressionValueIsNotNull(name, "getName(...)");
            CrashUtils.reportUncaughtException(name, th);
        } catch (Exception ignored) {
        }
        // Exceptions thrown while reporting are swallowed, so chaining still happens. When no
        // handler is wrapped, nothing runs after the report.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }
}
