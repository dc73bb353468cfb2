/*
 * Defines the closed vocabulary of stable error codes as one static set of strings. It covers
 * session changes, path and query validation, platform and version support, network and HTTP
 * outcomes, device binding and key state, token handling, and account state.
 */
package app.integrity;

import app.crash3.CrashUtils;
import java.util.Set;

public abstract class ErrorCodes {

    /**
     * Unlike the lookups in BridgeEvents, no helper here normalizes input. Membership is exact,
     * case-sensitive string equality, so "NETWORK" or " network" is not a member, while both
     * "none" and "unknown" are.
     */
    public static final Set KNOWN_CODES =
            CrashUtils.toSetOf(
                    new String[] {
                        "none",
                        "session_generation_changed",
                        "path_too_long",
                        "path_not_relative",
                        "control_character",
                        "invalid_uri",
                        "missing_path",
                        "path_not_allowed",
                        "invalid_query",
                        "invalid_query_encoding",
                        "query_key_not_allowed",
                        "duplicate_query_key",
                        "query_value_too_long",
                        "rtc_premium_unsupported_platform",
                        "rtc_premium_unsupported_app_version",
                        "endpoint_invalid",
                        "network",
                        "body_too_large",
                        "first_unauthorized",
                        "invalid_access_token",
                        "invalid_content_type",
                        "invalid_json_object",
                        "rate_limited",
                        "server_error",
                        "redirect_rejected",
                        "http_error",
                        "session_missing",
                        "unbound_device_binding",
                        "unbound_device_key",
                        "legacy_protocol_v1",
                        "missing_integrity_protocol",
                        "version_below_minimum",
                        "revoked_device_key",
                        "revoked_device_binding",
                        "nonce_replay",
                        "signature_input_mismatch",
                        "reauth_required",
                        "upgrade_required",
                        "blocked",
                        "invalid_refresh_token",
                        "missing_refresh_token",
                        "account_restricted",
                        "auth_retryable",
                        "token_store_failed",
                        "unknown"
                    });
}
