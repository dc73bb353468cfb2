/*
 * Runs a back press for the WebView. On a root page of the web app with no query string it goes
 * straight to native back navigation; otherwise it asks the page's window.__nativeBack hook and
 * passes the answer, along with the enqueue time, to JsResultCallback. A failed script evaluation
 * falls back to native back navigation.
 */
package app.webview2;

import android.net.Uri;

import com.solmerel.isle.MainActivity;

import kotlin.text.StringsKt;

public final class NativeBackRunnable implements Runnable {
  public final MainActivity activity;
  public final long enqueuedAt;

  public NativeBackRunnable(long j10, MainActivity mainActivity) {
    this.activity = mainActivity;
    this.enqueuedAt = j10;
  }

  @Override
  public final void run() {
    MainActivity mainActivity = this.activity;
    long j10 = this.enqueuedAt;
    // The URL recorded on the activity takes precedence over the WebView's own URL.
    String url = MainActivity.currentUrl;
    if (url == null) {
      url = mainActivity.webView.getUrl();
    }
    String extractUrlPath = MainActivity.extractUrlPath(url);
    String str = null;
    if (url != null && !StringsKt.isBlank(url)) {
      try {
        // A URL that cannot be parsed leaves the query null, which counts as no query.
        str = Uri.parse(url).getQuery();
      } catch (Exception unused) {
      }
    }
    // A root page without query leaves the web app; otherwise let the page handle back first
    if (extractUrlPath != null && mainActivity.appRootPaths.contains(extractUrlPath) && (str == null || StringsKt.isBlank(str))) {
      mainActivity.handleBackNavigation();
      return;
    }
    try {
      // The script answers 'handled', 'unhandled', 'unavailable' or 'error'.
      mainActivity.webView.evaluateJavascript("(function(){\n  try {\n    if (typeof window.__nativeBack === 'function') {\n      return window.__nativeBack() ? 'handled' : 'unhandled';\n    }\n    return 'unavailable';\n  } catch(e) { return 'error'; }\n})();", new JsResultCallback(j10, mainActivity));
    } catch (Exception unused2) {
      mainActivity.handleBackNavigation();
    }
  }
}
