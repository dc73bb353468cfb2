package app.integrity;

/**
 * Verdict of one device-binding attempt (ClientIntegrityBinder.parse): Bound, Retryable,
 * ReauthRequired, UpgradeRequired or Blocked.
 */
public sealed interface IntegrityResult permits Bound, Retryable, ReauthRequired, UpgradeRequired, Blocked {
}
