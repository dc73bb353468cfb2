/*
 * Turns a refused native bridge call into one security telemetry event. reportDenied maps each
 * free-form input onto a fixed vocabulary, with "unknown" for anything outside a list: the reason
 * through normalizeReason and KNOWN_REASONS, the module through KNOWN_MODULES, the method through
 * KNOWN_METHODS, and the page location down to one of three page labels. The eight resulting pairs
 * are handed to the shared TelemetryClient instance, which sends them in the background.
 */
package app.integrity;

import app.crash.Stability;
import app.crash.TelemetryClient;
import app.crash3.CrashUtils;
import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class BridgeEvents {

    /**
     * Reasons are accepted after trimming and lowercasing. Any other reason string is reported as
     * "unknown".
     */
    public static final Set KNOWN_REASONS =
            CrashUtils.toSetOf(
                    new String[] {
                        "none",
                        "signature_invalid",
                        "soft_signal",
                        "route_not_allowed",
                        "module_not_allowed",
                        "method_not_allowed",
                        "origin_not_allowed",
                        "local_signature_invalid"
                    });

    /**
     * Module names are matched after trimming and lowercasing, so " Media " is reported as
     * "media".
     */
    public static final Set KNOWN_MODULES =
            CrashUtils.toSetOf(
                    new String[] {
                        "auth",
                        "call",
                        "integrity",
                        "media",
                        "notifications",
                        "payment",
                        "sound",
                        "storage",
                        "voice"
                    });

    /**
     * Method names are matched after trimming only, with their case kept, because the entries are
     * camelCase. For example, "setsession" is reported as "unknown".
     */
    public static final Set KNOWN_METHODS =
            CrashUtils.toSetOf(
                    new String[] {
                        "getCapabilities",
                        "logout",
                        "pickImage",
                        "setRefreshToken",
                        "setSession",
                        "signedGet"
                    });

    public static void reportDenied(
            String location,
            String module,
            String method,
            String reason) {
        // Module, method and reason must be non-null. Location may be null and is treated as an
        // empty address.
        CrashUtils.checkParameterNotNull(module, "module");
        CrashUtils.checkParameterNotNull(method, "method");
        CrashUtils.checkParameterNotNull(reason, "reason");
        // The eight slots are filled in order, and mapOf keeps this order in the resulting map.
        Pair[] pairs = new Pair[8];
        pairs[0] = new Pair("feature", "android_integrity");
        pairs[1] = new Pair("action", "bridge_denied");
        pairs[2] = new Pair("stage", "native_bridge");
        pairs[3] = new Pair("status", "denied");
        String str = reason;
        pairs[4] = new Pair("reason", normalizeReason(str));
        String trimmed = StringsKt.trim((CharSequence) module).toString();
        String lowercase = trimmed.toLowerCase(Locale.ROOT);
        CrashUtils.checkExpressionValueIsNotNull(lowercase, "toLowerCase(...)");
        String moduleKey = KNOWN_MODULES.contains(lowercase) ? lowercase : null;
        if (moduleKey == null) {
            moduleKey = "unknown";
        }
        pairs[5] = new Pair("bridge_module", moduleKey);
        String trimmedName = StringsKt.trim((CharSequence) method).toString();
        String methodKey = null;
        if (KNOWN_METHODS.contains(trimmedName)) {
            methodKey = trimmedName;
        }
        if (methodKey == null) {
            methodKey = "unknown";
        }
        pairs[6] = new Pair("bridge_method", methodKey);
        // Only the path of the page is reported; an unparsable address counts as an empty path.
        Object result;
        try {
            if (location == null) {
                location = "";
            }
            URI uri = new URI(location);
            // getPath returns null for an opaque URI such as "mailto:x", which also ends up as an
            // empty path and the page "unknown".
            String path = uri.getPath();
            if (path == null) {
                path = "";
            }
            result = (Object) path;
        } catch (Throwable th) {
            result = (Object) CrashUtils.toFailure(th);
        }
        if (result instanceof Result.Failure) {
            result = (Object) "";
        }
        String path2 = (String) result;
        String pageName = "unknown";
        if (CrashUtils.equalsNullSafe(path2, "/app-login")) {
            pageName = "app_login";
        } else if (CrashUtils.equalsNullSafe(path2, "/app")
                || StringsKt.startsWith(path2, "/app/", false)) {
            pageName = "app";
        }
        pairs[7] = new Pair("page", pageName);
        Map rawFields = MapsKt.mapOf(pairs);
        Map keyAliases = TelemetryClient.rtcKeyAliases;
        Stability stabilities = Stability.SECURITY;
        TelemetryClient instance = TelemetryClient.instance;
        // When no TelemetryClient instance is set, the event is built and then dropped without
        // error.
        if (instance != null) {
            instance.sendInBackground(
                    stabilities,
                    "android_bridge_denied",
                    rawFields
            );
        }
    }

    public static String normalizeReason(String reason) {
        // Trimming and lowercasing with Locale.ROOT keeps the result independent of the device
        // locale. For example, " Signature_Invalid " gives "signature_invalid", while "expired"
        // gives "unknown".
        String trimmed = StringsKt.trim((CharSequence) reason).toString();
        String lowercase = trimmed.toLowerCase(Locale.ROOT);
        CrashUtils.checkExpressionValueIsNotNull(lowercase, "toLowerCase(...)");
        if (!KNOWN_REASONS.contains(lowercase)) {
            lowercase = null;
        }
        return lowercase != null ? lowercase : "unknown";
    }
}
