/*
 * Exposes a JavaScript interface to the WebView. Each entry point checks the current page against
 * the origin policy before doing anything. The call() method takes a JSON payload {module, method,
 * params} through a fixed sequence of gates. It parses the payload, requires that both the live
 * page and the last reported URL are app routes, and decides by route, module and method whether
 * the call is allowed. It then applies a global rate limit and a tighter per-method limit before
 * dispatching to the module's handler. JavaScript interface methods run off the main thread, so
 * the WebView is read through the main-thread handler, and each set of rate-limit timestamps is
 * guarded by its own lock.
 */
package app.bridge;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solmerel.isle.MainActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.CallUtils;
import app.util.HashUtil;
import app.crash3.CrashUtils;
import app.integrity.BridgeEvents;
import kotlin.collections.CollectionsKt;
import app.realtime.RealtimeEngine;
import sse.SseMethodHandler;
import kotlin.text.StringsKt;
import app.update.UpdateChecker;
import app.webview.UrlPolicy;

public final class NativeBridge {
    public final WebView webView;
    public final BridgeServices modules;
    public final UrlPolicy originPolicy;
    public final UpdateChecker updater;
    /**
     * Holds the method allowlists that the capability checks in call() consult.
     */
    public final BridgeMethodSets capabilities;
    public final Handler mainHandler;
    public final Object rateLock;
    /**
     * Times of accepted calls across all modules. Entries are appended only after a call passes
     * every policy check and the global limit, and they are guarded by rateLock.
     */
    public final ArrayList<Long> callTimestamps;
    public final Object scopedLock;
    /**
     * Keyed per module and method for the rate-limited sensitive calls and guarded by scopedLock.
     * The shown code prunes the timestamp lists but never removes keys.
     */
    public final LinkedHashMap<String, ArrayList<Long>> scopedCalls;

    public NativeBridge(WebView webView, BridgeServices modules, UrlPolicy originPolicy, UpdateChecker updater) {
        BridgeMethodSets capabilities = new BridgeMethodSets();
        this.webView = webView;
        this.modules = modules;
        this.originPolicy = originPolicy;
        this.updater = updater;
        this.capabilities = capabilities;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.rateLock = new Object();
        this.callTimestamps = new ArrayList();
        this.scopedLock = new Object();
        this.scopedCalls = new LinkedHashMap<>();
    }

    // Reads the WebView URL on the main thread, waiting at most 500 ms when called from another thread.
    public final String currentUrl() {
        // On the main thread the URL is read directly. Posting and then waiting here would block
        // the only thread that could run the posted task.
        if (CrashUtils.equalsNullSafe(Looper.myLooper(), Looper.getMainLooper())) {
            return this.webView.getUrl();
        }
        AtomicReference result = new AtomicReference((String) null);
        CountDownLatch latch = new CountDownLatch(1);
        // The posted task fills the reference and releases the latch. If it has not run within 500
        // ms, the reference is still null.
        this.mainHandler.post(() -> {
            result.set(this.webView.getUrl());
            latch.countDown();
        });
        try {
            // A timeout does not throw. await just returns, so the null in the reference is
            // returned. The catch handles interruption.
            latch.await(500, TimeUnit.MILLISECONDS);
            return (String) result.get();
        } catch (Exception e) {
            Log.w("NativeBridge", "getUrlSafe() timeout or interrupted", e);
            return null;
        }
    }

    @JavascriptInterface
    public final boolean available() {
        return this.originPolicy.isAllowedPage(currentUrl());
    }

    public final boolean isAppRoute(String url) {
        if (!this.originPolicy.isAllowedPage(url) || url == null || url.isEmpty() || CrashUtils.equalsNullSafe(url, "about:blank")) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        // A URL without a path is treated as "/", which is not an app route, so the result is
        // false.
        if (path == null) {
            path = "/";
        }
        if (CrashUtils.equalsNullSafe(path, "/start") || CrashUtils.equalsNullSafe(path, "/app-login")) {
            return true;
        }
        return StringsKt.startsWith(path, "/app/", false);
    }

