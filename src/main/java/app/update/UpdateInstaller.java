package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import androidx.activity.p_2;

import app.bridge.Callback;
import app.integrity.RequestSigner;
import app.integrity.SignedRequestFactory;
import app.rtc.PermissionProbe;
import app.ui.HostActivity;

import app.update.j_2;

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

import k3.a0_2;
import k3.b0_2;
import k3.c0_2;
import k3.s_2;
import k3.v_2;
import k3.w_2;
import k3.y_2;

/**
 * Downloads the update APK from an allowlisted CDN location, verifies its
 * SHA-256 while streaming it to a file, and reports failures to analytics
 * and to the user.
 */
public final class UpdateInstaller {

    /**
     * Holds one shared analytics instance for the whole process. reportError calls the static
     * com.ralnevan.lite.d_2.z instead.
     */
    public static final com.ralnevan.lite.d_2 analytics = new com.ralnevan.lite.d_2();
    public static volatile File cacheDir;
    public static volatile WeakReference weakRef;

    /**
     * SHA-256 fingerprints of the certificates that signed the package.
     */
    public static Set getSigningHashes(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        // signingInfo and signatures are filled in only when the PackageInfo was requested with
        // GET_SIGNING_CERTIFICATES or GET_SIGNATURES. Otherwise this reaches the fallback return.
        Signature[] signers;
        // From API 28, getApkContentsSigners gives the signers of the installed APK contents.
        // Older releases only offer the signatures array.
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
        if (signers != null && signers.length != 0) {
            ArrayList hashes = new ArrayList<>(signers.length);
            for (Signature signature : signers) {
                // Each certificate is hashed on its own, so a package with two signers yields two
                // fingerprints.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                hashes.add(d3.j_2.H0(digest, AccessResult.signerHexFormat));
            }
            return l2.m_2.e1(hashes);
        }
        return l2.q_2.a;
    }

    public final String allowedOrigins;
    public final RequestSigner fileCache;
    public final Callback uiExecutor;
    public final Context context;
    public final w_2 httpClient;
    public final String siteUrl;

    public UpdateInstaller(HostActivity activity) {
        w_2 baseClient = new w_2(new v_2());
        Context applicationContext = activity.getApplicationContext();
        SignedRequestFactory requestFactory = new SignedRequestFactory(new PermissionProbe(applicationContext, 2), null, 14);
        PermissionProbe activityProbe = new PermissionProbe(activity, 4);
        this.context = activity;
        this.siteUrl = "https://site.example";
        this.allowedOrigins = "https://download.site.example:443";
        this.fileCache = requestFactory;
        this.uiExecutor = activityProbe;
        // Derived client with its own settings and timeouts for the APK download.
        v_2 builder = baseClient.a();
        builder.j = k3.k_2.b;
        builder.h = false;
        builder.i = false;
        TimeUnit unit = TimeUnit.SECONDS;
        builder.x = l3.b_2.b("timeout", 15L, unit);
        builder.y = l3.b_2.b("timeout", 120L, unit);
        this.httpClient = new w_2(builder);
    }

