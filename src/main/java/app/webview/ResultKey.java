package app.webview;

/**
 * Selects the clock a watchdog reads its timestamps from. The watchdogs take the selector as
 * app.splash.RequestCode and read its requestCode: 3 is wall-clock time, any other code is
 * elapsedRealtime.
 */
public interface ResultKey {
}