    @JavascriptInterface
    public final String call(String payload) throws URISyntaxException, JSONException {
        BridgeCallRequest request;
        CrashUtils.checkParameterNotNull(payload, "payload");
        String page = currentUrl();
        boolean isResumed = MainActivity.isActivityForeground;
        // The URL last stored by reportUrl takes priority. The live page is used only when none
        // has been stored yet.
        String webOrigin = MainActivity.currentUrl;
        if (webOrigin == null) {
            webOrigin = page;
        }
        try {
            JSONObject json = new JSONObject(payload);
            String module = json.optString("module", "");
            String method = json.optString("method", "");
            CrashUtils.checkNotNull(module);
            CrashUtils.checkNotNull(method);
            request = new BridgeCallRequest(module, method, json.optJSONObject("params"));
        } catch (JSONException e) {
            // A malformed payload becomes empty module and method names, which the policy below
            // denies as missing_module_or_method.
            request = new BridgeCallRequest("", "", null);
        }
        String module2 = request.module;
        String method2 = request.method;
        // Both URLs must be app routes. A page that navigated away, or a stale reported URL,
        // blocks every call.
        if (!isAppRoute(page) || !isAppRoute(webOrigin)) {
            Log.w("NativeBridge", "call() DENIED: origin not allowlisted");
            BridgeEvents.reportDenied(webOrigin, module2, method2, "origin_not_allowlisted");
            return CrashUtils.buildErrorResponse(ErrorCode.PERMISSION_DENIED, "Origin is not allowlisted", null);
        }
        BridgeMethodSets capabilities = this.capabilities;
        JSONObject params = request.params;
        capabilities.getClass();
        CrashUtils.checkParameterNotNull(module2, "module");
        CrashUtils.checkParameterNotNull(method2, "method");
        // The policy works on trimmed names. Logging, rate-limit keys and dispatch use the names
        // as sent.
        String moduleName = StringsKt.trim(module2).toString();
        String methodName = StringsKt.trim(method2).toString();
        BridgePolicyDecision decision;
        if (moduleName.isEmpty() || methodName.isEmpty()) {
            decision = new BridgePolicyDecision(false, "missing_module_or_method");
        } else if (!BridgeMethodSets.SUPPORTED_MODULES.contains(moduleName)) {
            decision = new BridgePolicyDecision(false, "unsupported_module");
        } else {
            // The route path comes from the reported URL, parsed with java.net.URI. An empty path
            // becomes "/", and a parse failure leaves it null.
            String route = webOrigin != null ? StringsKt.trim(webOrigin).toString() : null;
            String path;
            if (route != null && !route.isEmpty()) {
                try {
                    path = new URI(route).getPath();
                    if (path == null || path.isEmpty()) {
                        path = "/";
                    }
                } catch (IllegalArgumentException | URISyntaxException e) {
                    path = null;
                }
            } else {
                path = null;
            }
            if (path == null) {
                decision = new BridgePolicyDecision(false, "invalid_route");
            } else if (CrashUtils.equalsNullSafe(path, "/start") && CrashUtils.equalsNullSafe(moduleName, "payment")
                    && CrashUtils.equalsNullSafe(methodName, "wechat")) {
                decision = new BridgePolicyDecision(true, "allowed");
            } else if (CrashUtils.equalsNullSafe(moduleName, "privacy") && BridgeMethodSets.PRIVACY_METHODS.contains(methodName)
                    && (CrashUtils.equalsNullSafe(path, "/app-login") || StringsKt.startsWith(path, "/app-login/", false)
                    || CrashUtils.equalsNullSafe(path, "/app") || StringsKt.startsWith(path, "/app/", false))) {
                decision = new BridgePolicyDecision(true, "allowed");
            } else if (CrashUtils.equalsNullSafe(path, "/app-login") || StringsKt.startsWith(path, "/app-login/", false)) {
                if (CrashUtils.equalsNullSafe(moduleName, "auth") && BridgeMethodSets.LOGIN_AUTH_METHODS.contains(methodName)) {
                    decision = new BridgePolicyDecision(true, "allowed");
                } else {
                    decision = new BridgePolicyDecision(false, "login_route_capability_denied");
                }
            } else if (!CrashUtils.equalsNullSafe(path, "/app") && !StringsKt.startsWith(path, "/app/", false)) {
                decision = new BridgePolicyDecision(false, "route_not_allowed");
            } else if (CrashUtils.equalsNullSafe(moduleName, "auth") && BridgeMethodSets.APP_AUTH_METHODS.contains(methodName)) {
                decision = new BridgePolicyDecision(true, "allowed");
            } else if (CrashUtils.equalsNullSafe(moduleName, "integrity") && CrashUtils.equalsNullSafe(methodName, "signedGet")) {
                decision = new BridgePolicyDecision(true, "allowed");
            } else {
                // Capabilities allowed on every /app route
                boolean allowedOnApp;
                // Some modules are allowed on any /app page, but only with specific params. Sound
                // playOnce needs id "message", and stopLoop needs an id from the stoppable set.
                // SSE needs channel "notifications": "available" always passes, while "bind"
                // passes only when sessionId is absent or empty. For example, bind with sessionId
                // "abc" falls through to the page-specific checks.
                switch (moduleName) {
                    case "notifications":
                        allowedOnApp = BridgeMethodSets.NOTIFICATION_METHODS.contains(methodName);
                        break;
                    case "sound":
                        if (CrashUtils.equalsNullSafe(methodName, "playOnce")) {
                            // A missing "id" gives an empty string from optString, and null params
                            // give null. Neither equals "message".
                            allowedOnApp = CrashUtils.equalsNullSafe(params != null ? params.optString("id") : null, "message");
                        } else if (CrashUtils.equalsNullSafe(methodName, "stopLoop") && params != null) {
                            String soundId = params.optString("id");
                            allowedOnApp = soundId != null && BridgeMethodSets.STOPPABLE_SOUND_IDS.contains(soundId);
                        } else {
                            allowedOnApp = false;
                        }
                        break;
                    case "sse":
                        if (!CrashUtils.equalsNullSafe(params != null ? params.optString("channel") : null, "notifications")) {
                            allowedOnApp = false;
                        } else if (CrashUtils.equalsNullSafe(methodName, "available")) {
                            allowedOnApp = true;
                        } else if (CrashUtils.equalsNullSafe(methodName, "bind")) {
                            String sessionId = params != null ? params.optString("sessionId") : null;
                            allowedOnApp = (sessionId == null ? "" : sessionId).isEmpty();
                        } else {
                            allowedOnApp = false;
                        }
                        break;
                    default:
                        allowedOnApp = false;
                        break;
                }
                if (allowedOnApp) {
                    decision = new BridgePolicyDecision(true, "allowed");
                } else if (CrashUtils.equalsNullSafe(moduleName, "payment") && BridgeMethodSets.PAYMENT_METHODS.contains(methodName)) {
                    decision = new BridgePolicyDecision(true, "allowed");
                } else {
                    // Capabilities that depend on the page under /app
                    boolean allowedOnRoute = false;
                    // The settings checks only grant sound and chatInputPrefs methods. A miss here
                    // still lets the /app/me checks below run, because /app/me/settings is also
                    // under /app/me.
                    if (CrashUtils.equalsNullSafe(path, "/app/me/settings") || StringsKt.startsWith(path, "/app/me/settings/", false)) {
                        if (CrashUtils.equalsNullSafe(moduleName, "sound")) {
                            allowedOnRoute = BridgeMethodSets.SETTINGS_SOUND_METHODS.contains(methodName);
                        } else if (CrashUtils.equalsNullSafe(moduleName, "chatInputPrefs")) {
                            allowedOnRoute = BridgeMethodSets.CHAT_INPUT_PREFS_METHODS.contains(methodName);
                        }
                    }
                    // Chat pages allow the chat-specific sets for each module. Notifications and
                    // chatInputPrefs reuse the same sets as on the other pages.
                    if (!allowedOnRoute && (CrashUtils.equalsNullSafe(path, "/app/chats") || StringsKt.startsWith(path, "/app/chats/", false))) {
                        switch (moduleName) {
                            case "sse":
                                allowedOnRoute = BridgeMethodSets.CHAT_SSE_METHODS.contains(methodName);
                                break;
                            case "call":
                                allowedOnRoute = BridgeMethodSets.CHAT_CALL_METHODS.contains(methodName);
                                break;
                            case "media":
                                allowedOnRoute = BridgeMethodSets.CHAT_MEDIA_METHODS.contains(methodName);
                                break;
                            case "sound":
                                allowedOnRoute = BridgeMethodSets.CHAT_SOUND_METHODS.contains(methodName);
                                break;
                            case "voice":
                                allowedOnRoute = BridgeMethodSets.CHAT_VOICE_METHODS.contains(methodName);
                                break;
                            case "notifications":
                                allowedOnRoute = BridgeMethodSets.NOTIFICATION_METHODS.contains(methodName);
                                break;
                            case "chatInputPrefs":
                                allowedOnRoute = BridgeMethodSets.CHAT_INPUT_PREFS_METHODS.contains(methodName);
                                break;
                            default:
                                break;
                        }
                    }
                    // This block also covers /app/me/settings. For example, a media call there
                    // fails the settings check but passes if the method is in ME_MEDIA_METHODS.
                    if (!allowedOnRoute && (CrashUtils.equalsNullSafe(path, "/app/me") || StringsKt.startsWith(path, "/app/me/", false)
                            || CrashUtils.equalsNullSafe(path, "/app/ai-settings")
                            || StringsKt.startsWith(path, "/app/ai-settings/", false))) {
                        switch (moduleName) {
                            case "media":
                                allowedOnRoute = BridgeMethodSets.ME_MEDIA_METHODS.contains(methodName);
                                break;
                            case "appIcon":
                                allowedOnRoute = BridgeMethodSets.APP_ICON_METHODS.contains(methodName);
                                break;
                            case "storage":
                                allowedOnRoute = BridgeMethodSets.ME_STORAGE_METHODS.contains(methodName);
                                break;
                            default:
                                break;
                        }
                    }
                    if (allowedOnRoute) {
                        decision = new BridgePolicyDecision(true, "allowed");
                    } else {
                        decision = new BridgePolicyDecision(false, "app_route_capability_denied");
                    }
                }
            }
        }
        // A denied call is logged and reported with the raw module and method names. The page only
        // sees a generic PERMISSION_DENIED, not the reason.
        if (!decision.allowed) {
            String str = decision.reason;
            Log.w("NativeBridge", "call() DENIED: module=" + module2 + ", method=" + method2 + ", reason=" + str);
            BridgeEvents.reportDenied(webOrigin, module2, method2, decision.reason);
            return CrashUtils.buildErrorResponse(ErrorCode.PERMISSION_DENIED, "Bridge capability denied", null);
        }
        // At most 120 bridge calls in any 10 second window
        long now = System.currentTimeMillis();
        long windowStart = now - 10000;
        // The timestamps are pruned against windowStart before counting. A call rejected here is
        // not recorded, so the 121st call inside 10 seconds fails and does not add to the count.
        synchronized (this.rateLock) {
            CollectionsKt.removeAll((java.util.List) this.callTimestamps, new ThresholdPredicate(windowStart, 0));
            if (this.callTimestamps.size() >= 120) {
                Log.w("NativeBridge", "call() RATE_LIMITED: module=" + module2 + ", method=" + method2);
                JSONObject error = new JSONObject();
                error.put("code", "RATE_LIMITED");
                error.put("message", "Too many bridge requests");
                JSONObject result = new JSONObject();
                result.put("ok", false);
                result.put("error", error);
                String jSONObject = result.toString();
                CrashUtils.checkExpressionValueIsNotNull(jSONObject, "toString(...)");
                return jSONObject;
            }
            // The global slot is taken before the scoped check. A call that the scoped limit
            // rejects still counts toward the 120.
            this.callTimestamps.add(Long.valueOf(now));
        }
        // Tighter per-method limits for sensitive calls
        long scopedNow = System.currentTimeMillis();
        Integer scopedLimit = null;
        // These limits are per key within 10 seconds: getAccessToken allows 80, uploadToPresign
        // 20, and startNativeRtcCall 20. Every payment method gets its own 20, because the key
        // includes the method name.
        if (CrashUtils.equalsNullSafe(module2, "auth") && CrashUtils.equalsNullSafe(method2, "getAccessToken")) {
            scopedLimit = 80;
        } else if (CrashUtils.equalsNullSafe(module2, "media") && CrashUtils.equalsNullSafe(method2, "uploadToPresign")) {
            scopedLimit = 20;
        } else if (CrashUtils.equalsNullSafe(module2, "payment")) {
            scopedLimit = 20;
        } else {
            if (CrashUtils.equalsNullSafe(module2, "call") && CrashUtils.equalsNullSafe(method2, "startNativeRtcCall")) {
                scopedLimit = 20;
            }
        }
        if (scopedLimit != null) {
            Integer limit = scopedLimit;
            int intValue = limit.intValue();
            // The key combines module and method, so each method has its own timestamp list.
            String key = HashUtil.joinKey(module2, ".", method2);
            long scopedWindowStart = scopedNow - 10000;
            synchronized (this.scopedLock) {
                ArrayList timestamps = this.scopedCalls.get(key);
                if (timestamps == null) {
                    timestamps = new ArrayList();
                    this.scopedCalls.put(key, timestamps);
                }
                ArrayList scopedTimestamps = timestamps;
                CollectionsKt.removeAll((java.util.List) scopedTimestamps, new ThresholdPredicate(scopedWindowStart, 1));
                if (scopedTimestamps.size() >= intValue) {
                    Log.w("NativeBridge", "call() SCOPED_RATE_LIMITED: module=" + module2 + ", method=" + method2);
                    JSONObject error2 = new JSONObject();
                    error2.put("code", "RATE_LIMITED");
                    error2.put("message", "Too many bridge requests");
                    JSONObject result2 = new JSONObject();
                    result2.put("ok", false);
                    result2.put("error", error2);
                    String jSONObject2 = result2.toString();
                    CrashUtils.checkExpressionValueIsNotNull(jSONObject2, "toString(...)");
                    return jSONObject2;
                }
                // As with the global limit, only accepted calls add a timestamp.
                scopedTimestamps.add(Long.valueOf(scopedNow));
            }
        }
        BridgeServices bridgeServices = this.modules;
        bridgeServices.getClass();
        if (payload.isEmpty()) {
            return CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Empty bridge payload", null);
        }
        try {
            // The payload is parsed again for dispatch. Missing params become an empty object, so
            // handlers never receive null params.
            JSONObject json2 = new JSONObject(payload);
            String module3 = json2.optString("module");
            String method3 = json2.optString("method");
            JSONObject params2 = json2.optJSONObject("params");
            if (params2 == null) {
                params2 = new JSONObject();
            }
            JSONObject jSONObject3 = params2;
            if (module3 != null) {
                // Each case picks the handler by its type. The BridgeServices field names do not
                // match the module they serve.
                switch (module3) {
                    case "appIcon":
                        LauncherIconManager launcherIconManager = bridgeServices.payments;
                        CrashUtils.checkNotNull(method3);
                        return launcherIconManager.handleLauncherCall(method3, jSONObject3);
                    case "auth":
                        NativeAuthBridge nativeAuthBridge = bridgeServices.audio;
                        CrashUtils.checkNotNull(method3);
                        return nativeAuthBridge.handleMethod(method3, jSONObject3);
                    case "call":
                        NativeCallBridge nativeCallBridge = bridgeServices.sounds;
                        CrashUtils.checkNotNull(method3);
                        return nativeCallBridge.handleBridgeMethod(method3, jSONObject3);
                    case "chatInputPrefs":
                        ChatInputPrefsBridge chatInputPrefsBridge = bridgeServices.prefs;
                        CrashUtils.checkNotNull(method3);
                        return chatInputPrefsBridge.handleRequest(method3, jSONObject3);
                    case "integrity":
                        IntegrityModule integrityModule = bridgeServices.network;
                        CrashUtils.checkNotNull(method3);
                        return integrityModule.handle(method3, jSONObject3);
                    case "media":
                        MediaBridge mediaBridge = bridgeServices.permissions;
                        CrashUtils.checkNotNull(method3);
                        return mediaBridge.dispatchCall(method3, jSONObject3);
                    case "notifications":
                        LocalNotificationBridge localNotificationBridge = bridgeServices.notifications;
                        CrashUtils.checkNotNull(method3);
                        return localNotificationBridge.handleNotificationCall(method3, jSONObject3);
                    case "payment":
                        PaymentBridge paymentBridge = bridgeServices.voice;
                        CrashUtils.checkNotNull(method3);
                        return paymentBridge.startPayment(method3, jSONObject3);
                    case "privacy":
                        ConsentHost consentHost = bridgeServices.telemetry;
                        CrashUtils.checkNotNull(method3);
                        return consentHost.handlePrivacyMethod(method3, jSONObject3);
                    case "sound":
                        SoundPlayer soundPlayer = bridgeServices.rtc;
                        CrashUtils.checkNotNull(method3);
                        return soundPlayer.handleCommand(method3, jSONObject3);
                    case "sse":
                        SseMethodHandler sseBridge = bridgeServices.imagePicker;
                        CrashUtils.checkNotNull(method3);
                        return sseBridge.handleMethod(method3, jSONObject3);
                    case "storage":
                        app.nativebridge.NativeBridge storageBridge = bridgeServices.media;
                        CrashUtils.checkNotNull(method3);
                        return storageBridge.handleStorageMethod(method3, jSONObject3);
                    case "voice":
                        VoiceBridge voiceBridge = bridgeServices.storage;
                        CrashUtils.checkNotNull(method3);
                        return voiceBridge.handleMethod(method3, jSONObject3);
                }
            }
            // A module that passed the policy but has no case here gets UNSUPPORTED.
            return CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unsupported module: " + module3, null);
        } catch (JSONException e2) {
            return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Invalid JSON payload", null);
        } catch (Exception e3) {
            return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Bridge failure", null);
        }
    }

