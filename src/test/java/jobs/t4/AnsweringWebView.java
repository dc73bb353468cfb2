package jobs.t4;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import host.RecordingWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RecordingWebView, plus the answer a live page gives every script: its completion callback runs
 * on the UI thread (with "null", as for a statement). Without it the app's probe watchdog takes the
 * page for hung and recovers it, which long waits in these tests would trip.
 */
@Implements(WebView.class)
public class AnsweringWebView extends RecordingWebView {
    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        if (resultCallback != null) {
            new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue("null"));
        }
    }
}
