package app.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import app.crash3.CrashUtils;

/**
 * Disk cache for chat background images, under cacheDir/chat_backgrounds. Only GET requests for
 * https images on sub-resource hosts the policy allows, whose path names a background, are
 * cached. An entry file holds the MIME type on its first line and the image bytes after it. The
 * caller (NavigationWebViewClient) holds this object's lock around every lookup and fetch.
 */
public final class BackgroundCache {
    /** Larger images are not cached. */
    public static final long MAX_ENTRY_BYTES = 8L * 1024 * 1024;
    /** Beyond this count the least recently used entries are deleted. */
    public static final int MAX_ENTRIES = 40;

    public final UrlPolicy policy;
    public final File cacheDir;

    public BackgroundCache(Context context, UrlPolicy urlPolicy) {
        CrashUtils.checkParameterNotNull(context, "context");
        this.policy = urlPolicy;
        this.cacheDir = new File(context.getCacheDir(), "chat_backgrounds");
    }

    /**
     * The key is the lowercased host plus the path. The query is left out, so a signed link to the
     * same image finds the same entry. Returns null for anything that is not a cacheable
     * background.
     */
    public final String keyFor(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        Uri url = request.getUrl();
        if (url == null || !"https".equalsIgnoreCase(url.getScheme()) || !this.policy.isAllowedSubresource(url.toString())) {
            return null;
        }
        String host = url.getHost();
        String path = url.getPath();
        if (host == null || path == null) {
            return null;
        }
        String lowerPath = path.toLowerCase(Locale.ROOT);
        if (!lowerPath.contains("background")) {
            return null;
        }
        if (!(lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".png") || lowerPath.endsWith(".webp") || lowerPath.endsWith(".gif"))) {
            return null;
        }
        return host.toLowerCase(Locale.ROOT) + path;
    }

    /**
     * Returns null when the entry is malformed (no MIME line, a MIME type other than image/*, or
     * no body), so that the caller deletes it and fetches again.
     */
    public static WebResourceResponse readResponse(File file) throws IOException {
        byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            bytes = readAll(in, MAX_ENTRY_BYTES + 256);
        }
        if (bytes == null) {
            return null;
        }
        int newline = -1;
        for (int i = 0; i < bytes.length && i < 256; i++) {
            if (bytes[i] == '\n') {
                newline = i;
                break;
            }
        }
        if (newline <= 0 || newline == bytes.length - 1) {
            return null;
        }
        String mimeType = new String(bytes, 0, newline, StandardCharsets.UTF_8).trim();
        if (!mimeType.startsWith("image/")) {
            return null;
        }
        byte[] body = Arrays.copyOfRange(bytes, newline + 1, bytes.length);
        return new WebResourceResponse(mimeType, null, new ByteArrayInputStream(body));
    }

    /** Marks the entry as just used, which keeps it out of the next trim. */
    public static void touch(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Downloads url into entryFile through a temporary file, so a failed download never leaves a
     * partial entry. Returns null when the server does not answer 200 with an image of at most
     * MAX_ENTRY_BYTES.
     */
    public final File fetchInto(File entryFile, String url) throws IOException {
        File dir = this.cacheDir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create background cache directory");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            String contentType = connection.getContentType();
            if (contentType == null) {
                return null;
            }
            String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!mimeType.startsWith("image/")) {
                return null;
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = readAll(in, MAX_ENTRY_BYTES);
            }
            if (body == null || body.length == 0) {
                return null;
            }
            File tmp = new File(dir, entryFile.getName() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write((mimeType + "\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
            }
            if (!tmp.renameTo(entryFile)) {
                tmp.delete();
                throw new IOException("Unable to store background cache entry");
            }
            trim();
            return entryFile;
        } finally {
            connection.disconnect();
        }
    }

    /** Deletes the least recently used entries beyond MAX_ENTRIES. */
    public final void trim() {
        File[] files = this.cacheDir.listFiles();
        if (files == null || files.length <= MAX_ENTRIES) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = MAX_ENTRIES; i < files.length; i++) {
            files[i].delete();
        }
    }

    /** Reads the whole stream, or returns null once it is longer than limit bytes. */
    public static byte[] readAll(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > limit) {
                return null;
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
