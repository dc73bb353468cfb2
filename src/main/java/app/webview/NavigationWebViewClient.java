/*
 * Enforces a UrlPolicy on a WebView and forwards page events to optional callbacks. Navigation
 * checks decide, frame by frame, whether the WebView loads a URL itself, cancels it, or hands an
 * https link to another app through openExternally. Requests for anything other than the main
 * frame first go through BackgroundCache, serialized on that cache's lock. Whatever the cache
 * cannot serve is either allowed through or answered with an empty 403, according to the policy.
 * The constructor builds the cache from the application context and the same policy object, so
 * cache and navigation checks share one rule set.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.auth.HexByteFormatter;
import app.crash3.CrashUtils;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class NavigationWebViewClient extends WebViewClient {
    public final Context context;
    public final UrlPolicy policy;
    public final Function1 onVisitedUrl;
    public final Function1 onPageStarted;
    public final Function1 onPageFinished;
    public final Function0 onRenderGone;
    public final BackgroundCache backgroundCache;

    /**
     * Returning false lets the WebView load the URL; returning true cancels it. A main-frame URL
     * that fails isAllowedPage is cancelled and passed to openExternally, which acts only on
     * https. A subframe URL is cancelled when isAllowedSubframe rejects it, with no external
     * launch; for example, about:blank inside an iframe is cancelled even though it is an allowed
     * page.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        CrashUtils.checkParameterNotNull(webView, "view");
        CrashUtils.checkParameterNotNull(webResourceRequest, "request");
        String url = webResourceRequest.getUrl().toString();
        CrashUtils.checkNotNullValue(url, "toString(...)");
        boolean isForMainFrame = webResourceRequest.isForMainFrame();
        UrlPolicy policy = this.policy;
        if (isForMainFrame) {
            if (policy.isAllowedPage(url)) {
                return false;
            }
            openExternally(url);
            return true;
        } else {
            return !policy.isAllowedSubframe(url);
        }
    }

    /**
     * This callback carries no frame information, so every URL is treated as a main-frame
     * navigation and checked with isAllowedPage alone.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        CrashUtils.checkParameterNotNull(webView, "view");
        CrashUtils.checkParameterNotNull(str, "url");
        if (this.policy.isAllowedPage(str)) {
            return false;
        }
        openExternally(str);
        return true;
    }

    /**
     * The given Context is kept for launching activities in openExternally, while the cache
     * receives the application context. Each callback may be null and is then skipped.
     */
    public NavigationWebViewClient(Context context, UrlPolicy urlPolicy, Function1 activityCallback, Function1 callbackAction, Function1 activityCallback2, Function0 activityAction) {
        Context applicationContext = context.getApplicationContext();
        CrashUtils.checkNotNullValue(applicationContext, "getApplicationContext(...)");
        BackgroundCache backgroundCache = new BackgroundCache(applicationContext, urlPolicy);
        CrashUtils.checkParameterNotNull(context, "context");
        this.context = context;
        this.policy = urlPolicy;
        this.onVisitedUrl = activityCallback;
        this.onPageStarted = callbackAction;
        this.onPageFinished = activityCallback2;
        this.onRenderGone = activityAction;
        this.backgroundCache = backgroundCache;
    }

    /**
     * Only https URLs are handed to Android as a VIEW intent; other schemes and scheme-less
     * strings are dropped silently, so a blocked navigation can end with nothing opening.
     * 268435456 is FLAG_ACTIVITY_NEW_TASK, which is required when the stored Context is not an
     * Activity. Any exception, such as ActivityNotFoundException when no app handles the intent,
     * is swallowed.
     */
    public final void openExternally(String str) {
        try {
            Uri parse = Uri.parse(str);
            String scheme = parse.getScheme();
            if (scheme != null) {
                String lowerCase = scheme.toLowerCase(Locale.ROOT);
                CrashUtils.checkNotNullValue(lowerCase, "toLowerCase(...)");
                if (CrashUtils.equalsNullSafe(lowerCase, "https")) {
                    Intent intent = new Intent("android.intent.action.VIEW", parse);
                    intent.addFlags(268435456);
                    this.context.startActivity(intent);
                }
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public final void doUpdateVisitedHistory(WebView webView, String str, boolean z) {
        super.doUpdateVisitedHistory(webView, str, z);
        // Null or blank URLs are not reported to onVisitedUrl.
        if (str != null && !StringsKt.isBlank(str)) {
            Function1 function1 = this.onVisitedUrl;
            if (function1 != null) {
                function1.invoke(str);
            }
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        Function1 function1 = this.onPageFinished;
        if (function1 != null) {
            function1.invoke(str);
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        super.onPageStarted(webView, str, bitmap);
        Function1 function1 = this.onPageStarted;
        if (function1 != null) {
            function1.invoke(str);
        }
    }

    /**
     * Returning true tells WebView the app has handled the renderer loss, so the app process keeps
     * running; any recovery is left to onRenderGone.
     */
    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        Function0 callback = this.onRenderGone;
        if (callback != null) {
            callback.invoke();
        }
        return true;
    }

    /**
     * Main-frame loads are never intercepted. For other requests the cache is tried first. If it
     * yields nothing, a GET whose Accept header names an HTML type is judged as a subframe
     * document, and everything else as a subresource. Anything the policy rejects gets an empty
     * text/plain 403 instead of reaching the network.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        CrashUtils.checkParameterNotNull(webView, "view");
        CrashUtils.checkParameterNotNull(webResourceRequest, "request");
        if (webResourceRequest.isForMainFrame()) {
            return null;
        }
        BackgroundCache backgroundCache = this.backgroundCache;
        WebResourceResponse webResourceResponse = null;
        // The whole lookup, including fetchInto, runs while holding the cache's monitor.
        // Concurrent requests from WebView threads are therefore handled one at a time and cannot
        // race on the same entry file.
        synchronized (backgroundCache) {
            Uri url = webResourceRequest.getUrl();
            if (url != null) {
                String uri = url.toString();
                if (uri != null) {
                    String keyFor = backgroundCache.keyFor(webResourceRequest);
                    if (keyFor != null) {
                        File cacheDir = backgroundCache.cacheDir;
                        // Cache entries are named after the SHA-256 digest of the request key
                        MessageDigest messageDigest;
                        try {
                            messageDigest = MessageDigest.getInstance("SHA-256");
                        } catch (NoSuchAlgorithmException e) {
                            // SHA-256 is required on every Java platform, so this branch is not
                            // expected to run. The unchecked rethrow sits outside the try below,
                            // so it escapes that try's handlers.
                            throw sneakyThrow(e);
                        }
                        byte[] bytes = keyFor.getBytes(Charsets.UTF_8);
                        byte[] digest = messageDigest.digest(bytes);
                        // The file name is each digest byte passed through HexByteFormatter and
                        // joined with no separator, prefix or suffix. A limit of -1 means nothing
                        // is truncated and the "..." marker is never used, so equal keys always
                        // map to the same file.
                        File entryFile = new File(cacheDir, ArraysKt.joinToString(digest, "", "", "", -1, "...", HexByteFormatter.INSTANCE));
                        try {
                            // A readable entry is returned and touched. An entry for which
                            // readResponse returns null is deleted so the fetch below can rewrite
                            // it. If the delete fails and the file still exists, the IOException
                            // abandons the cache for this request.
                            if (entryFile.isFile()) {
                                WebResourceResponse readResponse = BackgroundCache.readResponse(entryFile);
                                if (readResponse != null) {
                                    BackgroundCache.touch(entryFile);
                                    webResourceResponse = readResponse;
                                } else if (!entryFile.delete() && entryFile.exists()) {
                                    throw new IOException("Unable to remove invalid background cache entry");
                                }
                            }
                            // Reached on a miss or after a bad entry was removed. A null from
                            // fetchInto leaves the response null, and the policy checks below
                            // decide.
                            if (webResourceResponse == null) {
                                File fetchInto = backgroundCache.fetchInto(entryFile, uri);
                                if (fetchInto != null) {
                                    webResourceResponse = BackgroundCache.readResponse(fetchInto);
                                }
                            }
                        } catch (IOException e2) {
                            // Failures log only the exception's class name, not its message or the
                            // URL, and fall through to the policy checks instead of failing the
                            // request.
                            Log.w("ChatBackgroundCache", "Chat background cache unavailable: " + e2.getClass().getSimpleName());
                        } catch (RuntimeException runtimeException) {
                            Log.w("ChatBackgroundCache", "Chat background cache rejected request: " + runtimeException.getClass().getSimpleName());
                        }
                    }
                }
            }
        }
        if (webResourceResponse != null) {
            return webResourceResponse;
        }
        Uri url2 = webResourceRequest.getUrl();
        String uri2 = url2 != null ? url2.toString() : null;
        // Non-GET requests skip the document test and go straight to the subresource check.
        if (StringsKt.equals(webResourceRequest.getMethod(), "GET", true)) {
            Object acceptEntry = null;
            // Header names are matched case-insensitively, and the first matching entry wins.
            Iterator it = webResourceRequest.getRequestHeaders().entrySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Object next = it.next();
                if (StringsKt.equals((String) ((Map.Entry) next).getKey(), "Accept", true)) {
                    acceptEntry = next;
                    break;
                }
            }
            Map.Entry entry = (Map.Entry) acceptEntry;
            String lowerCase = entry != null ? (String) entry.getValue() : null;
            if (lowerCase != null) {
                lowerCase = lowerCase.toLowerCase(Locale.ROOT);
                CrashUtils.checkNotNullValue(lowerCase, "toLowerCase(...)");
            }
            // A missing Accept header becomes an empty string, which contains neither HTML type,
            // so such requests are treated as subresources.
            if (lowerCase == null) {
                lowerCase = "";
            }
            if (StringsKt.contains(lowerCase, "text/html", false) || StringsKt.contains(lowerCase, "application/xhtml+xml", false)) {
                if (this.policy.isAllowedSubframe(uri2)) {
                    return null;
                }
                return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", MapsKt.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        }
        // Example: an https image on a host listed only in trustedHosts passes here and loads. An
        // HTML document from that same host would have been refused above, because isAllowedPage
        // checks allowedHosts only.
        return this.policy.isAllowedSubresource(uri2) ? null : new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", MapsKt.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
