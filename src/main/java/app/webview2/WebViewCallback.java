/*
 * Packs several MainActivity callbacks into one Kotlin Function1, selected by an integer id. Id 0
 * posts a marker function to the UI thread. Id 1 records a URL change, and id 2 runs the full
 * per-page setup: it rearms the WebView watchdog, fades the launch splash, may start a recovery
 * probe, injects route, system-bar and notification scripts, resets the cached bar state and sets
 * webViewReady. Id 3 reacts to an update decision, and id 4 posts a denied-action result to the UI
 * thread. Any other id reads the page's theme colour tokens into a callback.
 */
package app.webview2;

import android.view.View;
import android.webkit.WebView;

import app.crash3.CrashUtils;
import app.realtime.DeniedAction;
import app.update.UpdateDecision;
import app.webview.ScheduledTask;
import app.webview.UrlPolicy;
import app.webview.WebViewWatchdog;

import androidx.activity.k_2;
import androidx.activity.p_2;

import com.solmerel.isle.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class WebViewCallback extends Lambda implements Function1 {
    /**
     * Selects the branch in both invoke and handleUrl, so the two switches must stay in step.
     */
    public final int id;
    public final MainActivity activity;

    public WebViewCallback(MainActivity activity, int i) {
        super(1);
        this.id = i;
        this.activity = activity;
    }

    /**
     * Within handleUrl, id 1 takes the short URL-tracking path, while any other id takes the full
     * page setup that follows the default label.
     */
    public final void handleUrl(String str) {
        int i = this.id;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 1:
                CrashUtils.checkParameterNotNull(str, "url");
                mainActivity.getClass();
                // A static field, so the most recent URL is shared by every MainActivity instance.
                MainActivity.currentUrl = str;
                System.currentTimeMillis();
                // If no path can be extracted, the remaining URL-tracking work is skipped.
                String urlPath = MainActivity.extractUrlPath(str);
                if (urlPath != null) {
                    // Only chat sub-pages are kept as the return path. For example,
                    // "/app/chats/42" is stored, while "/app/chats" and "/app/settings" are not.
                    if (StringsKt.startsWith(urlPath, "/app/chats/", false) && !CrashUtils.equalsNullSafe(urlPath, "/app/chats")) {
                        mainActivity.aiSettingsReturnPath = urlPath;
                    }
                    mainActivity.updateSystemBarPayload(urlPath);
                    // This path waits 80 ms before the initial load; the full page setup below
                    // uses 0 ms.
                    mainActivity.scheduleInitialLoad(80L);
                    return;
                }
                return;
            default:
                // A null monitor goes to CrashUtils.throwUninitialized before anything is used.
                // The same guard comes before each webView and security-policy read below.
                WebViewWatchdog webViewWatchdog = mainActivity.webViewRecoveryMonitor;
                if (webViewWatchdog == null) {
                    CrashUtils.throwUninitialized("webViewRecoveryMonitor");
                    throw null;
                }
                // Only when the watchdog is not recovering and this URL is the page it watches:
                // arm it, drop any pending check, and schedule a fresh timeout check for its
                // current epoch if monitoring is on.
                if (!webViewWatchdog.recovering && CrashUtils.equalsNullSafe(str, webViewWatchdog.pageUrl)) {
                    webViewWatchdog.armed = true;
                    ScheduledTask scheduledTask = webViewWatchdog.checkTask;
                    if (scheduledTask != null) {
                        scheduledTask.cancel();
                    }
                    webViewWatchdog.checkTask = null;
                    if (webViewWatchdog.shouldMonitor()) {
                        webViewWatchdog.scheduleTimeoutCheck(webViewWatchdog.epoch);
                    }
                }
                // The field is cleared before the animation starts, so a later call won't fade the
                // same splash again. The view goes to fully transparent over 220 ms.
                final View view = mainActivity.launchSplash;
                if (view != null) {
                    mainActivity.launchSplash = null;
                    view.animate().alpha(0.0f).setDuration(220L).withEndAction(new k_2(15, view)).start();
                }
                // The recovering and reported flags let at most one recovery probe run at a time.
                // A probe is only considered when the URL is a page the security policy allows.
                RecoveryInfo recoveryInfo = mainActivity.recoveryInfo;
                if (recoveryInfo != null) {
                    UrlPolicy urlPolicy = mainActivity.webViewSecurityPolicy;
                    if (urlPolicy == null) {
                        CrashUtils.throwUninitialized("webViewSecurityPolicy");
                        throw null;
                    }
                    if (urlPolicy.isAllowedPage(str) && !recoveryInfo.recovering && !recoveryInfo.reported) {
                        recoveryInfo.recovering = true;
                        WebViewWatchdog webViewWatchdog2 = mainActivity.webViewRecoveryMonitor;
                        if (webViewWatchdog2 == null) {
                            CrashUtils.throwUninitialized("webViewRecoveryMonitor");
                            throw null;
                        }
                        BridgeTask bridgeTask = new BridgeTask(mainActivity, recoveryInfo, str, 0);
                        // A probe needs monitoring enabled, an armed watchdog and no probe already
                        // outstanding; it then replaces the pending timeout task. Otherwise
                        // recovering is reset, so a later page load can try again.
                        if (webViewWatchdog2.shouldMonitor() && webViewWatchdog2.armed && webViewWatchdog2.pendingProbeId == null) {
                            ScheduledTask scheduledTask2 = webViewWatchdog2.timeoutTask;
                            if (scheduledTask2 != null) {
                                scheduledTask2.cancel();
                            }
                            webViewWatchdog2.timeoutTask = null;
                            webViewWatchdog2.scheduleProbe(webViewWatchdog2.epoch, bridgeTask);
                        } else if (!recoveryInfo.reported) {
                            recoveryInfo.recovering = false;
                        }
                    }
                }
                // Each script injection has its own try, so one failure does not skip the other
                // injections or the state updates after them.
                try {
                    WebView webView = mainActivity.webView;
                    if (webView == null) {
                        CrashUtils.throwUninitialized("webView");
                        throw null;
                    }
                    // Wraps history.pushState and replaceState and listens for popstate, so
                    // in-page navigation reports the URL and bar changes through NativeBridge. The
                    // window flag makes a repeat injection return "already" instead of wrapping
                    // the functions twice.
                    webView.evaluateJavascript("(function(){\n  try{\n    if(window.__nativeRouteHookInstalled){ return \"already\"; }\n    window.__nativeRouteHookInstalled = true;\n    function report(){\n      try{\n        if(window.NativeBridge && NativeBridge.reportUrl){\n          NativeBridge.reportUrl(location.href);\n        }\n        if(window.NativeBridge && NativeBridge.reportSystemBarsChanged){\n          NativeBridge.reportSystemBarsChanged();\n        }\n      }catch(e){}\n    }\n    var _ps = history.pushState;\n    var _rs = history.replaceState;\n    history.pushState = function(){\n      var r = _ps.apply(this, arguments);\n      report();\n      return r;\n    };\n    history.replaceState = function(){\n      var r = _rs.apply(this, arguments);\n      report();\n      return r;\n    };\n    window.addEventListener(\"popstate\", report);\n    report();\n    return \"ok\";\n  }catch(e){\n    return \"err:\"+(e && e.message ? e.message : \"unknown\");\n  }\n})();", null);
                } catch (Exception unused) {
                }
                try {
                    WebView webView2 = mainActivity.webView;
                    if (webView2 == null) {
                        CrashUtils.throwUninitialized("webView");
                        throw null;
                    }
                    // Observes theme-related attributes and body children, debounced so a burst of
                    // changes gives one reportSystemBarsChanged 60 ms after the last change.
                    // Targets are re-bound every 500 ms for 12 rounds, about 6 s, to catch
                    // elements that appear later.
                    webView2.evaluateJavascript("(function(){\n  try{\n    if(window.__nativeSystemBarObserverInstalled){ return \"already\"; }\n    window.__nativeSystemBarObserverInstalled = true;\n    var timer = null;\n    function notify(){\n      try{\n        if(window.NativeBridge && NativeBridge.reportSystemBarsChanged){\n          NativeBridge.reportSystemBarsChanged();\n        }\n      }catch(e){}\n    }\n    function schedule(){\n      if(timer){ clearTimeout(timer); }\n      timer = setTimeout(function(){\n        timer = null;\n        notify();\n      }, 60);\n    }\n    function observeAttrs(node){\n      if(!node || node.__nativeSystemBarObserved){ return; }\n      node.__nativeSystemBarObserved = true;\n      try{\n        var obs = new MutationObserver(schedule);\n        obs.observe(node, {\n          attributes: true,\n          attributeFilter: [\"class\", \"style\", \"data-theme\", \"data-chrome-style\", \"data-chat-surface-tone\", \"theme\"]\n        });\n      }catch(e){}\n    }\n    function bindTargets(){\n      observeAttrs(document.documentElement);\n      observeAttrs(document.body);\n      observeAttrs(document.querySelector(\".app-shell\"));\n      observeAttrs(document.querySelector(\".app-shell__top\"));\n      observeAttrs(document.querySelector(\".cmp-tabbar\"));\n    }\n    // Watch for dynamically inserted overlays (e.g. call screens appended to body)\n    try {\n      if (document.body && !document.body.__nativeChildObserved) {\n        document.body.__nativeChildObserved = true;\n        var childObs = new MutationObserver(schedule);\n        childObs.observe(document.body, { childList: true });\n      }\n    } catch(e) {}\n    bindTargets();\n    var rebindTimes = 0;\n    var rebindTimer = setInterval(function(){\n      bindTargets();\n      rebindTimes++;\n      if(rebindTimes >= 12){\n        clearInterval(rebindTimer);\n      }\n    }, 500);\n    if(window.matchMedia){\n      var mql = window.matchMedia(\"(prefers-color-scheme: dark)\");\n      if(mql){\n        if(typeof mql.addEventListener === \"function\"){\n          mql.addEventListener(\"change\", schedule);\n        }else if(typeof mql.addListener === \"function\"){\n          mql.addListener(schedule);\n        }\n      }\n    }\n    window.addEventListener(\"focus\", schedule, true);\n    window.addEventListener(\"pageshow\", schedule, true);\n    window.addEventListener(\"visibilitychange\", schedule, true);\n    schedule();\n    return \"ok\";\n  }catch(e){\n    return \"err:\"+(e && e.message ? e.message : \"unknown\");\n  }\n})();", null);
                } catch (Exception unused2) {
                }
                // Inject the bundled notifications shim; failures are ignored
                try {
                    // The asset is read in full as UTF-8 on every call. try-with-resources closes
                    // the reader and the stream under it.
                    InputStream stream = mainActivity.getAssets().open("notifications_shim.js");
                    String js;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192)) {
                        js = CrashUtils.readText(reader);
                    }
                    WebView shimWebView = mainActivity.webView;
                    if (shimWebView == null) {
                        CrashUtils.throwUninitialized("webView");
                        throw null;
                    }
                    shimWebView.evaluateJavascript(js, new NotificationShimCallback());
                } catch (Exception unused3) {
                }
                // Keeps the edge-to-edge flag, paddings and appearance, but sets both float values
                // to NaN. NaN is unequal even to itself, so any comparison against them reports a
                // change. Without a cached state the field stays null.
                SystemBarLayoutState systemBarLayoutState = mainActivity.systemBarCache;
                SystemBarLayoutState resetState = null;
                if (systemBarLayoutState != null) {
                    boolean z = systemBarLayoutState.floatingChatEdgeToEdge;
                    int i2 = systemBarLayoutState.containerTopPaddingPx;
                    int i3 = systemBarLayoutState.containerBottomPaddingPx;
                    float f = Float.NaN;
                    SystemBarAppearance systemBarAppearance = systemBarLayoutState.appearance;
                    CrashUtils.checkParameterNotNull(systemBarAppearance, "appearance");
                    resetState = new SystemBarLayoutState(z, i2, i3, f, f, systemBarAppearance);
                }
                mainActivity.systemBarCache = resetState;
                // Reapplies the bars and schedules the initial load with no delay, then asks the
                // WebView to dispatch insets again so the new layout takes effect.
                mainActivity.applySystemBars();
                mainActivity.scheduleInitialLoad(0L);
                WebView webView3 = mainActivity.webView;
                if (webView3 == null) {
                    CrashUtils.throwUninitialized("webView");
                    throw null;
                }
                webView3.requestApplyInsets();
                // webViewReady becomes true only for a URL that is not about:blank and that the
                // security policy allows; any other page clears it.
                boolean z2 = false;
                if (!CrashUtils.equalsNullSafe(str, "about:blank")) {
                    UrlPolicy urlPolicy2 = mainActivity.webViewSecurityPolicy;
                    if (urlPolicy2 == null) {
                        CrashUtils.throwUninitialized("webViewSecurityPolicy");
                        throw null;
                    }
                    if (urlPolicy2.isAllowedPage(str)) {
                        z2 = true;
                    }
                }
                mainActivity.webViewReady = z2;
                // The activity's intent is handled last, after readiness has been updated.
                mainActivity.handleSessionIntent(mainActivity.getIntent());
                return;
        }
    }

    /**
     * Each id casts the argument to its own type and null-checks it where needed, then either
     * works inline or posts the work to the UI thread. Every path returns Unit.
     */
    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        int i = this.id;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                Function0 callback = (Function0) obj;
                CrashUtils.checkParameterNotNull(callback, "marker");
                // The marker is wrapped in DeferredCallbackRunnable with mode 2 and posted to the
                // UI thread, not run on the caller's thread.
                mainActivity.runOnUiThread(new DeferredCallbackRunnable(callback, 2));
                return unit;
            case 1:
                // Ids 1 and 2 share this entry; handleUrl switches on the same id to pick the
                // short or the full path.
                handleUrl((String) obj);
                return unit;
            case 2:
                handleUrl((String) obj);
                return unit;
            case 3:
                UpdateDecision decision = (UpdateDecision) obj;
                CrashUtils.checkParameterNotNull(decision, "decision");
                // Only an update that is both needed and forced blanks the WebView. An optional
                // update, or none, leaves the page untouched.
                if (decision.shouldUpdate && decision.isForced) {
                    MainActivity.blankOutWebView(mainActivity);
                }
                return unit;
            case 4:
                DeniedAction result = (DeniedAction) obj;
                CrashUtils.checkParameterNotNull(result, "result");
                // The denied-action result is handled on the UI thread together with the activity.
                mainActivity.runOnUiThread(new p_2(mainActivity, 4, result));
                return unit;
            default:
                Function1 onStyle = (Function1) obj;
                CrashUtils.checkParameterNotNull(onStyle, "onStyle");
                WebView webView = mainActivity.webView;
                if (webView == null) {
                    CrashUtils.throwUninitialized("webView");
                    throw null;
                }
                // Reads six CSS custom properties from the root element's computed style and
                // returns them as a JSON string. Because evaluateJavascript delivers results
                // JSON-encoded, ThemeSnapshotCallback receives that string quoted a second time,
                // along with onStyle.
                webView.evaluateJavascript("(function () {\n  var style = window.getComputedStyle(document.documentElement);\n  function token(name) { return style.getPropertyValue(name).trim(); }\n  return JSON.stringify({\n    background: token('--color-bg-card'),\n    textPrimary: token('--color-text-primary'),\n    textSecondary: token('--color-text-secondary'),\n    brand: token('--color-brand'),\n    onBrand: token('--color-on-brand'),\n    overlay: token('--color-overlay')\n  });\n})();", new ThemeSnapshotCallback(mainActivity, onStyle));
                return unit;
        }
    }
}
