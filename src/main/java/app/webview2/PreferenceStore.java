/*
 * Wraps a SharedPreferences instance and exposes it unchanged through a public final field.
 */
package app.webview2;

import android.content.SharedPreferences;

public final class PreferenceStore {
    public final SharedPreferences preferences;

    public PreferenceStore(SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
    }

}
