// Stand-in for the APM-lite ("npth") crash SDK's settings reader: an int value at
// group -> section -> name, kept in the SDK's SharedPreferences file (one JSON object per group).
package m1;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class SettingsReader {
    private SettingsReader() {
    }

    /** Returns 0 when the setting, its section or the context is missing. */
    public static int getInt(String group, String section, String name) {
        Context context = com.ralnevan.lite.f_2.a;
        if (context == null) {
            return 0;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("npth_settings", Context.MODE_PRIVATE);
            String json = prefs.getString(group, null);
            if (json == null) {
                return 0;
            }
            JSONObject sectionObject = new JSONObject(json).optJSONObject(section);
            return sectionObject != null ? sectionObject.optInt(name, 0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
