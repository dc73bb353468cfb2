package jobs.shell;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import host.RecordingWebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** RecordingWebView that also keeps the answer callbacks of the probe scripts, so a test can answer as the page. */
@Implements(WebView.class)
public class ScriptWebView extends RecordingWebView {
    private static final List<ValueCallback<String>> probes = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        if ("void 0".equals(script)) {
            synchronized (probes) {
                probes.add(resultCallback);
            }
        }
        super.evaluateJavascript(script, resultCallback);
    }

    /** Answers every probe sent so far, as a live page would. */
    public static int answerProbes() {
        List<ValueCallback<String>> pending;
        synchronized (probes) {
            pending = new ArrayList<>(probes);
            probes.clear();
        }
        for (ValueCallback<String> callback : pending) {
            callback.onReceiveValue("null");
        }
        return pending.size();
    }
}
