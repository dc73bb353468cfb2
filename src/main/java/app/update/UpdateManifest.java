/*
 * Holds one parsed update manifest and checks its ES256 signature. parse turns manifest text into
 * an instance, dropping non-string or blank text fields and rejecting text that lacks any of the
 * three required fields. verifySignature rebuilds the signed bytes through toJson, which passes a
 * map of the unsigned fields to thisNightJsonLiteral. That serializer sorts keys and escapes
 * through escapeJson, so the same field values always give the same ASCII bytes. equals, hashCode
 * and toString cover all eleven fields, including the signature fields.
 */
package app.update;

import android.util.Base64;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Update manifest with an optional signature over its canonical JSON form.
 *
 * The signature is ECDSA P-256 ({@code SHA256withECDSA}, {@code sig_alg="ES256"})
 * over the JSON produced by {@link #toJson()}: keys sorted, no whitespace.
 */
public final class UpdateManifest {

    public final String sha256;
    public final String minSupportedVersion;
    public final String apkUrl;
    public final String signedAt;
    public final String sigAlg;
    public final String releaseNotes;
    public final String releasedAt;
    public final String sig;
    public final String sigKeyId;
    public final String latestVersion;
    public final boolean force;

    /**
     * Stores the values as given; unlike parse, it does not check for null or blank fields.
     */
    public UpdateManifest(
        String latestVersion,
        String minSupportedVersion,
        String apkUrl,
        String sha256,
        String releaseNotes,
        boolean force,
        String releasedAt,
        String sigAlg,
        String sigKeyId,
        String sig,
        String signedAt
    ) {
        this.latestVersion = latestVersion;
        this.minSupportedVersion = minSupportedVersion;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.releaseNotes = releaseNotes;
        this.force = force;
        this.releasedAt = releasedAt;
        this.sigAlg = sigAlg;
        this.sigKeyId = sigKeyId;
        this.sig = sig;
        this.signedAt = signedAt;
    }

    /**
     * Reads the manifest JSON. Returns null when it is not a JSON object or when latest_version,
     * apk_url or sha256 is missing or blank; blank optional fields become null.
     */
    public static UpdateManifest parse(String text) {
        JSONObject json;
        try {
            // Any parse failure, including text that is not a JSON object, yields null instead of
            // an exception.
            json = new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
        // For example, {"latest_version":5,...} yields null here because a number is not a String,
        // and the whole manifest is then rejected.
        String latestVersion = optText(json, "latest_version");
        String apkUrl = optText(json, "apk_url");
        String sha256 = optText(json, "sha256");
        if (latestVersion == null || apkUrl == null || sha256 == null) {
            return null;
        }
        return new UpdateManifest(latestVersion, optText(json, "min_supported_version"), apkUrl, sha256,
                optText(json, "release_notes"), json.optBoolean("force", false), optText(json, "released_at"),
                optText(json, "sig_alg"), optText(json, "sig_key_id"), optText(json, "sig"), optText(json, "signed_at"));
    }

    private static String optText(JSONObject json, String key) {
        Object value = json.opt(key);
        // Non-string values, including JSON null, and whitespace-only strings both map to null, so
        // callers see a single absent case.
        if (!(value instanceof String) || StringsKt.isBlank((String) value)) {
            return null;
        }
        return (String) value;
    }

    public static String escapeJson(String s) {
        StringBuilder sb = (new StringBuilder());
        int i = 0;

        for(int length = s.length(); i < length; ++i) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\b') {
                sb.append("\\b");
            } else if (c == '\f') {
                sb.append("\\f");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c >= 32 && c <= 126) {
                sb.append(c);
            } else {
                String next = String.format(Locale.ROOT, "\\u%04x", Arrays.copyOf(new Object[]{(int)c}, 1));
                sb.append(next);
            }
        }

        return sb.toString();
    }

    /**
     * Canonical JSON: map keys sorted, entries with non-string keys skipped, no whitespace.
     */
    public static String thisNightJsonLiteral(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            return "\"" + escapeJson((String)value) + "\"";
        } else if (value instanceof Boolean) {
            return (Boolean)value ? "true" : "false";
        } else if (value instanceof Number) {
            // Numbers use toString and are not normalized, so Integer 3 prints 3 and Double 3.0
            // prints 3.0, which gives different signed bytes.
            return ((Number)value).toString();
        } else if (value instanceof Map) {
            // TreeMap orders keys by String.compareTo, that is by UTF-16 code unit, so
            // release_notes sorts before released_at because '_' is below 'd'.
            TreeMap<Object, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
                Object key = entry.getKey();
                // Entries whose value is null are kept and rendered as null; only the key's type
                // decides whether an entry is skipped.
                Object entryValue = entry.getValue();
                if (key instanceof String) {
                    sorted.put(key, entryValue);
                }
            }

            boolean first = true;
            StringBuilder sb = (new StringBuilder("{"));

            for (Map.Entry<Object, Object> entry : sorted.entrySet()) {
                String key = (String)entry.getKey();
                Object entryValue = entry.getValue();
                if (!first) {
                    sb.append(",");
                }

                sb.append("\"");
                sb.append(escapeJson(key));
                sb.append("\":");
                sb.append(thisNightJsonLiteral(entryValue));
                first = false;
            }

            return sb.append("}").toString();
        } else if (value instanceof Iterable) {
            boolean first = true;
            StringBuilder sb2 = (new StringBuilder("["));

            for (Object item : (Iterable<?>)value) {
                if (!first) {
                    sb2.append(",");
                }

                first = false;
                sb2.append(thisNightJsonLiteral(item));
            }

            return sb2.append("]").toString();
        } else {
            // Any other type is written as its toString result, escaped and quoted.
            return "\"" + escapeJson(value.toString()) + "\"";
        }
    }

    /**
     * @return {@code true} when the embedded public key is blank or the ES256 signature
     *   over {@link #toJson()} verifies; {@code false} when the signature or algorithm
     *   is missing, the algorithm is not ES256, or verification fails.
     */
    public boolean verifySignature() {
        // Decoded below as an X.509-encoded EC public key through X509EncodedKeySpec and
        // KeyFactory "EC".
        String pk = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEkQmhQxLDYqNnsaGANWzeyIlrs8EARAhVuvHWYtgrAbZ+Xruek0EqH6WUWxXHrpnMesRZm1CLjZxKoJzdTkEQYg==";
        if (StringsKt.isBlank(pk)) {
            return true;
        }
        String s = sig;
        // Both sig and sig_alg must be present and non-blank, otherwise the result is false. ES256
        // is matched ignoring case, so es256 also passes.
        if (s != null && !StringsKt.isBlank(s) && sigAlg != null && !StringsKt.isBlank(sigAlg)) {
            if (!StringsKt.equals(sigAlg, "ES256", true)) {
                return false;
            }
            // The key id must match only when an expected key id is configured.
            if (!StringsKt.isBlank("")) {
                if (!Objects.equals(sigKeyId, "")) {
                    return false;
                }
            }
            try {
                // The signed bytes are the canonical toJson form, which leaves out sig, sig_alg,
                // sig_key_id and signed_at. Because escapeJson emits only ASCII, the UTF-8 bytes
                // match the characters one for one.
                byte[] signedBytes = toJson().getBytes(Charsets.UTF_8);
                // SHA256withECDSA expects a DER-encoded signature, so sig must be Base64 of that
                // form. Base64.decode throws on malformed input, and the catch turns that into
                // false.
                byte[] sigBytes = Base64.decode(s, Base64.DEFAULT);
                byte[] pubDer = Base64.decode(pk, Base64.DEFAULT);
                PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(pubDer));
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(pub);
                verifier.update(signedBytes);
                return verifier.verify(sigBytes);
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * force is always written, while null or blank optional fields are omitted, so a blank and a
     * missing release_notes sign identically. Insertion order does not matter because
     * thisNightJsonLiteral re-sorts: a minimal manifest serializes as
     * {"apk_url":...,"force":false,"latest_version":...,"sha256":...}.
     */
    public String toJson() {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("latest_version", latestVersion);
        p.put("apk_url", apkUrl);
        p.put("sha256", sha256);
        p.put("force", force);
        String minVersion2 = minSupportedVersion;
        if (minVersion2 != null && !StringsKt.isBlank(minVersion2)) {
            p.put("min_supported_version", minVersion2);
        }
        String note = releaseNotes;
        if (note != null && !StringsKt.isBlank(note)) {
            p.put("release_notes", note);
        }
        String at = releasedAt;
        if (at != null && !StringsKt.isBlank(at)) {
            p.put("released_at", at);
        }
        return thisNightJsonLiteral(p);
    }

    @Override
    public boolean equals(Object that) {
        // Compares every field including sig, sig_key_id and signed_at, so two manifests with the
        // same content but different signature values are unequal.
        if (this == that) {
            return true;
        }
        if (!(that instanceof UpdateManifest)) {
            return false;
        }
        UpdateManifest other = (UpdateManifest) that;
        if (!Objects.equals(this.latestVersion, other.latestVersion)) {
            return false;
        }
        if (!Objects.equals(this.minSupportedVersion, other.minSupportedVersion)) {
            return false;
        }
        if (!Objects.equals(this.apkUrl, other.apkUrl)) {
            return false;
        }
        if (!Objects.equals(this.sha256, other.sha256)) {
            return false;
        }
        if (!Objects.equals(this.releaseNotes, other.releaseNotes)) {
            return false;
        }
        if (this.force != other.force) {
            return false;
        }
        if (!Objects.equals(this.releasedAt, other.releasedAt)) {
            return false;
        }
        if (!Objects.equals(this.sigAlg, other.sigAlg)) {
            return false;
        }
        if (!Objects.equals(this.sigKeyId, other.sigKeyId)) {
            return false;
        }
        if (!Objects.equals(this.sig, other.sig)) {
            return false;
        }
        return Objects.equals(this.signedAt, other.signedAt);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier chain over the same fields as equals, in the same order.
        // Null optional fields add 0, and force adds 1231 or 1237, the values Boolean.hashCode
        // uses.
        int r = this.latestVersion.hashCode() * 31;
        String m = this.minSupportedVersion;
        r += ((m != null) ? m.hashCode() : 0);
        r *= 31;
        r += this.apkUrl.hashCode();
        r = r * 31 + this.sha256.hashCode();
        String n = this.releaseNotes;
        r = r * 31 + ((n != null) ? n.hashCode() : 0);
        r = r * 31 + (this.force ? 1231 : 1237);
        String v = this.releasedAt;
        r = r * 31 + ((v != null) ? v.hashCode() : 0);
        String s = this.sigAlg;
        r = r * 31 + ((s != null) ? s.hashCode() : 0);
        String k = this.sigKeyId;
        r = r * 31 + ((k != null) ? k.hashCode() : 0);
        r *= 31;
        String g = this.sig;
        r += ((g != null) ? g.hashCode() : 0);
        r *= 31;
        String ts = this.signedAt;
        return r + ((ts != null) ? ts.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints every field including sig, with absent values shown as the text null.
        return "UpdateManifest(latestVersion=" + this.latestVersion + ", minSupportedVersion=" + this.minSupportedVersion + ", apkUrl=" + this.apkUrl + ", sha256=" + this.sha256 + ", releaseNotes=" + this.releaseNotes + ", force=" + this.force + ", releasedAt=" + this.releasedAt + ", sigAlg=" + this.sigAlg + ", sigKeyId=" + this.sigKeyId + ", sig=" + this.sig + ", signedAt=" + this.signedAt + ")";
    }

}
