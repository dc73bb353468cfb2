package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * ShadowWebView keeps only the last loaded URL and the last evaluated script; this one also
 * records every loadUrl and evaluateJavascript the app sends the page, in order, and keeps the
 * scripts' result callbacks until the page answers them (answer). No page or JavaScript runs. With
 * liveProbes set, the health probe ("void 0") is answered at once, as a live page does.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final String PROBE = "void 0";

    private static final List<String> sent = new ArrayList<>();
    private static final List<Pending> pending = new ArrayList<>();
    public static volatile boolean liveProbes;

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
        if (resultCallback == null) {
            return;
        }
        if (liveProbes && PROBE.equals(script)) {
            new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue("null"));
            return;
        }
        synchronized (sent) {
            pending.add(new Pending(script, resultCallback));
        }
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

    /** Answers, as the page does, each pending script whose text contains text; how many it answered. */
    public static int answer(String text, String value) {
        List<ValueCallback<String>> matched = new ArrayList<>();
        synchronized (sent) {
            for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
                Pending p = it.next();
                if (p.script.contains(text)) {
                    matched.add(p.callback);
                    it.remove();
                }
            }
        }
        for (ValueCallback<String> callback : matched) {
            callback.onReceiveValue(value);
        }
        return matched.size();
    }

    /** Whether a script containing text waits for the page's answer. */
    public static boolean waiting(String text) {
        synchronized (sent) {
            for (Pending p : pending) {
                if (p.script.contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Nothing sent, nothing waiting, probes not answered: as for a new page (HostRunner, before each test). */
    @Resetter
    public static void reset() {
        synchronized (sent) {
            sent.clear();
            pending.clear();
        }
        liveProbes = false;
    }

    private static final class Pending {
        final String script;
        final ValueCallback<String> callback;

        Pending(String script, ValueCallback<String> callback) {
            this.script = script;
            this.callback = callback;
        }
    }
}