    @JavascriptInterface
    public final boolean checkUpdate() {
        String originUrl = currentUrl();
        if (!this.originPolicy.isAllowedPage(originUrl)) {
            return false;
        }
        // The callback in mode 0 is bound to this bridge and receives the result of the update
        // check.
        MultiLambda callback = new MultiLambda(0, this);
        // The return value tells the page whether a check started. When none starts, the callback
        // has already posted the failure message.
        boolean started = this.updater.startCheck(callback, true);
        if (started) {
            // Once a check has started, a status message is posted on the main thread.
            this.mainHandler.post(new androidx.activity.p_2(this, 11, "正在检查更新..."));
        }
        return started;
    }

    @JavascriptInterface
    public final String platform() {
        // Pages outside the origin policy get an empty string instead of a platform name.
        return this.originPolicy.isAllowedPage(currentUrl()) ? "android" : "";
    }

    @JavascriptInterface
    public final void reportUrl(String url) {
        // Only a page already on an app route may report. The new URL only has to be an allowed
        // page, but call() later accepts it only if it is an app route.
        if (!isAppRoute(currentUrl()) || url == null || url.isEmpty() || !this.originPolicy.isAllowedPage(url)) {
            return;
        }
        try {
            boolean isResumed = MainActivity.isActivityForeground;
            // This stored URL becomes the origin that call() checks for routes.
            MainActivity.currentUrl = url;
            System.currentTimeMillis();
            CallUtils callUtils = RealtimeEngine.CALL_UTILS;
            Context applicationContext = this.webView.getContext().getApplicationContext();
            CrashUtils.checkExpressionValueIsNotNull(applicationContext, "getApplicationContext(...)");
            // The call manager is obtained with the application context. Any failure here is
            // swallowed, and the URL stays stored.
            callUtils.getCallManager(applicationContext);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public final void reportSystemBarsChanged() {
        if (!isAppRoute(currentUrl())) {
            return;
        }
        // The WebView's context is cast to MainActivity, so this requires the WebView to have been
        // created with that activity. The action then runs on the main thread.
        this.mainHandler.post(new app.webview2.MainActivityAction((MainActivity) this.webView.getContext(), 1));
    }

    @JavascriptInterface
    public final String version() {
        if (!this.originPolicy.isAllowedPage(currentUrl())) {
            return "";
        }
        // The part before any "-" is kept. "0.6.1" has no dash, so the fallback argument returns
        // it unchanged, and an empty result would also fall back to the full string.
        String sanitized = StringsKt.substringBefore("0.6.1", "-", "0.6.1");
        return sanitized.isEmpty() ? "0.6.1" : sanitized;
    }
}
