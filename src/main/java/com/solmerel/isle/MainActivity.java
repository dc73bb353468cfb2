/*
 * Runs the app's WebView shell. onCreate first checks the app signature and stops if it is
 * invalid. Otherwise it sets up the WebView with a URL policy, responsiveness watchdogs and one
 * JavaScript bridge object, then loads either a validated recovery URL or the default login entry.
 * The lifecycle callbacks keep the static flags isActivityForeground and keepWebViewRunning
 * current; syncMonitorState copies them, with suspendDepth, into the WebView watchdog. onStart and
 * onStop bind the realtime foreground service or fall back to the in-process engine. Back presses
 * map the current route to a parent route, intents carrying a session id navigate the page by
 * script, and payment SDK results arriving through onNewIntent are matched to the pending request
 * and returned as JSON.
 */
package com.solmerel.isle;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.LoginSuccessCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.BackPressCallback;

import app.auth.AuthSessionCoordinator;
import app.auth.SessionRefresher;
import app.auth.TokenStore;

import app.bridge.BridgeServices;
import app.bridge.ChatInputPrefsBridge;
import app.bridge.ErrorCode;
import app.bridge.EventTracker;
import app.bridge.IntegrityModule;
import app.bridge.LauncherIconManager;
import app.bridge.LocalNotificationBridge;
import app.bridge.MediaBridge;
import app.bridge.NativeAuthBridge;
import app.bridge.NativeBridge;
import app.bridge.NativeCallBridge;
import app.bridge.PaymentBridge;
import app.bridge.PendingWechatRequest;
import app.bridge.SoundPlayer;
import app.bridge.VoiceBridge;

import app.consent.PrivacyConsentStore;

import app.contract.IntentInputContract;
import app.contract.ResultContract;

import app.crash3.CrashUtils;
import app.crash3.PushTokenSync;
import app.crash.Stability;
import app.crash.TelemetryClient;

import app.consent.ConsentHost;

import app.integrity.ClientIntegritySnapshot;
import app.integrity.BridgeEvents;
import app.integrity.SignedRequestClient;

import app.launch.StartCheck;

import app.media.MediaPicker;

import app.realtime.RealtimeEngine;
import app.realtime.RealtimeNotifier2;
import app.realtime.DefaultDeniedAction;
import app.realtime.DeniedAction;

import actions.ActionRef;

import app.webview2.ActivityAction;
import app.webview2.ActivityFunction;
import app.webview2.ActivityTask;
import app.webview2.CallbackAction;
import app.webview2.DispatchTask;
import app.webview2.MainActivityAction;
import app.webview2.MainActivityCallback;
import app.webview2.MainWebChromeClient;
import app.webview2.NamedThreadFactory;
import app.webview2.ReloadFunction;
import app.webview2.RtcCallbackTask;
import app.webview2.PreferenceStore;
import app.webview2.RealtimeServiceConnection;
import app.webview2.RecoveryInfo;
import app.webview2.ShellUtilsKt;
import app.webview2.SystemBarAppearance;
import app.webview2.SystemBarLayoutState;
import app.webview2.ThemeMode;
import app.webview2.WebSystemBarPayload;
import app.webview2.UiThreadRunner;
import app.webview2.WebViewCallback;

import app.splash.RequestCode;
import app.splash.SplashScreenBase;
import app.splash.SplashScreenHandler;

import app.update.Analytics;
import app.update.StringSets;
import app.update.UpdateChecker;
import app.update.UpdateInstaller;

import app.voice.RecordingSession;
import app.voice.VoicePlayer;
import app.voice.AudioRecorder;

import app.webview.NavigationWebViewClient;
import app.webview.ScheduledTask;
import app.webview.TimeoutTask;
import app.webview.UrlPolicy;
import app.webview.WatchdogTimer;
import app.webview.WebViewResponsivenessEvent;
import app.webview.WebViewWatchdog;

import com.ralnevan.lite.AppSupport;

import app.rtc.ImageUploader;
import app.rtc.MediaMode;
import app.rtc.TextureViewTask;
import app.rtc.VideoOverlayController;
import sse.SseMethodHandler;
import com.solmerel.isle.realtime.RealtimeForegroundService;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are shared across activity instances and threads. instanceRef is set at the
 * start of onCreate and cleared in onDestroy, so code holding only the class can reach the live
 * activity without keeping it alive.
 */
public final class MainActivity extends AppCompatActivity {
    /**
     * Set to true in onResume and false in onPause. syncMonitorState passes it to the watchdog as
     * pageActive.
     */
    public static volatile boolean isActivityForeground;
    /**
     * Read but not written here. When true, onPause and onResume leave the WebView running and
     * skip the foreground scripts. onStop then returns before clearing the session marker and the
     * service binding. syncMonitorState passes it to the watchdog as suspended.
     */
    public static volatile boolean keepWebViewRunning;
    public static WeakReference<MainActivity> instanceRef;
    /**
     * onResume refreshes this from webView.getUrl(). handleBackNavigation and recreateWithRecovery
     * prefer it and only ask the WebView when it is null.
     */
    public static volatile String currentUrl;

    public WebView webView;
    /**
     * handleSessionIntent returns at once while this is false. The session_id extra therefore
     * stays on the intent and is handled on a later call.
     */
    public boolean webViewReady;
    public View launchSplash;

    // ---- Voice Recording ----
    public AudioRecorder voiceRecorder;
    public VoicePlayer voicePlayer;

    // ---- Media / Image ----
    public MediaPicker mediaPicker;
    public ImageUploader imageCompressor;
    /**
     * A second ImageUploader, separate from imageCompressor. Both are handed to MediaBridge.
     */
    public ImageUploader presignUploader;

    // ---- App Update ----
    public UpdateChecker updateChecker;

    // ---- Native RTC Call ----
    public NativeCallBridge bridgeCall;
    public PaymentBridge bridgePayment;

    /**
     * Built in onCreate from the host and path lists. It also decides whether a recovery URL may
     * be reloaded, both in recreateWithRecovery and in onCreate.
     */
    public UrlPolicy webViewSecurityPolicy;
    public WebViewWatchdog webViewRecoveryMonitor;
    /**
     * Armed in onResume and disarmed in onPause and onDestroy, so it only measures while the
     * activity is in the foreground.
     */
    public WatchdogTimer mainThreadStallMonitor;

    // ---- System Bars (edge-to-edge insets) ----
    public boolean isFullscreen;
    /**
     * These three values are only read by applySystemBars. The top inset becomes a CSS safe-area
     * variable in dp, and the bottom inset becomes both the container's bottom padding in px and
     * the bottom CSS variable.
     */
    public int topInsetPx;
    public int bottomInsetPx;
    public float bottomInsetDp;
    public VideoOverlayController nativeRtcVideoOverlayController;

    // ---- File Chooser ----
    public ValueCallback fileChooserCallback;

    // ---- Realtime Foreground Service ----
    public RealtimeForegroundService realtimeService;
    /**
     * isBindingService is set before bindService is called and reset if the call fails.
     * unbindRealtimeService clears both flags. startRealtimeServiceIfAllowed does nothing while
     * either flag is true, which stops a second bind.
     */
    public boolean isServiceBound;
    public boolean isBindingService;

    // ---- Lifecycle ----
    public boolean isStarted;

    // ---- Back navigation dedup ----
    public boolean isNavigating;

    // ---- Double-back exit ----
    public long lastBackPressMs;

    /** 单调递增的导航序号，防止快速连续返回时旧任务覆盖新结果。 */
    public long navigationSeq;

    /**
     * Set once and never reset in this class, so only the first scheduleInitialLoad call posts the
     * load. The calls from each later onResume do nothing.
     */
    public boolean isDeferredLoadScheduled;

    // ---- Camera / Permission ----
    public PermissionRequest pendingPermissionRequest;
    /**
     * Cleared together with pendingPermissionRequest when the activity is destroyed.
     */
    public String[] pendingPermissions;
    public Dialog permissionDialog;
    public MediaMode pendingRtcRequest;
    /**
     * onDestroy invokes each of these three callbacks once with a cancellation value, so callers
     * waiting on a permission result are released.
     */
    public Function1 rtcPermissionCallback;
    public Function1 micPermissionCallback;
    public Function1 pendingPermissionCallback;

