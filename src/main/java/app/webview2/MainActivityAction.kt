/*
 * Runs one of several MainActivity tasks on demand, choosing the task by the integer code given at
 * construction, so one Runnable type can be posted for permission prompting, system bar colouring,
 * monitor syncing, call hangup, startup work or closing the app. Each branch reads or changes
 * state held by the activity, such as its WebView, fullscreen flag, deferred-load flag and update
 * checker. Page results and dialog outcomes come back through separate callback objects built with
 * the same activity. Small private extensions at the end map the names used here onto the
 * activity's and helpers' own members, and cast raw callbacks to the types the WebView and update
 * checker take.
 */
package app.webview2

import android.Manifest
import android.content.Context
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebView
import cn.jiguang.api.utils.JCollectionAuth
import app.auth.PersistenceDiagnostics
import app.auth.TokenStore
import app.bridge.EventTracker
import app.update.UpdateDecision
import com.solmerel.isle.App
import com.solmerel.isle.MainActivity
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref.BooleanRef as DialogState

class MainActivityAction(
    val activity: MainActivity,
    val action: Int
) : Runnable {
    /**
     * Code 0 prompts for notifications, 1 colours the system bars from the page, 2 syncs monitor
     * state, 3 asks the page to hang up a call, and 4 initialises the app and checks for updates;
     * any other code finishes the task's activities.
     */
    override fun run() {
        val activity = this.activity
        when (action) {
            0 -> {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older
                // versions this branch does nothing.
                if (Build.VERSION.SDK_INT >= 33) {
                    val permission = Manifest.permission.POST_NOTIFICATIONS
                    // Any nonzero result is treated as not granted and may lead to a prompt.
                    if (EventTracker.checkSelfPermission(activity, permission) != 0) {
                        val sharedPreferences =
                            activity.getSharedPreferences("notification_permission", Context.MODE_PRIVATE)
                        val contains = sharedPreferences.contains("last_declined_at_ms")
                        // If no decline was recorded, getLong gives 0 and diff is the whole
                        // current time in milliseconds, but the contains check already lets the
                        // prompt through in that case.
                        val diff = System.currentTimeMillis() -
                                sharedPreferences.getLong("last_declined_at_ms", 0L)
                        val coolDown = TimeUnit.HOURS.toMillis(48L)
                        // With the 48 hour cooldown of 172,800,000 ms, a decline stored 10 hours
                        // ago gives a diff of 36,000,000 ms, so no dialog is shown; after 50 hours
                        // it is shown again.
                        if (!contains || diff >= coolDown) {
                            // The same flag object goes to the cancel callback and to the show
                            // listener, so they share whether the dialog appeared.
                            val state = DialogState()
                            // The dialog helper may return null, and in that case no show listener
                            // is attached.
                            activity.permissionDialogHolder.showPermissionDialog(
                                arrayOf(permission),
                                mapOf(
                                    permission to "通知权限：用于消息、AI 来电提醒和通话状态通知。"
                                ),
                                ActivityAction(activity, 3),
                                RtcCallbackTask(
                                    state,
                                    3,
                                    activity
                                )
                            )?.setOnShowListener(ShowMarkListener(state))
                        }
                    }
                }
            }

            1 -> {
                // Cleared before any check, so the flag does not stay set when the WebView is
                // missing, fullscreen is on or the page script fails.
                activity.isDeferredLoadScheduled = false
                val webView = activity.webView
                if (webView != null) {
                    // In fullscreen mode the window insets are applied directly and the page is
                    // not sampled for colours.
                    if (activity.fullscreen) {
                        activity.applyWindowInsets()
                    } else {
                        // For a 400 by 800 viewport, the script reads the element at (200, 2) for
                        // the status bar and at (200, 798) for the navigation bar, and retries at
                        // (200, 738) when the bottom sample is empty. Each sample climbs through
                        // ancestors until it finds an opaque background. Missing colours fall back
                        // to the listed selectors, then to the theme-color meta tag, and the
                        // navigation bar may borrow the status bar colour. Icons are light for a
                        // dark theme or for floating chrome over a dark chat surface. Any error
                        // yields an empty string.
                        val script =
                            """
                            (function () {
                              try {
                                function isOpaque(color) {
                                  return !!color
                                    && color !== "transparent"
                                    && color !== "rgba(0, 0, 0, 0)"
                                    && color !== "rgba(0,0,0,0)";
                                }
                                function pickColor(selectors) {
                                  for (var i = 0; i < selectors.length; i++) {
                                    var el = document.querySelector(selectors[i]);
                                    if (!el) continue;
                                    var bg = window.getComputedStyle(el).backgroundColor;
                                    if (isOpaque(bg)) return bg;
                                  }
                                  return "";
                                }
                                function pickAncestorBackgroundColor(node) {
                                  var cur = node;
                                  while (cur && cur !== document.documentElement) {
                                    var bg = window.getComputedStyle(cur).backgroundColor;
                                    if (isOpaque(bg)) return bg;
                                    cur = cur.parentElement;
                                  }
                                  return "";
                                }
                                function pickColorAt(x, y) {
                                  var maxX = Math.max(0, (window.innerWidth || 1) - 1);
                                  var maxY = Math.max(0, (window.innerHeight || 1) - 1);
                                  var px = Math.max(0, Math.min(maxX, Math.round(x)));
                                  var py = Math.max(0, Math.min(maxY, Math.round(y)));
                                  var el = document.elementFromPoint(px, py);
                                  if (!el) return "";
                                  return pickAncestorBackgroundColor(el);
                                }

                                var statusSample = pickColorAt((window.innerWidth || 0) / 2, 2);
                                var bottomY = (window.innerHeight || 0) - 2;
                                var bottomSample = pickColorAt((window.innerWidth || 0) / 2, bottomY);
                                // If bottom edge is transparent (e.g. safe-area gap in call overlay),
                                // retry a bit higher to capture the overlay's actual background.
                                if (!bottomSample) {
                                  bottomSample = pickColorAt((window.innerWidth || 0) / 2, Math.max(0, bottomY - 60));
                                }

                                var statusBarColor = statusSample || pickColor([".app-shell__top", ".app-shell", "body", "html"]);
                                var navigationBarColor = bottomSample || pickColor([".cmp-tabbar", ".app-shell__tabs", ".app-shell", "body", "html"]);
                                var themeMeta = document.querySelector('meta[name="theme-color"]');
                                var themeColor = "";
                                if (themeMeta) {
                                  themeColor = themeMeta.getAttribute("content") || "";
                                }
                                if (!isOpaque(statusBarColor) && themeColor) {
                                  statusBarColor = themeColor;
                                }
                                if (!isOpaque(navigationBarColor)) {
                                  navigationBarColor = statusBarColor;
                                }
                                if (!isOpaque(navigationBarColor) && themeColor) {
                                  navigationBarColor = themeColor;
                                }
                                var root = document.documentElement;
                                var shell = document.querySelector(".app-shell");
                                var chromeStyle = root ? root.getAttribute("data-chrome-style") : "";
                                var chatSurfaceTone = root ? root.getAttribute("data-chat-surface-tone") : "";
                                var floatingChatEdgeToEdge = chromeStyle === "floating"
                                  && !!shell
                                  && shell.classList.contains("app-shell--chat-detail");
                                var theme = root && root.getAttribute("data-theme") || "light";
                                var statusBarIconStyle = theme === "dark"
                                  ? "light"
                                  : chromeStyle === "floating" && chatSurfaceTone === "dark"
                                    ? "light"
                                    : "dark";
                                return JSON.stringify({
                                  statusBarColor: statusBarColor || "",
                                  navigationBarColor: navigationBarColor || "",
                                  floatingChatEdgeToEdge: floatingChatEdgeToEdge,
                                  statusBarIconStyle: statusBarIconStyle,
                                  theme: theme,
                                  chromeStyle: chromeStyle,
                                  chatSurfaceTone: chatSurfaceTone
                                });
                              } catch (e) {
                                return "";
                              }
                            })();
                            """.trimIndent()
                        // Exceptions from evaluation are swallowed, leaving the bars as they were.
                        try {
                            // Receives the script's JSON string, or an empty string, once the page
                            // has run it.
                            val resultCallback = WebResultCallback(0, activity)
                            webView.evaluateJavascript(script, resultCallback)
                        } catch (ex: Exception) {
                        }
                    }
                }
            }

            2 -> {
                activity.syncMonitorState()
            }

            3 -> {
                try {
                    val view: WebView = activity.webView
                    // The page hook is called only if the page defined it, and errors thrown
                    // inside it are caught in the page.
                    val jsCode =
                        "(function(){try{if(window.__nativeCallHangup){window.__nativeCallHangup()}}catch(e){}})()"
                    view.evaluateJavascript(jsCode, null)
                } catch (e: Exception) {
                }
            }
            4 -> {
                // The application object is cast to App, and its applicationContext serves the
                // auth flag, the token store and the diagnostics.
                val app = activity.application as App
                val context = app.applicationContext
                // The collection-auth flag is set before the app is initialised, and the update
                // check starts only after initialisation returns.
                JCollectionAuth.setAuth(context, true)
                val tokenStore = TokenStore(app.applicationContext)
                app.initialize(
                    tokenStore,
                    PersistenceDiagnostics(app.applicationContext)
                )
                val updateChecker = activity.updateChecker
                val task = WebViewCallback(activity, 3)
                updateChecker.checkForUpdate(task)
            }

            else -> {
                // Closes this activity and those below it in the same task.
                activity.finishAffinity()
            }
        }
    }
}

