package app.bridge;

/**
 * Error codes a bridge reply carries in {"ok":false,"error":{"code",...}}. code is the upper-case
 * wire code; value holds the same string and is the name the auth and realtime code read it by.
 *
 * The declaration order is part of the contract: SessionRefresher, SignedRequestClient,
 * BridgeTask, SignedGetReporter and CallbackAction switch on ordinal(). INVALID_PARAMS must stay
 * 0, PERMISSION_DENIED 1, CANCELLED 2 and BUSY 3; 10 to 20 run from MISSING_REFRESH_TOKEN to
 * RTC_PREMIUM_UNSUPPORTED_APP_VERSION, with the client-integrity codes at 15 to 18.
 */
public enum ErrorCode {
    INVALID_PARAMS("INVALID_PARAMS"),
    PERMISSION_DENIED("PERMISSION_DENIED"),
    CANCELLED("CANCELLED"),
    BUSY("BUSY"),
    UNSUPPORTED("UNSUPPORTED"),
    IO_ERROR("IO_ERROR"),
    NETWORK_ERROR("NETWORK_ERROR"),
    UPLOAD_FAILED("UPLOAD_FAILED"),
    FOCUS_LOST("FOCUS_LOST"),
    BACKGROUND_BLOCKED("BACKGROUND_BLOCKED"),
    MISSING_REFRESH_TOKEN("MISSING_REFRESH_TOKEN"),
    INVALID_REFRESH_TOKEN("INVALID_REFRESH_TOKEN"),
    ACCOUNT_RESTRICTED("ACCOUNT_RESTRICTED"),
    AUTH_RETRYABLE("AUTH_RETRYABLE"),
    AUTH_TOKEN_STORE_FAILED("AUTH_TOKEN_STORE_FAILED"),
    CLIENT_INTEGRITY_RETRYABLE("CLIENT_INTEGRITY_RETRYABLE"),
    CLIENT_INTEGRITY_REAUTH_REQUIRED("CLIENT_INTEGRITY_REAUTH_REQUIRED"),
    CLIENT_INTEGRITY_UPGRADE_REQUIRED("CLIENT_INTEGRITY_UPGRADE_REQUIRED"),
    CLIENT_INTEGRITY_BLOCKED("CLIENT_INTEGRITY_BLOCKED"),
    RTC_PREMIUM_UNSUPPORTED_PLATFORM("RTC_PREMIUM_UNSUPPORTED_PLATFORM"),
    RTC_PREMIUM_UNSUPPORTED_APP_VERSION("RTC_PREMIUM_UNSUPPORTED_APP_VERSION");

    public final String code;
    public final String value;

    ErrorCode(String code) {
        this.code = code;
        this.value = code;
    }
}
