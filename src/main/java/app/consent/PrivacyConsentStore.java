/*
 * Reports whether the accepted policy version stored in a private preferences file is one of the
 * versions in policyVersions.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import app.crash3.CrashUtils;

public final class PrivacyConsentStore {

    public static final Set policyVersions = CrashUtils.toSetOf(new String[]{"2026-08-13", "2026-08-11"});
    public final SharedPreferences prefs;

    public PrivacyConsentStore(Context context) {
        // Using the application context keeps the store from holding a reference to an activity.
        this.prefs = context.getApplicationContext().getSharedPreferences("privacy_consent", Context.MODE_PRIVATE);
    }

    public final boolean isPolicyAccepted() {
        String accepted = this.prefs.getString("accepted_policy_version", null);
        Set versions = policyVersions;
        // True only when the stored value matches a listed version; a different version fails the
        // check.
        return versions.contains(accepted);
    }
}