    /**
     * Follows the {@code Location} of a redirect response once, only to an https
     * URL on port 443 under the release path whose host is listed in
     * {@link #allowedOrigins}, and downloads the APK from there.
     *
     * @return the verified file, or {@code null} when the location is rejected or the download fails
     */
    public final File downloadFromRedirect(a0_2 resp, File cacheDir, String expectedSha) throws IOException, NoSuchAlgorithmException {
        String location = a0_2.a(resp, "Location");
        s_2 locUrl = null;
        if (location != null) {
            String origins = this.allowedOrigins;
            s_2 candidate = j_2.s(e3.m_2.I1(location).toString());
            if (candidate != null && candidate.i) {
                int port = candidate.e;
                // The candidate must keep port 443 and the other checks named in the method
                // comment, or no download happens.
                if (port == 443 && candidate.e().length() <= 0 && candidate.a().length() <= 0 && candidate.g == null
                        && e3.m_2.z1(candidate.b(), "/isle/releases/android/", false)) {
                    // allowedOrigins is a comma-separated list. Each entry is trimmed, and empty
                    // entries from stray commas are dropped.
                    Iterable parts = (Iterable) e3.m_2.w1(origins, new char[]{','});
                    ArrayList trimmed = new ArrayList<>(d3.j_2.z0(parts));
                    for (String part : (Iterable<String>) parts) {
                        trimmed.add(e3.m_2.I1(part).toString());
                    }
                    ArrayList nonEmpty = new ArrayList<>();
                    for (Object origin : trimmed) {
                        if (((String) origin).length() > 0) {
                            nonEmpty.add(origin);
                        }
                    }
                    if (!nonEmpty.isEmpty()) {
                        // Every configured origin must be a plain https host on port 443, else nothing is allowed.
                        ArrayList hosts = new ArrayList<>(d3.j_2.z0(nonEmpty));
                        boolean originsValid = true;
                        for (String origin : (ArrayList<String>) nonEmpty) {
                            // A wildcard anywhere in any entry discards the whole list rather than
                            // skipping that one entry.
                            if (e3.m_2.a1(origin, '*')) {
                                originsValid = false;
                                break;
                            }
                            s_2 originUrl = j_2.s(origin);
                            if (originUrl == null || !originUrl.i) {
                                originsValid = false;
                                break;
                            }
                            int originPort = originUrl.e;
                            if (originPort != 443 || originUrl.e().length() > 0 || originUrl.a().length() > 0
                                    || !Objects.equals(originUrl.b(), "/")) {
                                originsValid = false;
                                break;
                            }
                            List query = originUrl.f;
                            String queryString;
                            if (query == null) {
                                queryString = null;
                            } else {
                                StringBuilder builder = new StringBuilder();
                                j_2.x(query, builder);
                                queryString = builder.toString();
                            }
                            if (queryString != null || originUrl.g != null) {
                                originsValid = false;
                                break;
                            }
                            // Hosts are compared as exact (host, port) pairs. A subdomain of an
                            // allowed host does not match.
                            hosts.add(new k2.a_2(originUrl.d, Integer.valueOf(originPort)));
                        }
                        if (originsValid) {
                            Set allowedHosts = l2.m_2.e1(hosts);
                            if (allowedHosts.contains(new k2.a_2(candidate.d, Integer.valueOf(port)))) {
                                locUrl = candidate;
                            }
                        }
                    }
                }
            }
        }
        if (locUrl == null) {
            // One reason covers every rejection, whether the header is missing, the URL is
            // unparsable or malformed, or the host is not allowed.
            reportError("second_hop_policy", "location_rejected", null, "candidate_cdn");
            return null;
        }
        y_2 b = new y_2();
        b.a = locUrl;
        b.c();
        b.d("Accept", "application/vnd.android.package-archive");
        i.w_2 hop2 = b.b();

        // The response stays open until downloadApk has read the whole body, and it is closed
        // afterwards even when reading throws.
        try (a0_2 blob = httpClient.b(hop2).f()) {
            if (blob.d != 200) {
                int sc = blob.d;
                // Any non-200 status ends the attempt, so a second redirect is never followed. A
                // 3xx gets its own reason so that redirect chains can be told apart from server
                // errors.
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
        // The http_code extra is added only when a status is known.
        Map extras = e3.i_2.S0(
            new k2.a_2("action", action),
            new k2.a_2("reason", reason),
            new k2.a_2("host_category", hostCategory)
        );
        if (status != null) {
            extras.put("http_code", status);
        }
        // When there is no status, the log line shows 0 in its place.
        int shown = status != null ? status.intValue() : 0;
        Log.w(
            "UpdateInstaller",
            "APK download failed "
                + "action=" + action
                + " reason=" + reason
                + " status=" + shown
                + " host_category=" + hostCategory
        );
        com.ralnevan.lite.d_2.z("update_error", extras);
        // Only a hash mismatch gets the distinct user message. Every other failure shows the retry
        // message.
        String userMsg = Objects.equals(reason, "sha256_mismatch")
            ? "安装包校验失败，请联系客服"
            : "更新下载失败，请稍后重试";
        showMessage(userMsg);
    }

    /**
     * Does nothing unless the context is a HostActivity. Posting through runOnUiThread lets this
     * be called from the download thread.
     */
    public final void showMessage(String message) {
        Context ctx = context;
        Activity activity = null;
        if (ctx instanceof HostActivity) {
            activity = (HostActivity) ctx;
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
            a0_2 resp,
            File dst,
            String expectedSha,
            String hostCategory) throws IOException, NoSuchAlgorithmException {
        c0_2 body = resp.g;
        int status = resp.d;

        if (body == null) {
            reportError("download_body", "body_missing", status, hostCategory);
            return null;
        }
        // The bytes written to the file and the bytes hashed are the same buffer slices, so the
        // digest covers exactly what was stored.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = ((b0_2) body).c.y()) {
            // FileOutputStream truncates dst, so an older file at that path is replaced.
            try (FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    md.update(buffer, 0, read);
                }
            }
        }
        byte[] digest = md.digest();
        String actual = d3.j_2.H0(digest, AccessResult.digestHexFormat);
        // actual uses digestHexFormat, so expectedSha must come in that same hex form.
        if (!e3.m_2.e1(actual, expectedSha)) {
            // The file is deleted before reporting, so a rejected APK never stays at dst.
            dst.delete();
            reportError("hash_verify", "sha256_mismatch", status, hostCategory);
            return null;
        }
        return dst;
    }

}
