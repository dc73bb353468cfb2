/*
 * Holds one integrity reading of the app and renders it in two ways: the signature check, the
 * device checks, the app and WebView version data, and a debug flag. signalsCsv folds the
 * signature's actual SHA-256 set into a normalized comma list through the Trim, IsNotEmpty and
 * Lowercase function objects. signalMap builds a five-field status map whose reason values are all
 * members of BridgeEvents.KNOWN_REASONS. equals, hashCode and toString cover all seven fields.
 */
package app.integrity;

import app.crash3.CrashUtils;
import kotlin.Pair;
import app.util.HashUtil;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class ClientIntegritySnapshot {

    public final SignatureCheckResult signature;
    public final DeviceIntegrity deviceIntegrity;
    public final String appVersion;
    public final int versionCode;
    public final String webViewPackageName;
    public final String webViewVersion;
    public final boolean debugBuild;

    /**
     * Only appVersion is checked for null here. signature and deviceIntegrity are dereferenced by
     * signalsCsv, signalMap and hashCode, so they must be set. debugBuild always starts as false.
     */
    public ClientIntegritySnapshot(
            SignatureCheckResult signature,
            DeviceIntegrity deviceIntegrity,
            String appVersion,
            int versionCode,
            String webViewPackageName,
            String webViewVersion) {
        CrashUtils.checkParameterNotNull(appVersion, "appVersion");
        this.signature = signature;
        this.deviceIntegrity = deviceIntegrity;
        this.appVersion = appVersion;
        this.versionCode = versionCode;
        this.webViewPackageName = webViewPackageName;
        this.webViewVersion = webViewVersion;
        this.debugBuild = false;
    }

    public final String signalsCsv() throws IOException {
        // The sequence is lazy: each hash is trimmed, dropped if it is then empty, lowercased and
        // deduplicated in a single pass when joinToString runs. For example, [" AB ", "ab", " "]
        // gives "ab".
        Sequence source = CollectionsKt.asSequence(this.signature.actualSha256Set);
        Sequence trimmed = SequencesKt.map(source, TrimFunction.instance);
        Sequence nonEmpty = SequencesKt.filter(trimmed, IsNotEmptyFunction.instance);
        Sequence lowered = SequencesKt.map(nonEmpty, LowercaseFunction.instance);
        Sequence processed = SequencesKt.distinct(lowered);
        // A limit of -1 means no truncation, so the "..." marker never appears. An empty set
        // yields "".
        return SequencesKt.joinToString(processed, ",", "", "", -1, "...", null);
    }

    public final Map signalMap() {
        // A LinkedHashSet keeps signature_invalid first. It collapses repeated device signals
        // while keeping their first-seen order.
        Set destination = new LinkedHashSet();
        if (!this.signature.valid) {
            destination.add("signature_invalid");
        }
        destination.addAll(this.deviceIntegrity.signals);
        Pair[] pairs = new Pair[5];
        pairs[0] = new Pair("feature", "android_integrity");
        // status, reason and signal all derive from this one set. With no signals and a valid
        // signature the three values are ok, none and none.
        pairs[1] = new Pair("status", destination.isEmpty() ? "ok" : "risk_signal");
        pairs[2] = new Pair("protocol_version", 2);
        String str = "none";
        // An invalid signature takes precedence, then any device signal gives soft_signal, and
        // otherwise the reason is none. For example, a valid signature with signals ["x", "y"]
        // gives status risk_signal, reason soft_signal and signal "x,y".
        pairs[3] = new Pair("reason", this.signature.valid ? (destination.isEmpty() ^ true ? "soft_signal" : str) : "signature_invalid");
        String joinToString = CollectionsKt.joinToString(CollectionsKt.toList(destination), ",", "", "", -1, "...", null);
        // An empty join falls back to "none", so the signal field is never an empty string, even
        // when the set holds only "".
        if (joinToString.length() != 0) {
            str = joinToString;
        }
        pairs[4] = new Pair("signal", str);
        return MapsKt.mapOf(pairs);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClientIntegritySnapshot)) {
            return false;
        }
        ClientIntegritySnapshot otherClientIntegritySnapshot = (ClientIntegritySnapshot) other;
        if (!CrashUtils.equalsNullSafe(this.signature, otherClientIntegritySnapshot.signature)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.deviceIntegrity, otherClientIntegritySnapshot.deviceIntegrity)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.appVersion, otherClientIntegritySnapshot.appVersion)) {
            return false;
        }
        if (this.versionCode != otherClientIntegritySnapshot.versionCode) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.webViewPackageName, otherClientIntegritySnapshot.webViewPackageName)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.webViewVersion, otherClientIntegritySnapshot.webViewVersion)) {
            return false;
        }
        if (this.debugBuild != otherClientIntegritySnapshot.debugBuild) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The fields are folded in the same order that equals compares them. Each step takes the
        // previous result and 31.
        int result = this.signature.hashCode() * 31;
        int result2 = (this.deviceIntegrity.hashCode() + result) * 31;
        int result3 = HashUtil.hashString(this.appVersion, result2, 31);
        int result4 = HashUtil.hashInt(this.versionCode, result3, 31);
        int result5 = HashUtil.hashString(this.webViewPackageName, result4, 31);
        int result6 = HashUtil.hashString(this.webViewVersion, result5, 31);
        return Boolean.hashCode(this.debugBuild) + result6;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ClientIntegritySnapshot(signature=");
        sb.append(this.signature);
        sb.append(", deviceIntegrity=");
        sb.append(this.deviceIntegrity);
        sb.append(", appVersion=");
        sb.append(this.appVersion);
        sb.append(", versionCode=");
        sb.append(this.versionCode);
        sb.append(", webViewPackageName=");
        sb.append(this.webViewPackageName);
        sb.append(", webViewVersion=");
        sb.append(this.webViewVersion);
        sb.append(", debugBuild=");
        sb.append(this.debugBuild);
        sb.append(")");
        return sb.toString();
    }
}