    /**
     * Nesting counter kept by beginSuspend and endSuspend. Any value above zero reports the
     * watchdog as blocked.
     */
    public int suspendDepth;

    /**
     * Set in onCreate only when all three recovery extras pass validation. Otherwise it stays
     * null.
     */
    public RecoveryInfo recoveryInfo;
    /**
     * Back navigation from any /app/ai-settings path goes here, or to /app/chats when this is
     * null.
     */
    public String aiSettingsReturnPath;

    /**
     * Allows only letters, digits, underscore and hyphen. For example "s-12_a" passes and "a/b" or
     * "a'b" fail. The id is later placed inside a single-quoted JavaScript string.
     */
    public final Pattern sessionIdPattern = Pattern.compile("^[\\w-]+$");
    /**
     * The 8-4-4-4-12 hex group form of a UUID, in either letter case.
     */
    public final Pattern inviteIdPattern = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * Back presses on these paths, with an empty query, lead to the double-back exit. They are
     * compared with paths from extractUrlPath, which has already removed any trailing slash.
     */
    public final Set<String> appRootPaths = new LinkedHashSet<>(Arrays.asList("/app", "/app/chats", "/app/memory", "/app/devices", "/app/me"));
    public final int backgroundColor = Color.parseColor("#f8f8f8");
    /**
     * The initial payload passes backgroundColor twice. It is replaced only through
     * updateSystemBarPayload, and only when the resolved payload differs.
     */
    public WebSystemBarPayload systemBarPayload = new WebSystemBarPayload(backgroundColor, backgroundColor, false, null, true);
    /**
     * Null until the first applySystemBars call, which therefore treats padding, insets and
     * appearance all as changed.
     */
    public SystemBarLayoutState systemBarCache;
    /**
     * Window for the second back press: a press less than 2000 ms after the recorded one finishes
     * the activity.
     */
    public final long backPressIntervalMs = 2000L;
    public final ConsentHost permissionDialogHost = new ConsentHost(this, new WebViewCallback(this, 5));
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread. onDestroy stops it with shutdownNow, which also drops queued tasks.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(0));
    /**
     * Given to WebViewWatchdog as its scheduler. syncMonitorState casts the watchdog's scheduler
     * back to MainActivityCallback to schedule its timeout.
     */
    public final MainActivityCallback watchdogScheduler = new MainActivityCallback(this, 0);
    /**
     * Scheduler for mainThreadStallMonitor.
     */
    public final MainActivityCallback stallScheduler = new MainActivityCallback(this, 1);

    // ---- RealtimeService Connection ----
    public final RealtimeServiceConnection realtimeServiceConnection = new RealtimeServiceConnection(this);

    // ---- Activity Result Launchers ----
    public final ActivityResultLauncher fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new MainActivityCallback(this, 2));
    public final ActivityResultLauncher cameraLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new MainActivityCallback(this, 3));
    public final ActivityResultLauncher permissionsLauncher = registerForActivityResult(new ResultContract(1), new MainActivityCallback(this, 4));
    public final ActivityResultLauncher documentPickerLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new MainActivityCallback(this, 5));
    public final ActivityResultLauncher videoPickerLauncher = registerForActivityResult(new IntentInputContract(), new MainActivityCallback(this, 6));
    public final ActivityResultLauncher contactPickerLauncher = registerForActivityResult(new IntentInputContract(), new MainActivityCallback(this, 7));

    /**
     * Expects activity.webView to be non-null. It loads about:blank, then disables the WebView and
     * hides it while keeping its layout space.
     */
    public static final void blankOutWebView(MainActivity activity) {
        activity.webView.loadUrl("about:blank");
        activity.webView.setEnabled(false);
        activity.webView.setVisibility(View.INVISIBLE);
    }

    /**
     * 构建文件选择器 Intent，包含 MIME 类型过滤。
     */
    public static final Intent createFileChooserIntent(MainActivity activity, WebChromeClient.FileChooserParams fileChooserParams) {
        String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
        if (acceptTypes == null) {
            acceptTypes = new String[0];
        }
        LinkedHashSet<String> acceptedMimeTypes = new LinkedHashSet<>();
        for (String acceptType : acceptTypes) {
            String value = acceptType != null ? acceptType : "";
            ArrayList<String> normalized = new ArrayList<>();
            // The split keeps trailing empty parts, which the blank filter then drops. For example
            // "image/png, .MP3," becomes "image/png" and ".mp3".
            for (String part : value.split(",", -1)) {
                normalized.add(trimText(part).toLowerCase(Locale.ROOT));
            }
            ArrayList<String> nonBlank = new ArrayList<>();
            for (String part : normalized) {
                if (!isBlank(part)) {
                    nonBlank.add(part);
                }
            }
            for (String part : nonBlank) {
                // Only .m4a, .mp3 and .wav are translated, each into two MIME types. Any other
                // extension is dropped.
                if (part.startsWith(".")) {
                    List<String> mapped;
                    switch (part) {
                        case ".m4a":
                            mapped = Arrays.asList("audio/mp4", "audio/x-m4a");
                            break;
                        case ".mp3":
                            mapped = Arrays.asList("audio/mpeg", "audio/mp3");
                            break;
                        case ".wav":
                            mapped = Arrays.asList("audio/wav", "audio/x-wav");
                            break;
                        default:
                            mapped = Collections.emptyList();
                            break;
                    }
                    acceptedMimeTypes.addAll(mapped);
                    continue;
                }
                // An entry with neither a leading dot nor a slash, such as "audio", is ignored.
                if (part.contains("/")) {
                    acceptedMimeTypes.add(part);
                }
            }
        }
        String type = "*/*";
        if (acceptedMimeTypes.isEmpty()) {
            acceptedMimeTypes.add("*/*");
        }
        List<String> mimeTypes = new ArrayList<>(acceptedMimeTypes);
        boolean allowMultiple = fileChooserParams != null
                && fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (!mimeTypes.isEmpty()) {
            // With exactly one entry, that MIME type becomes the intent type, for example ".wav"
            // alone gives "audio/wav".
            if (mimeTypes.size() == 1) {
                type = mimeTypes.get(0);
            } else {
                ArrayList<String> concrete = new ArrayList<>();
                for (String mimeType : mimeTypes) {
                    if (!mimeType.equals("*/*")) {
                        concrete.add(mimeType);
                    }
                }
                // 多个类型共享同一主类型时使用 "主类型/*"
                ArrayList<String> primaryTypes = new ArrayList<>();
                for (String mimeType : concrete) {
                    int slash = mimeType.indexOf("/");
                    String primary = slash >= 0 ? mimeType.substring(0, slash) : "";
                    if (isBlank(primary)) {
                        primary = null;
                    }
                    if (primary != null) {
                        primaryTypes.add(primary);
                    }
                }
                Set<String> commonPrimary = new LinkedHashSet<>(primaryTypes);
                if (commonPrimary.size() == 1) {
                    type = commonPrimary.iterator().next() + "/*";
                }
            }
        }
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The full list is sent only when there are two or more types. A single type is fully
        // expressed by setType.
        if (mimeTypes.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        // Without params the chooser has a null title.
        return Intent.createChooser(intent, fileChooserParams != null ? fileChooserParams.getTitle() : null);
    }

    /**
     * Does nothing unless both the WebView and the policy exist and the URL is an allowed page.
     * The watchdog enters recovering mode first, so its probes are cancelled and epoch-checked
     * callbacks become stale while the activity recreates. onCreate reads the three extras back
     * and honours them only if the cause is a recoverable error.
     */
    public static final void recreateWithRecovery(MainActivity activity, String cause) {
        if (activity.webView != null && activity.webViewSecurityPolicy != null) {
            String url = currentUrl;
            if (url == null) {
                url = activity.webView.getUrl();
            }
            if (activity.webViewSecurityPolicy.isAllowedPage(url)) {
                WebViewWatchdog monitor = activity.webViewRecoveryMonitor;
                if (monitor != null && !monitor.recovering) {
                    monitor.recovering = true;
                    monitor.epoch += 1L;
                    monitor.pendingProbeId = null;
                    monitor.staleTicks = 0;
                    monitor.cancelTasks();
                }
                Intent intent = new Intent(activity.getIntent());
                intent.putExtra("webview_recovery_url", url);
                intent.putExtra("webview_recovery_cause", cause);
                intent.putExtra("webview_recovery_id", UUID.randomUUID().toString());
                activity.setIntent(intent);
                activity.recreate();
            }
        }
    }

    /**
     * A no-op when no TelemetryClient instance exists. Otherwise the event name and properties are
     * sent under the stability category.
     */
    public static final void reportStability(MainActivity activity, WebViewResponsivenessEvent event) {
        TelemetryClient client = TelemetryClient.instance;
        if (client != null) {
            client.sendInBackground(Stability.STABILITY, event.event, event.properties);
        }
    }

    public static String extractUrlPath(String value) {
        String result = null;
        if (value != null && !isBlank(value)) {
            try {
                String path = Uri.parse(value).getPath();
                if (path == null) {
                    return null;
                }
                if (path.length() > 1 && path.endsWith("/")) {
                    int length = path.length() - 1;
                    path = path.substring(0, Math.min(length < 0 ? 0 : length, path.length()));
                }
                result = path;
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    // ---- Edge-to-Edge & System Bars ----

    /**
     * 同步 WebView 容器 padding、CSS 安全区变量和系统栏图标样式，仅在对应状态变化时生效。
     */
    public final void applySystemBars() {
        // Returns before onCreate has assigned the WebView. The insets listener may call this
        // early.
        if (webView == null) {
            return;
        }
        WebSystemBarPayload payload = systemBarPayload;
        int topInset = topInsetPx;
        int bottomInset = bottomInsetPx;
        float bottomDp = bottomInsetDp;
        float density = getResources().getDisplayMetrics().density;
        boolean fullscreen = isFullscreen;
        // The negated form also rejects a NaN density, not only zero or negative values.
        if (!(density > 0.0F)) {
            throw new IllegalArgumentException("Display density must be positive");
        }
        boolean floating = payload.floatingChatEdgeToEdge;
        ThemeMode theme = payload.statusBarIconStyle;
        // A floating payload takes its icon style from statusBarIconStyle, so a null style is
        // rejected rather than silently falling back to luminance.
        if (floating && theme == null) {
            throw new IllegalArgumentException("Floating system-bar payload requires an explicit icon style");
        }
        // Converts px to dp. For example a 96 px inset at density 3.0 gives 32.0.
        float topDp = topInset / density;
        // Fullscreen forces light icons on both bars. Otherwise dark icons are chosen for a
        // background with luminance of 0.5 or more. The default #f8f8f8 has a luminance of about
        // 0.94, so its icons are dark.
        boolean darkStatusIcons = !fullscreen
                && (floating ? theme == ThemeMode.DARK : ColorUtils.calculateLuminance(payload.statusBarColor) >= 0.5);
        SystemBarAppearance appearance = new SystemBarAppearance(darkStatusIcons,
                !fullscreen && ColorUtils.calculateLuminance(payload.navigationBarColor) >= 0.5);
        // The container's top padding is always 0, because the top inset reaches the page only
        // through the CSS variable. The bottom inset is applied as real padding.
        SystemBarLayoutState state = new SystemBarLayoutState(floating, 0, bottomInset, topDp, bottomDp, appearance);
        SystemBarLayoutState previous = systemBarCache;
        systemBarCache = state;
        // With no previous state all three flags are true. Later calls apply only the parts whose
        // values changed.
        boolean paddingChanged = !(previous != null && previous.containerTopPaddingPx == 0 && previous.containerBottomPaddingPx == bottomInset);
        boolean insetsChanged = !(previous != null && previous.safeAreaTopDp == topDp && previous.safeAreaBottomDp == bottomDp);
        boolean appearanceChanged = !Objects.equals(previous != null ? previous.appearance : null, appearance);
        if (paddingChanged) {
            ViewParent parent = webView.getParent();
            View container;
            if (parent instanceof View) {
                container = (View) parent;
            } else {
                container = null;
            }
            if (container != null) {
                // Only the WebView's parent gets padding. A WebView without a View parent skips
                // this step, but the new state is still cached.
                container.setPadding(0, 0, 0, bottomInset);
            }
        }
        if (insetsChanged) {
            // The dp values are written as CSS px lengths, for example "32.0px". Both the page
            // script and the evaluateJavascript call swallow errors.
            String script = "(function(root){try{if(!root)return;root.style.setProperty('--safe-area-inset-top','" + topDp
                    + "px');root.style.setProperty('--safe-area-inset-bottom','" + bottomDp
                    + "px')}catch(e){}})(document.documentElement)";
            try {
                webView.evaluateJavascript(script, null);
            } catch (Exception ignored) {
            }
        }
        if (appearanceChanged) {
            try {
                Window window = getWindow();
                ShellUtilsKt.applySystemBarAppearance(window, appearance);
            } catch (Exception ignored) {
            }
        }
    }

    // ---- URL Loading ----

    public final void scheduleInitialLoad(long delayMs) {
        // One-shot: the flag is never cleared here, so only the first call posts the load, with
        // the given delay.
        if (webView != null && !isDeferredLoadScheduled) {
            isDeferredLoadScheduled = true;
            webView.postDelayed(new MainActivityAction(this, 1), delayMs);
        }
    }

    // ---- Realtime Foreground Service ----

    public final void startRealtimeServiceIfAllowed() {
        // Runs only while started, with a WebView, and with no bind finished or in progress.
        if (isStarted && webView != null && !isServiceBound && !isBindingService) {
            // API 33+ 需要先有通知权限，再启前台服务
            if (Build.VERSION.SDK_INT < 33
                    || EventTracker.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // When there is no valid session, this branch returns without binding or
                // attaching.
                if (Analytics.isSessionValid(new TokenStore(getApplicationContext()).mapRefreshToken(),
                        AuthSessionCoordinator.isBoundSession(null))) {
                    ActionRef result = AppSupport.startRealtimeService(getApplicationContext());
                    // Only this exact result leads to a bind. The binding flag is set before
                    // bindService so the guard above already blocks re-entry.
                    if (Objects.equals(result, DefaultDeniedAction.INSTANCE)) {
                        Intent intent = new Intent(this, RealtimeForegroundService.class);
                        isBindingService = true;
                        if (!bindService(intent, realtimeServiceConnection, Context.BIND_AUTO_CREATE)) {
                            isBindingService = false;
                            handleForegroundServiceFailure("foreground_service_bind_failed");
                        }
                        return;
                    }
                    // Any other DeniedAction falls back to the in-process engine with its action
                    // in the reason, for example action "x" gives "foreground_service_x_denied".
                    // Other results do nothing.
                    if (result instanceof DeniedAction) {
                        handleForegroundServiceFailure("foreground_service_" + ((DeniedAction) result).action + "_denied");
                    }
                    return;
                }
            }
            // Reached only when the notification permission is missing on API 33+. The WebView is
            // attached to the in-process engine, but the engine is not started.
            RealtimeEngine.CALL_UTILS.getCallManager(getApplicationContext()).attachWebView(webView);
        }
    }

    /**
     * Always attaches the WebView and logs the reason. The engine is started only when the
     * refresh-token session is valid, so a signed-out user gets no in-process keep-alive.
     */
    public final void handleForegroundServiceFailure(String reason) {
        RealtimeEngine engine = RealtimeEngine.CALL_UTILS.getCallManager(getApplicationContext());
        engine.attachWebView(webView);
        EventTracker.track("realtime_foreground_service_in_process", Collections.singletonMap("reason", reason));
        // 服务不可用时，通过 CallManager 管理进程内保活
        if (Analytics.isSessionValid(new TokenStore(getApplicationContext()).mapRefreshToken(),
                AuthSessionCoordinator.isBoundSession(null))) {
            engine.start();
        }
    }

    /**
     * Can be called repeatedly. The engine is detached only if the bind had completed, and
     * unbindService is called only while the binding flag is set. All three fields are reset in
     * every case.
     */
    public final void unbindRealtimeService() {
        if (isServiceBound) {
            try {
                RealtimeForegroundService service = realtimeService;
                if (service != null) {
                    ((RealtimeEngine) service.callManager.getValue()).detachWebView();
                }
            } catch (Exception ignored) {
            }
        }
        if (isBindingService) {
            try {
                unbindService(realtimeServiceConnection);
            } catch (Exception ignored) {
            }
        }
        isServiceBound = false;
        isBindingService = false;
        realtimeService = null;
    }

    /**
     * Does nothing while the watchdog is recovering or when none of its three flags changed. A
     * change bumps the epoch, so pending tasks carrying the old epoch are stale. If the watchdog
     * should still monitor, an armed watchdog probes at once, and an unarmed one gets a single
     * 30000 ms timeout task.
     */
    public final void syncMonitorState() {
        WebViewWatchdog monitor = webViewRecoveryMonitor;
        if (monitor == null) {
            return;
        }
        boolean pageActive = isActivityForeground;
        boolean suspended = keepWebViewRunning;
        boolean blocked;
        // Any open beginSuspend without a matching endSuspend counts as blocked.
        if (suspendDepth > 0) {
            blocked = true;
        } else {
            blocked = false;
        }
        if (!monitor.recovering && (monitor.pageActive != pageActive || monitor.suspended != suspended || monitor.blocked != blocked)) {
            monitor.pageActive = pageActive;
            monitor.suspended = suspended;
            monitor.blocked = blocked;
            monitor.epoch += 1L;
            monitor.pendingProbeId = null;
            monitor.staleTicks = 0;
            monitor.cancelTasks();
            if (monitor.shouldMonitor()) {
                if (monitor.armed) {
                    monitor.scheduleProbe(monitor.epoch, null);
                } else {
                    long generation = monitor.epoch;
                    ScheduledTask previous = monitor.checkTask;
                    if (previous != null) {
                        previous.cancel();
                    }
                    TimeoutTask task = new TimeoutTask(generation, monitor, 1);
                    monitor.checkTask = ((MainActivityCallback) monitor.scheduler).scheduleTask(30000L, task);
                }
            }
        }
    }

    // ---- Lifecycle ----

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before anything can fail, so static users see this instance even when startup stops
        // at the signature check.
        instanceRef = new WeakReference<>(this);
        int sdkInt = Build.VERSION.SDK_INT;
        (sdkInt >= 31 ? new SplashScreenHandler(this) : new SplashScreenBase(this)).install();
        super.onCreate(savedInstanceState);

        // ─── 签名完整性校验 ──────────────────────────────────
        ClientIntegritySnapshot integritySnapshot = StartCheck.collectIntegritySnapshot(this);
        LinkedHashMap<String, Object> launchValues = new LinkedHashMap<>(integritySnapshot.signalMap());
        launchValues.put("action", "launch");
        launchValues.put("stage", "startup");
        TelemetryClient client = TelemetryClient.instance;
        if (client != null) {
            client.sendInBackground(Stability.SECURITY, "android_integrity_launch", launchValues);
        }
        // With an invalid signature the blocked event is posted from a separate thread, and
        // startup waits on the latch for at most 1500 ms. A toast is shown and the activity
        // finishes before setContentView, so the later lifecycle callbacks see an activity whose
        // views and helpers were never created.
        if (!integritySnapshot.signature.valid) {
            LinkedHashMap<Object, Object> blockValues = new LinkedHashMap<>(integritySnapshot.signalMap());
            blockValues.put("action", "local_block");
            blockValues.put("stage", "startup");
            blockValues.put("status", "blocked");
            blockValues.put("reason", BridgeEvents.normalizeReason("signature_invalid"));
            TelemetryClient blockClient = TelemetryClient.instance;
            if (blockClient != null) {
                // 等待上报最多 1.5 秒后再退出
                CountDownLatch latch = new CountDownLatch(1);
                new Thread(new ActivityTask(blockClient, blockValues, latch)).start();
                try {
                    latch.await(1500L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt while waiting is rethrown unchecked rather than ignored.
                    throw rethrow(e);
                }
            }
            Toast.makeText(this, "\u5e94\u7528\u7b7e\u540d\u5f02\u5e38\uff0c\u5df2\u505c\u6b62\u8fd0\u884c", Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        }

        // Both bars are transparent and the content draws behind them. Icon contrast is then
        // chosen by applySystemBars from the page payload.
        EdgeToEdge.enable(this,
                SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT));
        setContentView(R.layout.activity_main);
        launchSplash = findViewById(R.id.launch_splash);
        webView = (WebView) findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout overlayContainer = (FrameLayout) findViewById(R.id.native_rtc_video_overlay);
        nativeRtcVideoOverlayController = new VideoOverlayController(overlayContainer, webView, new ActivityFunction(3, this));
        ViewCompat.setOnApplyWindowInsetsListener(webView, new MainActivityCallback(this, 9));
        // The first call runs with zero insets and builds the initial cache. The insets listener
        // supplies real values later.
        applySystemBars();
        WebView.setWebContentsDebuggingEnabled(false);
        // Each comma-separated list becomes a set. Together they give UrlPolicy its base hosts,
        // allowed path prefixes and allowed external hosts.
        Set baseUrlHosts = StringSets.splitToSet("webapp.example");
        Set allowedPathPrefixes = StringSets.splitToSet("/app-login,/app");
        Set allowedExternalHosts = StringSets.splitToSet("assets-prod.tos-cn-beijing.storage.example,assets-prod.tos-cn-beijing.internal-storage.example,assets-prod.tos-s3-cn-beijing.storage.example,assets-prod.tos-s3-cn-beijing.internal-storage.example,tos-s3-cn-beijing.volces.com,tos-s3-cn-beijing.ivolces.com,tos-cn-beijing.volces.com,tos-cn-beijing.ivolces.com,cdn.webapp.example,turing.captcha.qcloud.com,ca.turing.captcha.qcloud.com,turing.captcha.gtimg.com,global.turing.captcha.gtimg.com,cloudcache.tencentcs.com,rce.tencentrio.com");
        webViewSecurityPolicy = new UrlPolicy(baseUrlHosts, allowedPathPrefixes, allowedExternalHosts);
        SharedPreferences responsivenessPrefs = getSharedPreferences("webview_responsiveness", Context.MODE_PRIVATE);
        // The watchdog keeps its persisted state in the private "webview_responsiveness"
        // preferences.
        webViewRecoveryMonitor = new WebViewWatchdog(new MainActivityCallback(this, 8), watchdogScheduler, new RequestCode(3),
                new PreferenceStore(responsivenessPrefs), new ActivityFunction(1, this), new ActivityFunction(2, this));
        // 主线程卡顿看门狗（WebView 响应度监控的补充）
        mainThreadStallMonitor = new WatchdogTimer(stallScheduler, new RequestCode(4), new ActivityFunction(0, this),
                new ActivityFunction(1, this));
        // Pushes the initial foreground, suspend and block flags so the watchdog starts in the
        // right mode.
        syncMonitorState();
        // CallManager 使用 Application Context（单例跨 Activity 生命周期存活）
        RealtimeEngine realtimeEngine = RealtimeEngine.CALL_UTILS.getCallManager(getApplicationContext());
        webView.setWebViewClient(new NavigationWebViewClient(this, webViewSecurityPolicy, new WebViewCallback(this, 1),
                new CallbackAction(this, 0, realtimeEngine), new WebViewCallback(this, 2), new ActivityAction(this, 0)));
        webView.setWebChromeClient(new MainWebChromeClient(this));
        // Passing false keeps the renderer's important priority even while the WebView is not
        // visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 禁用 HTTP + HTTPS 混合内容
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // No pop-up windows, file URLs or content URIs. Together with the mixed-content rule
        // above, this limits the page to network content.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setSafeBrowsingEnabled(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        // This one TokenStore is shared by the refresher and the auth bridge.
        TokenStore tokenStore = new TokenStore(getApplicationContext());
        SessionRefresher refresher = Analytics.createRefresher(getApplicationContext(), tokenStore);

        // ---- Voice Recording ----
        voiceRecorder = new AudioRecorder(getApplicationContext());
        voicePlayer = new VoicePlayer(getApplicationContext());

        // ---- Media / Image ----
        ImageUploader compressor = imageCompressor = new ImageUploader(getApplicationContext());
        mediaPicker = new MediaPicker(this, compressor, permissionDialogHost);

        // ---- Presign Uploader ----
        presignUploader = new ImageUploader(getApplicationContext());

        // ---- App Update ----
        updateChecker = new UpdateChecker(this);

        // 根据恢复信息决定最终加载地址；任一校验失败则使用默认入口
        Intent intent = getIntent();
        String incomingUrl = intent.getStringExtra("webview_recovery_url");
        String incomingCause = intent.getStringExtra("webview_recovery_cause");
        String incomingId = intent.getStringExtra("webview_recovery_id");
        // The extras are removed right after reading, so a later recreate or reuse of this intent
        // cannot replay the same recovery.
        intent.removeExtra("webview_recovery_url");
        intent.removeExtra("webview_recovery_cause");
        intent.removeExtra("webview_recovery_id");
        RecoveryInfo incoming;
        // Recovery is honoured only if url, cause and id are all non-blank, the cause is in
        // recoverableErrors and the URL passes the page policy. Otherwise the default entry URL
        // is loaded.
        if (incomingUrl != null && !isBlank(incomingUrl) && incomingCause != null && !isBlank(incomingCause)
                && ShellUtilsKt.recoverableErrors.contains(incomingCause) && incomingId != null && !isBlank(incomingId)
                && webViewSecurityPolicy.isAllowedPage(incomingUrl)) {
            incoming = new RecoveryInfo(incomingUrl, incomingId, incomingCause);
        } else {
            incoming = null;
        }
        String initialUrl;
        // A validated recovery URL replaces the default entry.
        if (incoming != null) {
            recoveryInfo = incoming;
            initialUrl = incoming.recoveryUrl;
        } else {
            initialUrl = trimText("https://webapp.example/app-login");
            if (isBlank(initialUrl)) {
                String firstHost = null;
                for (String host : "webapp.example".split(",", -1)) {
                    String trimmed = trimText(host);
                    if (trimmed.length() > 0) {
                        firstHost = trimmed;
                        break;
                    }
                }
                if (firstHost != null) {
                    initialUrl = "https://" + firstHost + "/";
                } else {
                    initialUrl = "";
                }
            }
        }
        // The initial load is wrapped in a task so it can run right away or after the update check
        // below.
        RtcCallbackTask initialLoad = new RtcCallbackTask(initialUrl, 2, this);

        // RTC permission requests from the call bridge reach this activity's
        // requestNativeRtcPermissions method through a UI-thread runner.
        bridgeCall = new NativeCallBridge(webView, nativeRtcVideoOverlayController,
                new UiThreadRunner(2, this, MainActivity.class, "requestNativeRtcPermissions",
                        "requestNativeRtcPermissions(Lapp/rtc/MediaMode;Lkotlin/jvm/functions/Function1;)V"));
        bridgePayment = new PaymentBridge(this, webView);
        NativeAuthBridge authBridge = new NativeAuthBridge(webView, refresher, tokenStore, new LoginSuccessCallback(2, this));
        IntegrityModule integrityBridge = new IntegrityModule(webView, new SignedRequestClient(refresher));
        app.nativebridge.NativeBridge deviceBridge = new app.nativebridge.NativeBridge(getApplicationContext());
        VoiceBridge voiceBridge = new VoiceBridge(webView, voiceRecorder, voicePlayer, new ActivityFunction(4, this));
        MediaBridge mediaBridge = new MediaBridge(webView, mediaPicker, imageCompressor, presignUploader,
                new ReloadFunction(0, this));
        SseMethodHandler pageBridge = new SseMethodHandler(webView);
        LocalNotificationBridge notificationBridge = new LocalNotificationBridge(new RealtimeNotifier2(getApplicationContext()));
        LauncherIconManager launcherIconManager = new LauncherIconManager(getApplicationContext());
        ChatInputPrefsBridge chatInputPrefs = new ChatInputPrefsBridge(getApplicationContext());
        SoundPlayer soundPlayer = new SoundPlayer(getApplicationContext());
        app.bridge.ConsentHost consentHost = new app.bridge.ConsentHost(getApplicationContext(), new ActivityAction(this, 1),
                new ActivityAction(this, 2));
        BridgeServices services = new BridgeServices(authBridge, integrityBridge, deviceBridge, voiceBridge, mediaBridge,
                pageBridge, notificationBridge, bridgeCall, bridgePayment, soundPlayer, chatInputPrefs, launcherIconManager,
                consentHost);
        // Every bridge service is exposed to page scripts under one object named NativeBridge. The
        // object also gets the URL policy and the update checker.
        webView.addJavascriptInterface(new NativeBridge(webView, services, webViewSecurityPolicy, updateChecker), "NativeBridge");

        // The back callback is tied to this activity's lifecycle and removed with it.
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));

        // With privacy consent, the update check runs first and the initial load continues through
        // its callback. Without consent, the page loads at once.
        if (new PrivacyConsentStore(getApplicationContext()).isPolicyAccepted()) {
            updateChecker.checkForUpdate(new CallbackAction(this, 1, initialLoad));
        } else {
            initialLoad.dispatch();
        }
    }

    @Override
    public final void onDestroy() {
        // The dialog reference is cleared before cancel, so code reacting to the cancel sees no
        // dialog.
        ConsentHost dialogHost = permissionDialogHost;
        Dialog dialog = (Dialog) dialogHost.dialog;
        dialogHost.dialog = null;
        if (dialog != null) {
            dialog.cancel();
        }
        MediaPicker picker = mediaPicker;
        if (picker != null && picker.pendingRequest != null) {
            // A camera request still waiting is failed as CANCELLED, so its caller gets an answer.
            picker.failRequest(ErrorCode.CANCELLED, "Camera permission request cancelled");
        }
        PermissionRequest request = pendingPermissionRequest;
        if (request != null) {
            request.deny();
        }
        pendingPermissionRequest = null;
        pendingPermissions = null;

        // 取消 RTC 权限回调（使 NativeCallBridge 的 pending 请求尽快解锁）
        Function1 rtcCallback = rtcPermissionCallback;
        // The RTC and microphone callbacks are cleared before being invoked, so code they trigger
        // sees no pending request. The generic callback receives null and is cleared afterwards.
        rtcPermissionCallback = null;
        pendingRtcRequest = null;
        if (rtcCallback != null) {
            rtcCallback.invoke("RTC_PERMISSION_REQUEST_CANCELLED");
        }
        Function1 micCallback = micPermissionCallback;
        micPermissionCallback = null;
        if (micCallback != null) {
            micCallback.invoke(ErrorCode.CANCELLED);
        }
        Function1 pendingCallback = pendingPermissionCallback;
        if (pendingCallback != null) {
            pendingCallback.invoke(null);
        }
        pendingPermissionCallback = null;

        WebViewWatchdog monitor = webViewRecoveryMonitor;
        // Puts the watchdog into recovering mode, which cancels its tasks and makes later
        // syncMonitorState calls do nothing.
        if (monitor != null && !monitor.recovering) {
            monitor.recovering = true;
            monitor.epoch += 1L;
            monitor.pendingProbeId = null;
            monitor.staleTicks = 0;
            monitor.cancelTasks();
        }
        WatchdogTimer stallMonitor = mainThreadStallMonitor;
        if (stallMonitor != null) {
            stallMonitor.disarm();
        }
        // shutdownNow interrupts any running task and discards queued ones.
        scheduler.shutdownNow();
        // 销毁前同步清除会话标记
        try {
            Context context = CrashUtils.appContext;
            if (context != null) {
                // commit writes to disk synchronously, so the flag is stored even if the process
                // ends right after destroy.
                context.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE).edit()
                        .putBoolean("session_alive", false).commit();
            }
        } catch (Exception ignored) {
        }
        isStarted = false;
        // 清除服务状态回调引用，防止静态变量泄漏
        RealtimeForegroundService.stateCallback = null;
        Reference reference = instanceRef;
        if (reference != null) {
            reference.clear();
        }
        NativeCallBridge callBridge = bridgeCall;
        if (callBridge != null) {
            // Ends any active native call with the reason "activity_destroyed".
            callBridge.endNativeCall("activity_destroyed");
        }
        VideoOverlayController overlay = nativeRtcVideoOverlayController;
        if (overlay != null) {
            overlay.runOnMainThread(new TextureViewTask(overlay, 2));
        }
        // The WebView is null when onCreate stopped at the signature check, and all WebView
        // cleanup is skipped then.
        if (webView != null) {
            // Without a service bind the app-level engine is detached directly. Otherwise
            // unbindRealtimeService detaches the engine held by the service.
            if (!isServiceBound && !isBindingService) {
                // 服务未绑定，释放 Application 级 CallManager
                RealtimeEngine.CALL_UTILS.getCallManager(getApplicationContext()).detachWebView();
            } else {
                unbindRealtimeService();
            }
            try {
                webView.destroy();
            } catch (Exception ignored) {
            }
        }
        AudioRecorder recorder = voiceRecorder;
        if (recorder != null) {
            // The recorder's lock is held while reading and stopping the current session, so no
            // other thread can replace the session in between.
            synchronized (recorder.lock) {
                RecordingSession session = recorder.currentSession;
                if (session != null) {
                    recorder.stopRecording(session, false);
                }
            }
        }
        VoicePlayer player = voicePlayer;
        if (player != null) {
            player.release();
        }
        // The superclass is called last, after every helper has been released.
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so onResume, which reads getIntent, sees its session extras.
        setIntent(intent);
        try {
            // The payment branch runs only when a result code is present. All three extras are
            // removed first, so the same intent is never processed twice.
            if (bridgePayment != null && intent.hasExtra("wechat_pay_result_code")) {
                String requestId = intent.getStringExtra("wechat_pay_request_id");
                // A missing code defaults to Integer.MIN_VALUE, which the mapping below treats as
                // "failed".
                int resultCode = intent.getIntExtra("wechat_pay_result_code", Integer.MIN_VALUE);
                String resultMessage = intent.getStringExtra("wechat_pay_result_message");
                intent.removeExtra("wechat_pay_request_id");
                intent.removeExtra("wechat_pay_result_code");
                intent.removeExtra("wechat_pay_result_message");
                PaymentBridge payment = bridgePayment;
                PendingWechatRequest current;
                // The current pending request is snapshotted only for the ignored-callback report.
                synchronized (payment.lock) {
                    current = payment.pending;
                }
                if (requestId != null && !isBlank(requestId)) {
                    PendingWechatRequest matched;
                    // Matching and clearing happen under one lock, so each pending request is
                    // answered once. A repeat result with the same id is reported as
                    // "no_pending_request".
                    synchronized (payment.lock) {
                        matched = payment.pending;
                        if (matched != null && Objects.equals(matched.requestId, requestId)) {
                            payment.pending = null;
                        } else {
                            matched = null;
                        }
                    }
                    if (matched == null) {
                        payment.eventSink.invoke("sdk_callback_ignored",
                                payment.buildIgnoredResult(current, current == null ? "no_pending_request" : "request_id_mismatch"));
                    } else {
                        if (resultMessage == null) {
                            resultMessage = "";
                        }
                        // Code -2 maps to "cancelled", -1 to "pending", 0 to "completed" and
                        // anything else to "failed". Any non-zero code also gets an error code,
                        // for example -2 gives "wx_-2".
                        String status = resultCode != -2 ? resultCode != -1 ? resultCode != 0 ? "failed" : "completed" : "pending"
                                : "cancelled";
                        payment.eventSink.invoke("sdk_callback",
                                payment.buildResultMap(matched, status, resultCode != 0 ? "wx_" + resultCode : null));
                        String response;
                        // The page receives ok:true for 0, with sdkCompleted, and for -1, with
                        // pending. It receives a CANCELLED error for -2 and a PAYMENT_FAILED error
                        // otherwise. A blank message is replaced by a default text, which for
                        // failures includes the code.
                        if (resultCode != -2) {
                            if (resultCode != -1) {
                                if (resultCode != 0) {
                                    if (isBlank(resultMessage)) {
                                        resultMessage = "\u5fae\u4fe1\u652f\u4ed8\u672a\u5b8c\u6210 (" + resultCode + ")";
                                    }
                                    JSONObject error = new JSONObject();
                                    error.put("code", "PAYMENT_FAILED");
                                    error.put("message", resultMessage);
                                    JSONObject result = new JSONObject();
                                    result.put("ok", false);
                                    result.put("error", error);
                                    response = result.toString();
                                } else {
                                    Object data = new JSONObject().put("sdkCompleted", true).put("responseType", 5);
                                    response = new JSONObject().put("ok", true)
                                            .put("data", data == null ? JSONObject.NULL : data).toString();
                                }
                            } else {
                                Object data = new JSONObject().put("pending", true).put("responseType", 5);
                                response = new JSONObject().put("ok", true)
                                        .put("data", data == null ? JSONObject.NULL : data).toString();
                            }
                        } else {
                            String message = isBlank(resultMessage) ? "\u7528\u6237\u53d6\u6d88\u652f\u4ed8" : resultMessage;
                            JSONObject error = new JSONObject();
                            error.put("code", "CANCELLED");
                            error.put("message", message);
                            response = new JSONObject().put("ok", false).put("error", error).toString();
                        }
                        // The JSON string goes back under the matched request's id.
                        payment.dispatchResult(matched.requestId, response);
                    }
                } else {
                    payment.eventSink.invoke("sdk_callback_ignored", payment.buildIgnoredResult(current, "missing_request_id"));
                }
            }
        } catch (JSONException e) {
            // JSONException is checked and cannot really occur with these keys, so it is rethrown
            // unchecked.
            throw rethrow(e);
        }
        // Session navigation runs after any payment handling, whether or not payment extras were
        // present.
        handleSessionIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The flag changes before the sync, so the watchdog immediately sees the page as inactive.
        isActivityForeground = false;
        syncMonitorState();
        // 后台不做渲染，停掉主线程卡顿看门狗以免误判
        WatchdogTimer stallMonitor = mainThreadStallMonitor;
        if (stallMonitor != null) {
            stallMonitor.disarm();
        }
        // A WebView that is kept running is not paused.
        if (!keepWebViewRunning) {
            webView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        isActivityForeground = true;
        syncMonitorState();
        WatchdogTimer stallMonitor = mainThreadStallMonitor;
        if (stallMonitor != null) {
            // Arms the stall monitor under its own lock and only if it is not armed yet, so
            // repeated resumes do not restart a running timer.
            synchronized (stallMonitor) {
                if (!stallMonitor.armed) {
                    stallMonitor.armed = true;
                    stallMonitor.restartTimer();
                }
            }
        }
        if (!keepWebViewRunning) {
            webView.onResume();
        }
        // The push token sync runs on every resume.
        PushTokenSync.INSTANCE.ensureSynced(getApplicationContext());
        // Consumes a session_id the intent may still carry, for example one that arrived before
        // the WebView was ready.
        handleSessionIntent(getIntent());
        // Only the first resume posts the deferred load. Later calls return because the flag is
        // set.
        scheduleInitialLoad(0L);
        // Keeps currentUrl fresh for back navigation and recovery.
        currentUrl = webView.getUrl();
        System.currentTimeMillis();
        if (!keepWebViewRunning) {
            // Sends a visibilitychange event and a custom refresh event on both window and
            // document. Older WebViews without a CustomEvent constructor use createEvent instead.
            webView.evaluateJavascript("(function(){try{document.dispatchEvent(new Event('visibilitychange'))}catch(e){}})()",
                    null);
            // 回前台时通知前端刷新通知状态
            webView.evaluateJavascript("(function(){try{var d={reason:'app_foreground'};var ev;if(typeof CustomEvent==='function'){ev=new CustomEvent('__native_notification_refresh',{detail:d});}else{ev=document.createEvent('CustomEvent');ev.initCustomEvent('__native_notification_refresh',false,false,d);}window.dispatchEvent(ev);document.dispatchEvent(ev);}catch(e){}})()",
                    null);
        }
        // 从“安装未知应用”设置返回后，若已获授权则重试安装
        AppSupport installer = UpdateInstaller.analytics;
        File pendingFile = UpdateInstaller.cacheDir;
        // Resumes a pending APK install. A missing file or a lost activity reference clears the
        // pending state. If install permission is still missing, the state is kept for the next
        // resume. Once the permission is granted, the state is cleared before the installer is
        // launched, so the launch happens once.
        if (pendingFile != null) {
            Reference activityRef = UpdateInstaller.weakRef;
            if (activityRef != null) {
                AppCompatActivity activity = (AppCompatActivity) activityRef.get();
                if (activity != null) {
                    if (!pendingFile.exists()) {
                        UpdateInstaller.cacheDir = null;
                        UpdateInstaller.weakRef = null;
                        return;
                    }
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        return;
                    }
                    UpdateInstaller.cacheDir = null;
                    UpdateInstaller.weakRef = null;
                    AppSupport.reportEvent("update_install_retry", Collections.singletonMap("action", "permission_granted"));
                    installer.launchInstaller(activity, pendingFile);
                    return;
                }
            }
            UpdateInstaller.cacheDir = null;
            UpdateInstaller.weakRef = null;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Must be set before startRealtimeServiceIfAllowed, which returns unless the activity is
        // started.
        isStarted = true;
        RealtimeForegroundService.stateCallback = new WebViewCallback(this, 4);
        // 写会话存活标记
        try {
            Context context = CrashUtils.appContext;
            if (context != null) {
                // Records that a session is alive and when it started. onStop and onDestroy clear
                // the alive flag.
                context.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE).edit().putBoolean("session_alive", true)
                        .putLong("session_start_ms", System.currentTimeMillis()).commit();
            }
        } catch (Exception ignored) {
        }
        // Realtime service or engine setup runs after the activity becomes started.
        startRealtimeServiceIfAllowed();
    }

    @Override
    public final void onStop() {
        super.onStop();
        isStarted = false;
        // Cleared here and set again in onStart, so the service only calls back while the activity
        // is visible.
        RealtimeForegroundService.stateCallback = null;
        // 录音不应进入后台继续占用麦克风
        AudioRecorder recorder = voiceRecorder;
        if (recorder != null) {
            // Any active recording ends with the BACKGROUND_BLOCKED status.
            recorder.finishWithStatus(ErrorCode.BACKGROUND_BLOCKED, "Recording stopped in background");
        }
        VoicePlayer player = voicePlayer;
        if (player != null) {
            player.release();
        }
        VideoOverlayController overlay = nativeRtcVideoOverlayController;
        if (overlay != null) {
            overlay.runOnMainThread(new TextureViewTask(overlay, 0));
        }
        // With keepWebViewRunning the session flag and the service binding stay as they are.
        if (keepWebViewRunning) {
            return;
        }
        // 标记会话不存活
        try {
            Context context = CrashUtils.appContext;
            if (context != null) {
                context.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE).edit()
                        .putBoolean("session_alive", false).commit();
            }
        } catch (Exception ignored) {
        }
        // 解绑服务或释放 Application 级 CallManager
        if (!isServiceBound && !isBindingService) {
            RealtimeEngine.CALL_UTILS.getCallManager(getApplicationContext()).detachWebView();
        } else {
            unbindRealtimeService();
        }
    }

    public final void updateSystemBarPayload(String value) {
        WebSystemBarPayload updated = ShellUtilsKt.resolveChatPayload(systemBarPayload, value);
        // Relies on WebSystemBarPayload equality, so an unchanged payload never reaches
        // applySystemBars.
        if (!Objects.equals(updated, systemBarPayload)) {
            systemBarPayload = updated;
            applySystemBars();
        }
    }

    public final void beginSuspend() {
        // Each begin must be paired with an endSuspend. Any depth above zero marks the watchdog as
        // blocked.
        suspendDepth++;
        syncMonitorState();
    }

    public final void endSuspend() {
        int depth = this.suspendDepth;
        // Extra end calls are ignored, so the depth never goes below zero. For example begin,
        // begin, end leaves 1, which still counts as blocked.
        if (depth == 0) {
            return;
        }
        depth--;
        this.suspendDepth = depth;
        syncMonitorState();
    }

    // ---- Back Navigation ----

    /**
     * 处理 WebView 内部路由返回导航。
     *
     * 优先级：根页面双击退出 → 目标路由解析 → 双击退出。
     */
    public final void handleBackNavigation() {
        String url = currentUrl;
        if (url == null) {
            url = webView.getUrl();
        }
        // The path loses its trailing slash. The query is read from the same URL, and a parse
        // failure gives null.
        String path = extractUrlPath(url);
        String query;
        if (url != null && !isBlank(url)) {
            try {
                query = Uri.parse(url).getQuery();
            } catch (Exception e) {
                query = null;
            }
        } else {
            query = null;
        }

        // ① 已在根页面 → 双击退出
        if (path != null && appRootPaths.contains(path) && (query == null || isBlank(query))) {
            exitOnDoubleBack();
            isNavigating = false;
            return;
        }

        // ② 按父级关系解析目标路由
        String target;
        if (path == null || isBlank(path)) {
            target = null;
        } else if (path.startsWith("/app/chats/") && !path.equals("/app/chats")) {
            target = "/app/chats";
        } else if (path.startsWith("/app/ai-settings")) {
            String returnPath = aiSettingsReturnPath;
            target = returnPath != null ? returnPath : "/app/chats";
        } else if ((path.equals("/app/memory") && query != null && !isBlank(query) && query.contains("bot_id"))
                || (path.startsWith("/app/memory/") && !path.equals("/app/memory"))) {
            target = "/app/memory";
        } else if (path.startsWith("/app/devices/") && !path.equals("/app/devices")) {
            target = "/app/devices";
        } else if (path.startsWith("/app/me/") && !path.equals("/app/me")) {
            target = "/app/me";
        } else if (path.equals("/app/pay") || path.equals("/app/energy-packs")) {
            if (query != null && !isBlank(query)) {
                // Splits the query into key=value pairs, splitting each pair on its first "=". A
                // key without a value gets "". For example "from=chat&session=ab1" yields the
                // target "/app/chats/ab1". Any other query returns to /app/me.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                for (String pair : query.split("&", -1)) {
                    String[] parts = pair.split("=", 2);
                    String paramValue = parts.length > 1 ? parts[1] : null;
                    if (paramValue == null) {
                        paramValue = "";
                    }
                    params.put(parts[0], paramValue);
                }
                String session;
                if (Objects.equals(params.get("from"), "chat") && (session = params.get("session")) != null
                        && !isBlank(session)) {
                    target = "/app/chats/" + params.get("session");
                } else {
                    target = "/app/me";
                }
            } else {
                target = "/app/me";
            }
        } else if (path.startsWith("/legal")) {
            target = "/app/me";
        } else if (path.startsWith("/app/") && !appRootPaths.contains(path)) {
            target = "/app/chats";
        } else {
            // Paths outside /app and /legal, such as "/app-login", have no target and fall through
            // to the double-back exit.
            target = null;
        }

        // ③ WebView 内导航
        String targetUrl = null;
        if (target != null && url != null && !isBlank(url)) {
            Uri uri = null;
            try {
                uri = Uri.parse(url);
            } catch (Exception ignored) {
            }
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null) {
                    String authority = uri.getAuthority();
                    if (authority != null) {
                        targetUrl = scheme + "://" + authority + target;
                    }
                }
            }
        }

        // history.back() is fired first and the route change is deferred 250 ms in a
        // DispatchTask carrying this sequence number. A newer back press raises
        // navigationSeq, so the task can tell when it is stale. isNavigating is left unchanged on
        // this path.
        if (target != null && !isBlank(target) && !Objects.equals(target, path + "?" + query) && targetUrl != null) {
            // Raises the sequence before posting, so any DispatchTask already queued now carries a
            // lower number.
            long seq = navigationSeq += 1L;
            try {
                webView.evaluateJavascript("(function(){\n  try { history.back(); return \"ok\"; } catch(e) { return \"err\"; }\n})();",
                        null);
            } catch (Exception ignored) {
            }
            // history.back() 是异步的，等 250ms 后再导航
            webView.postDelayed(new DispatchTask(seq, this, target, targetUrl), 250L);
            return;
        }

        // ④ 兜底退出
        exitOnDoubleBack();
        isNavigating = false;
    }

    // ---- Permission Result Handling ----

    public final void handleDeniedPermissions(Map<String, Boolean> results) {
        // Granted entries are dropped. An empty map or an all-granted result shows nothing.
        if (results.isEmpty()) {
            return;
        }
        LinkedHashMap<String, Boolean> deniedResults = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> entry : results.entrySet()) {
            if (!entry.getValue()) {
                deniedResults.put(entry.getKey(), entry.getValue());
            }
        }
        Set<String> denied = deniedResults.keySet();
        if (denied.isEmpty()) {
            return;
        }

        // 区分：勾了“不再提示”的永久拒绝 vs 普通拒绝
        ArrayList<String> permanent = new ArrayList<>();
        for (String permission : denied) {
            // A denied permission counts as permanent when the system would no longer show a
            // rationale for it.
            if (!shouldShowRequestPermissionRationale(permission)) {
                permanent.add(permission);
            }
        }
        Set<String> permanentlyDenied = new LinkedHashSet<>(permanent);

        // 上报权限拒绝事件，包含永久拒绝标记
        for (String permission : denied) {
            // One event is sent per denied permission, with "permanent" given as "true" or
            // "false".
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            values.put("permission", permission);
            values.put("permanent", String.valueOf(permanentlyDenied.contains(permission)));
            EventTracker.track("runtime_permission_denied", values);
        }

        ArrayList<String> names = new ArrayList<>(denied.size());
        for (String permission : denied) {
            String name;
            switch (permission) {
                case "android.permission.POST_NOTIFICATIONS":
                    name = "\u901a\u77e5";
                    break;
                case "android.permission.BLUETOOTH_CONNECT":
                    name = "\u84dd\u7259";
                    break;
                case "android.permission.CAMERA":
                    name = "\u76f8\u673a";
                    break;
                case "android.permission.RECORD_AUDIO":
                    name = "\u9ea6\u514b\u98ce";
                    break;
                default: {
                    // Permissions without their own label are shown by the text after the last
                    // dot. For example "android.permission.READ_CONTACTS" shows "READ_CONTACTS".
                    name = permission;
                    int dot = permission.lastIndexOf(".");
                    if (dot != -1) {
                        name = permission.substring(dot + 1, permission.length());
                    }
                    break;
                }
            }
            names.add(name);
        }
        String message = "\u5df2\u62d2\u7edd"
                + (!names.isEmpty() ? String.join("\u3001", names) : "\u76f8\u5173")
                + "\u6743\u9650\uff0c\u76f8\u5173\u529f\u80fd\u5c06\u53d7\u9650";
        // 永久拒绝时提示用户去系统设置中开启
        Toast.makeText(this,
                !permanentlyDenied.isEmpty() ? message + "\uff0c\u53ef\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5f00\u542f" : message,
                Toast.LENGTH_LONG).show();

        // 通知权限被拒时，关闭前台服务并降级到进程内保活
        if (denied.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            EventTracker.track("runtime_permission_fallback", Collections.singletonMap("permission", "POST_NOTIFICATIONS"));
            unbindRealtimeService();
            Context applicationContext = getApplicationContext();
            applicationContext.stopService(new Intent(applicationContext, RealtimeForegroundService.class));
            if (webView != null) {
                handleForegroundServiceFailure("post_notifications_denied");
            }
        }
    }

    public final void handleSessionIntent(Intent intent) {
        // Returns before touching the intent, so the extras survive until the WebView is ready.
        if (!webViewReady) {
            return;
        }
        if (intent != null) {
            String sessionId = intent.getStringExtra("session_id");
            if (sessionId != null) {
                // A blank id returns without being removed and stays on the intent.
                if (isBlank(sessionId)) {
                    return;
                }
                // 消费后立即清除，防止 onResume 重复触发导航
                intent.removeExtra("session_id");
                // The extra is already removed here, so an id that fails the pattern is dropped
                // for good rather than retried on every resume.
                if (!sessionIdPattern.matcher(sessionId).matches()) {
                    return;
                }

                // ---- 处理来电意图标记 + inviteId ----
                boolean fromIncomingCall = intent.getBooleanExtra("from_incoming_call", false);
                if (fromIncomingCall) {
                    // The incoming-call flag and invite_id are consumed only for incoming calls.
                    // For normal navigation the invite_id extra stays on the intent.
                    intent.removeExtra("from_incoming_call");
                }
                String rawInviteId = intent.getStringExtra("invite_id");
                String inviteId;
                if (rawInviteId != null) {
                    inviteId = trimText(rawInviteId);
                } else {
                    inviteId = null;
                }
                if (inviteId == null) {
                    inviteId = "";
                }
                if (fromIncomingCall) {
                    intent.removeExtra("invite_id");
                }
                String target;
                if (fromIncomingCall) {
                    // A blank invite opens the call page without a query. An invite that fails the
                    // UUID pattern is logged and the navigation is abandoned.
                    if (isBlank(inviteId)) {
                        target = "/app/chats/" + sessionId + "/call";
                    } else {
                        if (!inviteIdPattern.matcher(inviteId).matches()) {
                            EventTracker.track("incoming_call_invalid_invite", Collections.emptyMap());
                            return;
                        }
                        // For example session "s-1" with invite
                        // "123e4567-e89b-12d3-a456-426614174000" gives
                        // "/app/chats/s-1/call?invite_id=123e4567-e89b-12d3-a456-426614174000".
                        target = "/app/chats/" + sessionId + "/call?invite_id=" + inviteId;
                    }
                } else {
                    target = "/app/chats/".concat(sessionId);
                }
                // 优先 __nativeNavigateTo()，不存在时回退到 window.location.href
                webView.evaluateJavascript("(function(){try{if(window.__nativeNavigateTo){window.__nativeNavigateTo('" + target
                        + "')}else{window.location.href='" + target + "'}}catch(e){}})()", null);
            }
        }
    }

    // ---- Exit on Double Back ----

    public final void exitOnDoubleBack() {
        long now = System.currentTimeMillis();
        // For example, with a first press recorded at 10000 ms, a press at 11500 ms finishes the
        // activity. A press at 12500 ms only shows the toast again and becomes the new baseline.
        if (now - lastBackPressMs < backPressIntervalMs) {
            finish();
        } else {
            lastBackPressMs = now;
            Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u5e94\u7528", Toast.LENGTH_SHORT).show();
        }
    }

    // ---- Text helpers ----

    private static boolean isWhitespaceChar(char c) {
        // Character.isWhitespace excludes no-break spaces such as U+00A0, and isSpaceChar includes
        // them, so both checks are combined.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    private static boolean isBlank(CharSequence value) {
        // An empty sequence has no characters to check and counts as blank.
        for (int i = 0; i < value.length(); i++) {
            if (!isWhitespaceChar(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String trimText(String value) {
        int start = 0;
        int end = value.length() - 1;
        boolean startFound = false;
        while (start <= end) {
            int index = !startFound ? start : end;
            boolean match = isWhitespaceChar(value.charAt(index));
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!match) {
                    break;
                }
                end--;
            }
        }
        return value.substring(start, end + 1);
    }

    /** 不声明受检异常地重新抛出。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so callers need no throws clause,
        // while the original checked exception is thrown unchanged. Writing "throw rethrow(e)"
        // lets the compiler treat the call as ending the path.
        throw (T) thrown;
    }
}
