/*
 * Runnable that carries one of three deferred actions, chosen by kind. Kind 0 finishes a web
 * navigation on the activity. It drops itself if a newer navigation has started, skips loading
 * when the web view already shows the target path, and otherwise loads the target URL before
 * clearing the navigating flag. Other kinds pass the stored target, surface object, token and path
 * to a static method on one of two RTC surface listener classes.
 */
package app.webview2;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.webkit.WebView;

import app.crash3.CrashUtils;
import com.solmerel.isle.MainActivity;
import com.ss.bytertc.base.media.RTCSurfaceTextureListener;
import com.ss.bytertc.base.media.RTCSurfaceViewListener;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final long token;
    public final Object target;
    public final String path;
    public final Object url;

    public DispatchTask(long token, MainActivity activity, String targetPath, String targetUrl) {
        this.kind = 0;
        this.token = token;
        this.target = activity;
        this.path = targetPath;
        this.url = targetUrl;
    }

    /**
     * General constructor for kinds 1 and above. For kind 1, url holds a SurfaceTexture; for any
     * other value it holds a Surface.
     */
    public DispatchTask(Object target, Object url, long token, String path, int kind) {
        this.kind = kind;
        this.target = target;
        this.url = url;
        this.token = token;
        this.path = path;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                String targetUrl = (String) this.url;
                CrashUtils.checkParameterNotNull(activity, "this$0");
                CrashUtils.checkParameterNotNull(this.path, "$targetPath");
                CrashUtils.checkParameterNotNull(targetUrl, "$targetUrl");
                // A token that no longer matches navigationSeq means a later navigation replaced
                // this one. The task then returns without touching isNavigating, which the newer
                // navigation now controls.
                if (this.token != activity.navigationSeq) {
                    return;
                }
                // Uses the statically tracked current URL first and falls back to the web view's
                // own URL when that is null.
                String str = MainActivity.currentUrl;
                if (str == null) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        str = webView.getUrl();
                    } else {
                        CrashUtils.throwUninitialized("webView");
                        throw null;
                    }
                }
                // When the web view is already on the target path, nothing is loaded and only the
                // navigating flag is cleared.
                if (CrashUtils.equalsNullSafe(MainActivity.extractUrlPath(str), this.path)) {
                    activity.isNavigating = false;
                    return;
                }
                try {
                    WebView webView2 = activity.webView;
                    if (webView2 != null) {
                        webView2.loadUrl(targetUrl);
                    } else {
                        CrashUtils.throwUninitialized("webView");
                        throw null;
                    }
                } catch (Exception unused) {
                }
                // The flag is cleared after a load attempt even if loadUrl threw, because the
                // empty catch above lets control reach here either way.
                activity.isNavigating = false;
                return;
            case 1:
                RTCSurfaceTextureListener.a((RTCSurfaceTextureListener) this.target, (SurfaceTexture) this.url, this.token, this.path);
                return;
            default:
                RTCSurfaceViewListener.a((RTCSurfaceViewListener) this.target, (Surface) this.url, this.token, this.path);
                return;
        }
    }
}
