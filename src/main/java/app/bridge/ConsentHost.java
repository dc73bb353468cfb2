package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.activity.b_2;

import app.consent.PrivacyConsentStore;
import app.crash3.CrashUtils;
import app.util.HashUtil;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the "privacy" bridge module. The accepted policy version is kept where
 * PrivacyConsentStore reads it; accept then runs the consent follow-up and decline closes the app.
 */
public final class ConsentHost {
    /**
     * The policy version the page shows now, the newest entry of PrivacyConsentStore.policyVersions.
     */
    public static final String currentPolicyVersion = "2026-08-13";
    public final SharedPreferences prefs;
    public final PrivacyConsentStore store;
    public final Function0 onAccept;
    public final Function0 onDecline;

    public ConsentHost(Context context, Function0 onAccept, Function0 onDecline) {
        this.store = new PrivacyConsentStore(context);
        this.prefs = this.store.prefs;
        this.onAccept = onAccept;
        this.onDecline = onDecline;
    }

    public final String handlePrivacyMethod(String method, JSONObject params) throws JSONException {
        if (CrashUtils.equalsNullSafe(method, "getStatus")) {
            String accepted = this.prefs.getString("accepted_policy_version", null);
            Object data = new JSONObject().put("accepted", this.store.isPolicyAccepted())
                    .put("acceptedVersion", accepted == null ? JSONObject.NULL : accepted)
                    .put("policyVersion", currentPolicyVersion);
            return b_2.f(HashUtil.jsonOf("ok", true), "data", data, "toString(...)");
        }
        if (CrashUtils.equalsNullSafe(method, "accept")) {
            // Written synchronously, so the consent is on disk before the follow-up starts.
            if (!this.prefs.edit().putString("accepted_policy_version", currentPolicyVersion).commit()) {
                return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Failed to store privacy consent", null);
            }
            this.onAccept.invoke();
            Object data = new JSONObject().put("accepted", true).put("acceptedVersion", currentPolicyVersion);
            return b_2.f(HashUtil.jsonOf("ok", true), "data", data, "toString(...)");
        }
        if (CrashUtils.equalsNullSafe(method, "decline")) {
            this.onDecline.invoke();
            return b_2.f(HashUtil.jsonOf("ok", true), "data", JSONObject.NULL, "toString(...)");
        }
        return CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unsupported privacy method: ".concat(method), null);
    }
}
