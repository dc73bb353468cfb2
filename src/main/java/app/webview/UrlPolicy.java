/*
 * Decides which URLs a WebView may load as top-level pages, as subframes and as subresources. All
 * three checks accept only https, apart from about:blank pages and data or blob subresources.
 * Scheme and host are lowercased before comparing, so the host sets must hold lowercase names.
 * isAllowedSubframe builds on isAllowedPage and adds refusals for about:blank and /start. Because
 * the constructor always sets allowWhenUnset to false, an empty allowedHosts set refuses every
 * https URL.
 */
package app.webview;

import android.net.Uri;
import android.text.TextUtils;

import app.crash3.CrashUtils;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class UrlPolicy {
    public final Set allowedHosts;
    public final Set allowedPaths;
    public final Set trustedHosts;
    public final boolean allowWhenUnset;

    public UrlPolicy(Set set, Set set2, Set set3) {
        this.allowedHosts = set;
        this.allowedPaths = set2;
        this.trustedHosts = set3;
        this.allowWhenUnset = false;
    }

    public final boolean isAllowedPage(String str) {
        if (str == null || StringsKt.isBlank(str)) {
            return false;
        }
        if (CrashUtils.equalsNullSafe(str, "about:blank")) {
            return true;
        }
        Uri parse = Uri.parse(str);
        String scheme = parse.getScheme();
        if (scheme == null) {
            return false;
        }
        String lowerCase = scheme.toLowerCase(Locale.ROOT);
        CrashUtils.checkExpressionValueIsNotNull(lowerCase, "toLowerCase(...)");
        if (!CrashUtils.equalsNullSafe(lowerCase, "https")) {
            return false;
        }
        String host = parse.getHost();
        if (host == null) {
            return false;
        }
        String lowerCase2 = host.toLowerCase(Locale.ROOT);
        CrashUtils.checkExpressionValueIsNotNull(lowerCase2, "toLowerCase(...)");
        Set set = this.allowedHosts;
        if (set.isEmpty()) {
            return this.allowWhenUnset;
        }
        if (!set.contains(lowerCase2)) {
            return false;
        }
        // The path is normalized before matching, so dot segments cannot climb out of an allowed
        // prefix. "/start" on an allowed host is always accepted, and an empty allowedPaths set
        // accepts every path.
        String path = parse.getPath();
        if (path == null) {
            path = "/";
        }
        path = removeDotSegments(path);
        if (CrashUtils.equalsNullSafe(path, "/start")) {
            return true;
        }
        Set<String> set2 = this.allowedPaths;
        if (set2.isEmpty()) {
            return true;
        }
        // Entries without a leading slash get one. "docs" matches "/docs" and "/docs/a" but not
        // "/docsx". "docs/" matches only paths under "/docs/". An empty entry becomes "/" and
        // matches every path.
        for (String str2 : set2) {
            if (!StringsKt.startsWith(str2, "/", false)) {
                str2 = "/".concat(str2);
            }
            if (!StringsKt.isBlank(str2)) {
                // A trailing slash allows the whole subtree; otherwise the exact path or its children
                if (StringsKt.endsWith(str2, "/", false)) {
                    if (StringsKt.startsWith(path, str2, false)) {
                        return true;
                    }
                } else if (CrashUtils.equalsNullSafe(path, str2) || StringsKt.startsWith(path, str2.concat("/"), false)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isAllowedSubresource(String str) {
        if (str == null || StringsKt.isBlank(str)) {
            return false;
        }
        Uri parse = Uri.parse(str);
        String scheme = parse.getScheme();
        if (scheme == null) {
            return false;
        }
        String lowerCase = scheme.toLowerCase(Locale.ROOT);
        CrashUtils.checkExpressionValueIsNotNull(lowerCase, "toLowerCase(...)");
        // data and blob URLs are accepted before any host check.
        if (CrashUtils.equalsNullSafe(lowerCase, "data") || CrashUtils.equalsNullSafe(lowerCase, "blob")) {
            return true;
        }
        if (!CrashUtils.equalsNullSafe(lowerCase, "https")) {
            return false;
        }
        String host = parse.getHost();
        if (host == null) {
            return false;
        }
        String lowerCase2 = host.toLowerCase(Locale.ROOT);
        CrashUtils.checkExpressionValueIsNotNull(lowerCase2, "toLowerCase(...)");
        Set set = this.allowedHosts;
        if (set.isEmpty()) {
            return this.allowWhenUnset;
        }
        // Subresources may also come from trustedHosts, which never admit a page or a subframe.
        return set.contains(lowerCase2) || this.trustedHosts.contains(lowerCase2);
    }

    public final boolean isAllowedSubframe(String str) {
        if (str == null || StringsKt.isBlank(str)) {
            return false;
        }
        if (CrashUtils.equalsNullSafe(str, "about:blank")) {
            return false;
        }
        // about:blank and the /start path are allowed as pages but never inside a subframe.
        return !CrashUtils.equalsNullSafe(Uri.parse(str).getPath(), "/start") && isAllowedPage(str);
    }

    /**
     * Resolves "." and ".." segments; for example, "/a/b/../c" splits into "", a, b, .., c and
     * yields "/a/c". The leading empty segment is never popped, so "/../x" becomes "/x". A
     * trailing dot segment leaves an empty last segment, so "/a/b/.." ends as "/a/".
     */
    private static String removeDotSegments(String path) {
        String[] parts = path.split("/", -1);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            String seg = parts[i];
            if (seg.equals(".") || seg.equals("..")) {
                if (seg.equals("..") && out.size() > 1) {
                    out.remove(out.size() - 1);
                }
                if (i == parts.length - 1) {
                    out.add("");
                }
            } else {
                out.add(seg);
            }
        }
        return TextUtils.join("/", out);
    }
}
