/*
 * Resolves a typeface for a font request and caches any result known before the method returns
 * under a resource-based key. For provider requests it first tries an installed system family,
 * then goes through FontCache. A cache hit is answered at once. A blocking request loads either on
 * the calling thread or on FontCache.executor with a time limit. An async request joins or starts
 * a per-identifier pending list, so one loader serves every waiting caller. Resource requests go
 * to the fontProvider chosen once by SDK level.
 */
package app.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.callback.FontCallback;

import app.fontload.FontCache;
import app.fontload.FontLoader;
import app.fontload.FontResult;
import app.fontload.LoaderEntry;
import app.fontload.ReplyRunnable;

import app.reply.MainThreadCallback;

import app.info.FontInfo;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.collection.LruCache;
import app.collection.SimpleArrayMap;

import app.holder.SystemBarsHolder;

import app.task.ErrorRunnable;

import app.fontreq.FontRequest;
import app.fontreq.ProviderFontRequest;
import app.fontreq.ResourceFontRequest;

public abstract class TypefaceCompat {
    public static SystemBarsHolder fontProvider;
    /**
     * Shared by all callers; keys come from createCacheKey, so the same package, path, cookie, id
     * and style always address one entry.
     */
    public static final LruCache typefaceCache;

    static {
        // Chosen once when the class loads: SDK 29 and up, SDK 28, and older levels each get their
        // own implementation, and every resource request below goes through it.
        fontProvider = Build.VERSION.SDK_INT >= 29 ? new TypefaceApi29(10) : Build.VERSION.SDK_INT >= 28 ? new TypefaceApi28() : new EmptyValueCallback();
        typefaceCache = new LruCache(16);
    }

