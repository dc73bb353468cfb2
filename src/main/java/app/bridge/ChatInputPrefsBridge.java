/*
 * Serves two chat input settings, pushToTalk and returnKeySends, from a private SharedPreferences
 * file. Each call is answered with a JSON string, either {"ok":true,"data":...} or an error built
 * by CrashUtils.buildErrorResponse.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash3.CrashUtils;

public final class ChatInputPrefsBridge {
    /**
     * Opened once in the constructor under the name chat_input_prefs; every read and write goes
     * through it.
     */
    public final SharedPreferences prefs;

    public ChatInputPrefsBridge(Context context) {
        this.prefs = context.getSharedPreferences("chat_input_prefs", Context.MODE_PRIVATE);
    }

    /** Handles the getPrefs and setPrefs bridge calls and returns the JSON response. */
    public final String handleRequest(String method, JSONObject params) throws JSONException {
        String response;
        if (CrashUtils.equalsNullSafe(method, "getPrefs")) {
            JSONObject data = new JSONObject();
            // Unset keys read as false, so a fresh install reports both settings off.
            data.put("pushToTalk", this.prefs.getBoolean("pushToTalk", false));
            data.put("returnKeySends", this.prefs.getBoolean("returnKeySends", false));
            JSONObject envelope = new JSONObject();
            envelope.put("ok", true);
            envelope.put("data", data);
            response = envelope.toString();
        } else if (CrashUtils.equalsNullSafe(method, "setPrefs")) {
            // Changes stay in the editor until apply, so the early error return below leaves the
            // stored values untouched.
            SharedPreferences.Editor editor = this.prefs.edit();
            boolean hasPushToTalk = params.has("pushToTalk");
            if (hasPushToTalk) {
                // getBoolean throws JSONException for a value that is neither a boolean nor a
                // true/false string; the exception leaves the method before apply, so neither
                // field is saved.
                editor.putBoolean("pushToTalk", params.getBoolean("pushToTalk"));
            }
            boolean hasReturnKeySends = params.has("returnKeySends");
            if (hasReturnKeySends) {
                editor.putBoolean("returnKeySends", params.getBoolean("returnKeySends"));
            } else if (!hasPushToTalk) {
                return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "No supported field provided", null);
            }
            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply();
            JSONObject envelope = new JSONObject();
            envelope.put("ok", true);
            // On success, data is JSONObject.NULL, which serialises as null.
            envelope.put("data", JSONObject.NULL);
            response = envelope.toString();
        } else {
            // Any other method name, such as a misspelled getPref, gets an UNSUPPORTED error that
            // names it.
            response = CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unknown method: ".concat(method), null);
        }
        return response;
    }
}
