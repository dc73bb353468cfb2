/*
 * Function object that turns the outcome of a signed GET into one telemetry event. invoke takes
 * the action name and a SignedResponse, then derives a status label and a reason label from the
 * response. It collects these with fixed feature and protocol fields into an ordered map and
 * passes the map to the shared TelemetryClient for background sending. When no TelemetryClient
 * instance exists nothing is sent, and in either case invoke returns Unit.
 */
package app.integrity;

import app.crash.Stability;
import app.crash.TelemetryClient;
import app.crash3.CrashUtils;
import app.update.Analytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

import java.util.LinkedHashMap;

import java.util.Map;
import java.util.Set;

public final class SignedGetReporter extends FunctionReferenceImpl implements Function2 {
    public static final SignedGetReporter INSTANCE = new SignedGetReporter(2, ErrorCodes.class, "reportSignedGetResult", "reportSignedGetResult(Ljava/lang/String;Lcom/solmerel/isle/security/SignedGetResult;)V", 1);

    // Sends a telemetry event describing the outcome of a signed GET request.
    @Override
    public final Object invoke(Object first, Object second) {
        int ordinal;
        // The casts throw ClassCastException if invoke gets anything other than a String and a
        // SignedResponse.
        String action = (String) first;
        SignedResponse response = (SignedResponse) second;
        CrashUtils.checkParameterNotNull(action, "p0");
        CrashUtils.checkParameterNotNull(response, "p1");
        Set set = ErrorCodes.KNOWN_CODES;
        Map rtcKeyAliases = TelemetryClient.rtcKeyAliases;
        TelemetryClient telemetryClient = TelemetryClient.instance;
        // Without a telemetry client, the whole mapping is skipped.
        if (telemetryClient != null) {
            Stability stability = Stability.SECURITY;
            boolean isSuccess = response instanceof SuccessResult;
            Discarded discarded = Discarded.INSTANCE;
            String statusText = "reauth_required";
            String status;
            // Status is success for SuccessResult and discarded for the Discarded singleton.
            // Otherwise it is chosen by the error code's ordinal, and any other SignedResponse
            // type throws NoWhenBranchMatchedException.
            if (isSuccess) {
                status = "success";
            } else if (CrashUtils.equalsNullSafe(response, discarded)) {
                status = "discarded";
            } else {
                if (!(response instanceof ErrorResult)) {
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                ErrorResult err = (ErrorResult) response;
                ordinal = err.code.ordinal();
                // Ordinals 10, 11 and 16 give reauth_required; 0, 12, 14, 18 and 19 give blocked;
                // 13 gives retryable; 17 and 20 give upgrade_required. Every other ordinal falls
                // back to retryable.
                switch (ordinal) {
                    case 10:
                    case 11:
                        status = statusText;
                        break;
                    case 0:
                    case 12:
                    case 14:
                        status = "blocked";
                        break;
                    case 13:
                        status = "retryable";
                        break;
                    default:
                        switch (ordinal) {
                            case 16:
                                status = statusText;
                                break;
                            case 17:
                                status = "upgrade_required";
                                break;
                            case 18:
                            case 19:
                                statusText = "blocked";
                                status = statusText;
                                break;
                            case 20:
                                status = "upgrade_required";
                                break;
                            default:
                                status = "retryable";
                                break;
                        }
                }
            }
            String errorReason;
            if (isSuccess) {
                errorReason = "none";
            } else if (CrashUtils.equalsNullSafe(response, discarded)) {
                errorReason = "session_generation_changed";
            } else {
                if (!(response instanceof ErrorResult)) {
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                ErrorResult err = (ErrorResult) response;
                String reasonCode = err.reason;
                // A reason supplied on the error is kept only if it is in KNOWN_CODES. Otherwise
                // it is replaced by a label derived from the code's ordinal.
                if (reasonCode == null || !ErrorCodes.KNOWN_CODES.contains(reasonCode)) {
                    reasonCode = null;
                }
                if (reasonCode == null) {
                    // Ordinals without their own case, including 0, 16, 17 and 18, map to unknown.
                    // Example: ordinal 11 with reason foo (not in KNOWN_CODES) and httpStatus 401
                    // yields status reauth_required, reason invalid_refresh_token and http_status
                    // 401.
                    switch (err.code.ordinal()) {
                        case 10:
                            reasonCode = "missing_refresh_token";
                            break;
                        case 11:
                            reasonCode = "invalid_refresh_token";
                            break;
                        case 12:
                            reasonCode = "account_restricted";
                            break;
                        case 13:
                            reasonCode = "auth_retryable";
                            break;
                        case 14:
                            reasonCode = "token_store_failed";
                            break;
                        default:
                            reasonCode = "unknown";
                            break;
                        case 19:
                            reasonCode = "rtc_premium_unsupported_platform";
                            break;
                        case 20:
                            reasonCode = "rtc_premium_unsupported_app_version";
                            break;
                    }
                }
                errorReason = reasonCode;
            }
            // LinkedHashMap keeps keys in insertion order. protocol_version is always 2, and
            // http_status is added last, only for errors that carry a status.
            LinkedHashMap telemetryParams = new LinkedHashMap();
            telemetryParams.put("feature", "android_integrity");
            telemetryParams.put("protocol_version", 2);
            telemetryParams.put("action", action);
            telemetryParams.put("status", status);
            telemetryParams.put("reason", errorReason);
            if (response instanceof ErrorResult) {
                Integer httpStatus = ((ErrorResult) response).httpStatus;
                if (httpStatus != null) {
                    telemetryParams.put("http_status", httpStatus.intValue());
                }
            }
            telemetryClient.sendInBackground(stability, "android_integrity_signed_get", Analytics.sanitize(telemetryParams));
        }
        return Unit.INSTANCE;
    }

    public SignedGetReporter(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
