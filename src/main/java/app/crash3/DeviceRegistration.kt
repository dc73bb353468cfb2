package app.crash3

/**
 * What PushTokenSync registers for this install at POST /push/devices/register: the JPush
 * registration id (token), the install's device id and the notification permission
 * ("authorized" or "denied"). Two registrations are equal when these three match, so a changed
 * id or permission makes the cached sync stale.
 */
data class DeviceRegistration(
    val token: String,
    val deviceId: String,
    val permission: String,
) {
    val platform: String get() = "android"

    /** The JPush environment the registration id belongs to; release builds use production. */
    val environment: String get() = "production"

    val appVersion: String get() = "0.6.1"
}

/** The registration last synced, and the auth session (generation) it was synced under. */
data class SyncRecord(
    val sessionId: Long,
    val registration: DeviceRegistration,
)
