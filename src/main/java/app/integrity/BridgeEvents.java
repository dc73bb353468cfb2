package app.integrity;

import app.crash.Stability;
import app.crash.TelemetryClient;
import app.crash3.CrashUtils;
import core.KeyValue;
import core.ResultFailure;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import text.MapUtils;
import text.StringUtils;

/**
 * Reports denied bridge calls to telemetry. Every free-text field is mapped onto a fixed list, so
 * only listed values or "unknown" are sent.
 */
public abstract class BridgeEvents {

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
        // location may be null. module, method and reason must not be.
        CrashUtils.checkParameterNotNull(module, "module");
        CrashUtils.checkParameterNotNull(method, "method");
        CrashUtils.checkParameterNotNull(reason, "reason");
        KeyValue[] pairs = new KeyValue[8];
        pairs[0] = new KeyValue("feature", "android_integrity");
        pairs[1] = new KeyValue("action", "bridge_denied");
        pairs[2] = new KeyValue("stage", "native_bridge");
        pairs[3] = new KeyValue("status", "denied");
        String str = reason;
        pairs[4] = new KeyValue("reason", normalizeReason(str));
        String trimmed = StringUtils.trim(module).toString();
        String lowercase = trimmed.toLowerCase(Locale.ROOT);
        CrashUtils.checkNotNullValue(lowercase, "toLowerCase(...)");
        // Modules are trimmed and lowercased before the lookup, so " Auth " is reported as "auth".
        // Anything unlisted becomes "unknown".
        String moduleKey = KNOWN_MODULES.contains(lowercase) ? lowercase : null;
        if (moduleKey == null) {
            moduleKey = "unknown";
        }
        pairs[5] = new KeyValue("bridge_module", moduleKey);
        String trimmedName = StringUtils.trim(method).toString();
        String methodKey = null;
        // Methods are only trimmed, so this lookup is case-sensitive and "signedget" is reported
        // as "unknown".
        if (KNOWN_METHODS.contains(trimmedName)) {
            methodKey = trimmedName;
        }
        if (methodKey == null) {
            methodKey = "unknown";
        }
        pairs[6] = new KeyValue("bridge_method", methodKey);
        // Only the path of the page is reported; an unparsable address counts as an empty path.
        Object result;
        try {
            // A null location is parsed as "", whose path is "", so it ends as page "unknown".
            if (location == null) {
                location = "";
            }
            URI uri = new URI(location);
            String path = uri.getPath();
            if (path == null) {
                path = "";
            }
            result = (Object) path;
        } catch (Throwable th) {
            result = (Object) CrashUtils.toFailure(th);
        }
        if (result instanceof ResultFailure) {
            result = (Object) "";
        }
        String path2 = (String) result;
        String pageName = "unknown";
        // "/app" and anything under "/app/" map to "app". "/application" matches neither and stays
        // "unknown".
        if (CrashUtils.equalsNullSafe(path2, "/app-login")) {
            pageName = "app_login";
        } else if (CrashUtils.equalsNullSafe(path2, "/app")
                || StringUtils.startsWith(path2, "/app/", false)) {
            pageName = "app";
        }
        pairs[7] = new KeyValue("page", pageName);
        Map rawFields = MapUtils.mapOfPairs(pairs);
        Map keyAliases = TelemetryClient.rtcKeyAliases;
        Stability stabilities = Stability.SECURITY;
        TelemetryClient instance = TelemetryClient.instance;
        // With no telemetry client, the event is dropped without error.
        if (instance != null) {
            TelemetryClient.sendInBackground(
                    instance,
                    stabilities,
                    "android_bridge_denied",
                    rawFields
            );
        }
    }

    /**
     * For example, "Soft_Signal" becomes "soft_signal", and a value outside KNOWN_REASONS becomes
     * "unknown".
     */
    public static String normalizeReason(String reason) {
        String trimmed = StringUtils.trim(reason).toString();
        String lowercase = trimmed.toLowerCase(Locale.ROOT);
        CrashUtils.checkNotNullValue(lowercase, "toLowerCase(...)");
        if (!KNOWN_REASONS.contains(lowercase)) {
            lowercase = null;
        }
        return lowercase != null ? lowercase : "unknown";
    }
}
