package app.voice;

import android.net.Uri;

/**
 * Reduces a page URL to what telemetry may carry as last_url: the path only (no host, query or
 * fragment), at most 200 characters. Returns null when there is no URL or no path.
 */
public final class UrlSanitizer {
    private UrlSanitizer() {
    }

    public static String sanitizeUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        try {
            String path = Uri.parse(url).getPath();
            if (path == null || path.isEmpty()) {
                return null;
            }
            return path.length() > 200 ? path.substring(0, 200) : path;
        } catch (Exception e) {
            return null;
        }
    }
}
