package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * ShadowWebView keeps only the last loaded URL and the last evaluated script; this one also
 * records every loadUrl and evaluateJavascript the app sends the page, in order, for the driver
 * to print. No page or JavaScript runs, so evaluateJavascript callbacks get no answer.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private static final List<String> sent = new ArrayList<>();

    /** loadUrl(String) reaches this one too. */
    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        record("load " + url);
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        record("js " + script);
        super.evaluateJavascript(script, resultCallback);
    }

    private static void record(String line) {
        synchronized (sent) {
            sent.add(line);
        }
    }

    /** What the app sent the page since the last call, oldest first. */
    public static List<String> drain() {
        synchronized (sent) {
            List<String> lines = new ArrayList<>(sent);
            sent.clear();
            return lines;
        }
    }
}
