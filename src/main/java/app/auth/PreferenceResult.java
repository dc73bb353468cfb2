package app.auth;

/**
 * Common type of session_state reads: the parsed state or a failed read.
 */
public interface PreferenceResult {
}