// The tasks above reach these members by the names they had before the classes were joined.
private val MainActivity.permissionDialogHolder get() = permissionDialogHost
/**
 * Passes the arguments unchanged to the consent host's show, keeping onContinue and onCancel in
 * the same order.
 */
private fun app.consent.ConsentHost.showPermissionDialog(
    permissions: Array<String>,
    purposes: Map<String, String>,
    onContinue: () -> Any?,
    onCancel: () -> Any?,
) = show(permissions, purposes, onContinue, onCancel)
/**
 * Read-only aliases that forward to the activity's own fullscreen flag and system-bar method.
 */
private val MainActivity.fullscreen: Boolean get() = isFullscreen
private fun MainActivity.applyWindowInsets() = applySystemBars()

/** The page-result callback is a raw ValueCallback; the WebView takes it as a String callback. */
@Suppress("UNCHECKED_CAST")
private fun WebView.evaluateJavascript(script: String, callback: WebResultCallback) =
    evaluateJavascript(script, callback as ValueCallback<String>)

/** WebViewCallback is a raw Function1; the checker takes it as an UpdateDecision callback. */
@Suppress("UNCHECKED_CAST")
private fun app.update.UpdateChecker.checkForUpdate(task: WebViewCallback) =
    checkForUpdate(task as (UpdateDecision) -> Unit)
