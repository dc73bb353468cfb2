package app.webview;

/**
 * Handle of a task handed to an AccessValid scheduler. cancel() stops it from running if it has
 * not run yet; after it has run, cancel() does nothing.
 */
public interface ScheduledTask {
    void cancel();
}