    /**
     * Returns null when the result only arrives later through the pending list, when a provider
     * load times out or is interrupted, or when the resource path produces nothing.
     */
    public static Typeface createFromFontInfo(Context context, FontRequest request, Resources resources, int id, String path, int cookie, int style, FontCallback callback) {
        Typeface typeface;
        // The labelled block lets the branch that joins a pending request leave early and still
        // reach the caching step, which it skips because typeface is null.
        load: {
            if (request instanceof ProviderFontRequest) {
                ProviderFontRequest providerFontRequest = (ProviderFontRequest) request;
                String familyName = providerFontRequest.systemFontFamilyName;
                typeface = null;
                Typeface systemTypeface;
                if (familyName != null && !familyName.isEmpty()) {
                    systemTypeface = Typeface.create(familyName, 0);
                    Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
                    // A family that resolves to the default typeface is treated as missing.
                    if (systemTypeface == null || systemTypeface.equals(defaultTypeface)) {
                        systemTypeface = null;
                    }
                } else {
                    systemTypeface = null;
                }
                if (systemTypeface != null) {
                    callback.onFontRetrieved(systemTypeface);
                    return systemTypeface;
                }
                // Strategy 0 makes the caller wait for the font; any other value queues an async
                // load and returns without a typeface.
                boolean blocking = providerFontRequest.fetchStrategy == 0;
                int timeout = providerFontRequest.timeoutMs;
                // Replies are posted to the main looper whichever thread calls this method.
                Handler handler = new Handler(Looper.getMainLooper());
                SystemBarsHolder callbackHolder = new SystemBarsHolder(callback);
                FontInfo fontInfo = providerFontRequest.fontInfo;
                MainThreadCallback replyCallback = new MainThreadCallback(callbackHolder, handler);
                Typeface cached;
                if (blocking) {
                    // FontCache keys join the font identifier and style with a dash, e.g.
                    // identifier "abc" with style 1 gives "abc-1", so each style is cached and
                    // loaded separately.
                    String identifier = (String) fontInfo.identifier + "-" + style;
                    cached = (Typeface) FontCache.cache.get(identifier);
                    if (cached == null) {
                        // A timeout of -1 loads on the calling thread with no limit; any other
                        // value runs the loader on FontCache.executor and waits at most that many
                        // milliseconds.
                        if (timeout == -1) {
                            FontResult result = FontCache.getFontSync(identifier, context, fontInfo, style);
                            replyCallback.onTypefaceResult(result);
                            typeface = result.typeface;
                        } else {
                            FontLoader loader = new FontLoader(identifier, context, fontInfo, style, 0);
                            try {
                                Future future = FontCache.executor.submit(loader);
                                long timeoutMillis = timeout;
                                Object value;
                                try {
                                    value = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
                                } catch (ExecutionException e) {
                                    // A failure inside the loader is not caught below; it reaches
                                    // the caller of createFromFontInfo as a RuntimeException.
                                    throw new RuntimeException(e);
                                } catch (InterruptedException e) {
                                    throw e;
                                } catch (TimeoutException e) {
                                    // A timeout is turned into an interruption, so both end in the
                                    // error runnable posted with code -3 and a null return.
                                    throw new InterruptedException("timeout");
                                }
                                FontResult result = (FontResult) value;
                                replyCallback.onTypefaceResult(result);
                                typeface = result.typeface;
                            } catch (InterruptedException e) {
                                SystemBarsHolder holder = (SystemBarsHolder) replyCallback.callback;
                                ((Handler) replyCallback.handler).post(new ErrorRunnable(replyCallback, holder, -3));
                            }
                        }
                    } else {
                        // On a cache hit the typeface is returned at once while the callback still
                        // runs later through the main-thread handler.
                        SystemBarsHolder holder = (SystemBarsHolder) replyCallback.callback;
                        ((Handler) replyCallback.handler).post(new ReplyRunnable(replyCallback, holder, cached, 0));
                        typeface = cached;
                    }
                } else {
                    String identifier = (String) fontInfo.identifier + "-" + style;
                    cached = (Typeface) FontCache.cache.get(identifier);
                    if (cached == null) {
                        // The reply entry is registered under the lock before any loader starts,
                        // so a second async request for the same identifier finds the list and
                        // waits on it instead of loading again.
                        LoaderEntry replyEntry = new LoaderEntry(0, replyCallback);
                        Object lock = FontCache.lock;
                        synchronized (lock) {
                            SimpleArrayMap pendingRequests = FontCache.pendingReplies;
                            ArrayList pending = (ArrayList) pendingRequests.getOrDefault(identifier, null);
                            // A request for this font is already running; wait for its result.
                            if (pending != null) {
                                pending.add(replyEntry);
                                break load;
                            }
                            ArrayList list = new ArrayList<>();
                            list.add(replyEntry);
                            pendingRequests.put(identifier, list);
                        }
                        // Only the first request for an identifier gets here; its single loader
                        // result entry is keyed by the identifier, not by one callback.
                        FontLoader loader = new FontLoader(identifier, context, fontInfo, style, 1);
                        ThreadPoolExecutor executor = FontCache.executor;
                        LoaderEntry resultEntry = new LoaderEntry(1, identifier);
                        // The no-argument Handler constructor needs a looper on the current
                        // thread, so threads without one fall back to the main looper.
                        Handler replyHandler = Looper.myLooper() == null ? new Handler(Looper.getMainLooper())
                                : new Handler();
                        executor.execute(new ReplyRunnable(replyHandler, loader, resultEntry, 2));
                    } else {
                        SystemBarsHolder holder = (SystemBarsHolder) replyCallback.callback;
                        ((Handler) replyCallback.handler).post(new ReplyRunnable(replyCallback, holder, cached, 0));
                        typeface = cached;
                    }
                }
            } else {
                // Resource requests bypass FontCache and report to the callback directly, success
                // or failure depending on whether the provider produced a typeface.
                typeface = fontProvider.createFromResources(context, (ResourceFontRequest) request, resources, style);
                if (typeface != null) {
                    callback.onFontRetrieved(typeface);
                } else {
                    callback.onFontRetrievalFailed();
                }
            }
        }
        // A null typeface from an async, timed-out or failed load leaves typefaceCache untouched.
        if (typeface != null) {
            typefaceCache.put(createCacheKey(resources, id, path, cookie, style), typeface);
        }
        return typeface;
    }

    /**
     * Joins package name, path, cookie, resource id and style with dashes, e.g. package "pkg",
     * path "res/font/a.ttf", cookie 0, id 42, style 1 gives "pkg-res/font/a.ttf-0-42-1";
     * getResourcePackageName throws for an id the resources do not know.
     */
    public static String createCacheKey(Resources resources, int id, String path, int cookie, int style) {
        StringBuilder sb = new StringBuilder();
        sb.append(resources.getResourcePackageName(id));
        sb.append("-");
        sb.append(path);
        sb.append("-");
        sb.append(cookie);
        sb.append("-");
        sb.append(id);
        sb.append("-");
        sb.append(style);
        return sb.toString();
    }
}
