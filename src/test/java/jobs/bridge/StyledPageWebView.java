package jobs.bridge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import host.RecordingWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** RecordingWebView that also keeps the callback of the page-style script the purpose dialog waits on. */
@Implements(WebView.class)
public class StyledPageWebView extends RecordingWebView {
    static volatile ValueCallback<String> styleCallback;

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        if (script != null && script.contains("--color-bg-card")) {
            styleCallback = resultCallback;
        }
        super.evaluateJavascript(script, resultCallback);
    }
}
