/*
 * Fetches an update APK in a second request and checks it against an expected SHA-256.
 * downloadFromRedirect takes a first-hop redirect response and accepts its Location only if it
 * matches the release path prefix and a host in allowedOrigins. It then issues a GET on the
 * dedicated httpClient built in the constructor and hands a 200 response to downloadApk, which
 * streams the body into a file while hashing it. Each failure path goes through reportError, which
 * logs, sends an update_error event and has showMessage post a user message on the activity's UI
 * thread. getSigningHashes is a separate static helper that fingerprints the package's signing
 * certificates.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import androidx.activity.p_2;
import androidx.appcompat.app.AppCompatActivity;

import app.integrity.RequestSigner;
import app.integrity.SignedRequestFactory;
import app.rtc.PermissionProbe;

import com.ralnevan.lite.AppSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the update APK from an allowlisted CDN location, verifies its
 * SHA-256 while streaming it to a file, and reports failures to analytics
 * and to the user.
 */
public final class UpdateInstaller {

    /**
     * Holds one shared analytics instance for the whole process. reportError calls the static
     * AppSupport.reportEvent instead.
     */
    public static final AppSupport analytics = new AppSupport();
    public static volatile File cacheDir;
    public static volatile WeakReference weakRef;

    /**
     * SHA-256 fingerprints of the certificates that signed the package.
     */
    public static Set getSigningHashes(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        Signature[] signers;
        // From API 28 the signers come from signingInfo's APK content signers, and a null
        // signingInfo yields no signers; older releases read the signatures array directly.
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo != null) {
                signers = signingInfo.getApkContentsSigners();
            } else {
                signers = null;
            }
        } else {
            signers = info.signatures;
        }
        // A null or empty signer array returns an empty set instead of throwing. Otherwise each
        // certificate's bytes are digested with a fresh SHA-256 instance and joined with no
        // separator, prefix or postfix; a limit of -1 disables truncation.
        if (signers != null && signers.length != 0) {
            ArrayList hashes = new ArrayList<>(signers.length);
            for (Signature signature : signers) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                hashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", ValueMapper.BYTE_TO_HEX));
            }
            // toSet collapses identical fingerprints, so two signer entries with the same
            // certificate give one element.
            return CollectionsKt.toSet(hashes);
        }
        return kotlin.collections.SetsKt.emptySet();
    }

    /**
     * Comma-separated origin list that downloadFromRedirect parses again on every call.
     */
    public final String allowedOrigins;
    public final RequestSigner fileCache;
    public final Function0 uiExecutor;
    public final Context context;
    public final OkHttpClient httpClient;
    public final String siteUrl;

    /**
     * The activity itself is kept as context because showMessage needs an activity to reach the UI
     * thread; the application context only feeds the request factory's probe.
     */
    public UpdateInstaller(AppCompatActivity activity) {
        OkHttpClient baseClient = new OkHttpClient();
        Context applicationContext = activity.getApplicationContext();
        SignedRequestFactory requestFactory = new SignedRequestFactory(new PermissionProbe(applicationContext, 2));
        PermissionProbe activityProbe = new PermissionProbe(activity, 4);
        this.context = activity;
        this.siteUrl = "https://site.example";
        this.allowedOrigins = "https://download.site.example:443";
        this.fileCache = requestFactory;
        this.uiExecutor = activityProbe;
        // Derived client with its own settings and timeouts for the APK download.
        OkHttpClient.Builder builder = baseClient.newBuilder();
        // With no cookies and no automatic redirects, a 3xx on the download request comes back to
        // downloadFromRedirect, which reports it instead of following an unchecked Location.
        builder.cookieJar(CookieJar.NO_COOKIES);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        TimeUnit unit = TimeUnit.SECONDS;
        // Connecting may take up to 15 s; the 120 s read timeout applies to each read operation,
        // not to the whole transfer.
        builder.connectTimeout(15L, unit);
        builder.readTimeout(120L, unit);
        this.httpClient = builder.build();
    }

    /**
     * Follows the {@code Location} of a redirect response once, only to an https
     * URL on port 443 under the release path whose host is listed in
     * {@link #allowedOrigins}, and downloads the APK from there.
     *
     * @return the verified file, or {@code null} when the location is rejected or the download fails
     */
    public final File downloadFromRedirect(Response resp, File cacheDir, String expectedSha) throws IOException, NoSuchAlgorithmException {
        // A missing Location header leaves locUrl null and ends in a location_rejected report.
        String location = resp.header("Location");
        HttpUrl locUrl = null;
        if (location != null) {
            String origins = this.allowedOrigins;
            // The header is trimmed before parsing; HttpUrl.parse returns null for relative or
            // non-http(s) values, so those never pass.
            HttpUrl candidate = HttpUrl.parse(StringsKt.trim((CharSequence) location).toString());
            if (candidate != null && candidate.isHttps()) {
                int port = candidate.port();
                if (port == 443 && candidate.encodedUsername().length() <= 0 && candidate.encodedPassword().length() <= 0 && candidate.fragment() == null
                        && StringsKt.startsWith(candidate.encodedPath(), "/isle/releases/android/", false)) {
                    // Entries are trimmed and blanks dropped, so "a, ,b" yields two origins, while
                    // an empty or all-comma string yields none and every location is rejected.
                    Iterable parts = (Iterable) StringsKt.split(origins, new char[]{','}, false, 0);
                    ArrayList trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
                    for (String part : (Iterable<String>) parts) {
                        trimmed.add(StringsKt.trim((CharSequence) part).toString());
                    }
                    ArrayList nonEmpty = new ArrayList<>();
                    for (Object origin : trimmed) {
                        if (((String) origin).length() > 0) {
                            nonEmpty.add(origin);
                        }
                    }
                    if (!nonEmpty.isEmpty()) {
                        // Every configured origin must be a plain https host on port 443, else nothing is allowed.
                        ArrayList hosts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nonEmpty, 10));
                        boolean originsValid = true;
                        for (String origin : (ArrayList<String>) nonEmpty) {
                            // A single bad entry invalidates the whole list rather than being
                            // skipped. Bad entries are a wildcard, non-https, a port other than
                            // 443, credentials, a path other than /, or a query or fragment.
                            if (StringsKt.contains(origin, '*', false)) {
                                originsValid = false;
                                break;
                            }
                            HttpUrl originUrl = HttpUrl.parse(origin);
                            if (originUrl == null || !originUrl.isHttps()) {
                                originsValid = false;
                                break;
                            }
                            int originPort = originUrl.port();
                            if (originPort != 443 || originUrl.encodedUsername().length() > 0 || originUrl.encodedPassword().length() > 0
                                    || !Objects.equals(originUrl.encodedPath(), "/")) {
                                originsValid = false;
                                break;
                            }
                            String queryString = originUrl.query();
                            if (queryString != null || originUrl.fragment() != null) {
                                originsValid = false;
                                break;
                            }
                            hosts.add(new Pair(originUrl.host(), Integer.valueOf(originPort)));
                        }
                        if (originsValid) {
                            Set allowedHosts = CollectionsKt.toSet(hosts);
                            // Only host and port are compared. Since both sides are fixed to 443,
                            // this is an exact host match with no subdomain widening.
                            if (allowedHosts.contains(new Pair(candidate.host(), Integer.valueOf(port)))) {
                                locUrl = candidate;
                            }
                        }
                    }
                }
            }
        }
        if (locUrl == null) {
            reportError("second_hop_policy", "location_rejected", null, "candidate_cdn");
            return null;
        }
        Request.Builder b = new Request.Builder();
        b.url(locUrl);
        b.get();
        // Accept asks for the APK media type; the response's Content-Type is never inspected, only
        // its status and the digest of its body.
        b.header("Accept", "application/vnd.android.package-archive");
        Request hop2 = b.build();

        // try-with-resources closes the response, and with it the body stream, on every return
        // path, including after downloadApk returns or throws.
        try (Response blob = httpClient.newCall(hop2).execute()) {
            // Only exactly 200 proceeds. For example, 206 is reported as http_error and 302 as
            // redirect_status_rejected, both with the status code attached.
            if (blob.code() != 200) {
                int sc = blob.code();
                boolean isRedirect = 300 <= sc && sc < 400;
                reportError(
                    "second_hop_http",
                    isRedirect ? "redirect_status_rejected" : "http_error",
                    sc,
                    "allowed_cdn"
                );
                return null;
            }
            return downloadApk(blob, cacheDir, expectedSha, "allowed_cdn");
        }
    }

    /**
     * Logs a failed download, sends it to analytics and shows a message to the user.
     */
    public final void reportError(
            String action,
            String reason,
            Integer status,
            String hostCategory) {
        Map extras = MapsKt.mutableMapOf(
            new Pair("action", action),
            new Pair("reason", reason),
            new Pair("host_category", hostCategory)
        );
        // Extras always carry action, reason and host_category; http_code is added only when a
        // status is known, while the log line prints 0 in its place.
        if (status != null) {
            extras.put("http_code", status);
        }
        int shown = status != null ? status.intValue() : 0;
        Log.w(
            "UpdateInstaller",
            "APK download failed "
                + "action=" + action
                + " reason=" + reason
                + " status=" + shown
                + " host_category=" + hostCategory
        );
        AppSupport.reportEvent("update_error", extras);
        // sha256_mismatch gets its own message directing the user to support; every other reason
        // shows a generic retry-later message.
        String userMsg = Objects.equals(reason, "sha256_mismatch")
            ? "安装包校验失败，请联系客服"
            : "更新下载失败，请稍后重试";
        showMessage(userMsg);
    }

    /**
     * Only an AppCompatActivity context can show the message; any other context returns silently.
     * Posting through runOnUiThread lets reportError be called from a worker thread.
     */
    public final void showMessage(String message) {
        Context ctx = context;
        Activity activity = null;
        if (ctx instanceof AppCompatActivity) {
            activity = (AppCompatActivity) ctx;
        }
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new p_2(activity, 19, message));
    }

    /**
     * Stream body into {@code dst}, update sha256 incrementally, reject mismatch.
     *
     * @return verified file, or {@code null} when the body is missing or the sha256 does not match
     */
    public final File downloadApk(
            Response resp,
            File dst,
            String expectedSha,
            String hostCategory) throws IOException, NoSuchAlgorithmException {
        ResponseBody body = resp.body();
        // The status is read before the body check so that a body_missing report still carries the
        // HTTP code.
        int status = resp.code();

        if (body == null) {
            reportError("download_body", "body_missing", status, hostCategory);
            return null;
        }
        // The same bytes are written and digested in one pass, so the hash describes exactly what
        // lands in dst without rereading the file.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = body.byteStream()) {
            try (FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[8192];
                // With a non-empty buffer, InputStream.read blocks until data arrives or returns
                // -1 at end of stream, so the > 0 test ends the loop only at end of stream.
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    md.update(buffer, 0, read);
                }
            }
        }
        byte[] digest = md.digest();
        String actual = ArraysKt.joinToString(digest, "", "", "", -1, "...", ValueMapper.BYTE_TO_HEX_DEFAULT);
        // Comparison ignores case, so an expected digest string written in upper case still
        // matches; a null expectedSha never matches and takes the mismatch path.
        if (!StringsKt.equals(actual, expectedSha, true)) {
            // The mismatched file is removed from dst before the error is reported; delete's
            // boolean result is not checked.
            dst.delete();
            reportError("hash_verify", "sha256_mismatch", status, hostCategory);
            return null;
        }
        return dst;
    }

}
