/*
 * Three fixed sets of reason labels, built once in the static initializer: connect reasons, retry
 * reasons and renewal reasons. No label appears in more than one set, and the retry set holds the
 * closed and failure reasons that the event listener passes to retry.
 */
package app.realtime;

import java.util.Set;

import app.crash3.CrashUtils;

public abstract class EventCategories {

    public static final Set CONNECT_REASONS;

    public static final Set RETRY_REASONS;

    public static final Set RENEWAL_REASONS;

    static {
        CONNECT_REASONS = CrashUtils.toSetOf(new String[]{"session_set", "session_resume", "webview_attach", "start", "page_ready", "network", "idle_stale", "idle_stale_watchdog", "idle_trigger"});
        RETRY_REASONS = CrashUtils.toSetOf(new String[]{"retry", "closed", "failure", "error", "heartbeat_timeout", "heartbeat_suppressed", "heartbeat_recovering", "error_retry", "sink_poison_drop", "cooldown_wait", "cooldown_token", "token_error", "token_error_retry_after", "token_error_non_retryable", "background_idle", "grace_expired"});
        RENEWAL_REASONS = CrashUtils.toSetOf(new String[]{"token_renewal", "token_renew"});
    }
}
