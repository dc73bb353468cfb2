/*
 * Runs string-named sound commands with JSON parameters and answers each one with a JSON string. A
 * success looks like {"ok":true,"data":...}, and an error is built by CrashUtils. The muted flag
 * is kept in preferences. The players map holds the MediaPlayer of each looping sound under its
 * id, so stopLoop or a later playLoop can stop and release it. One-shot sounds are never put in
 * the map; their completion listener releases them. Both play commands first check the ringer mode
 * and notification volume, and they skip playback when the device is silenced.
 */
package app.bridge

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import app.crash3.CrashUtils
import org.json.JSONException
import org.json.JSONObject

class SoundPlayer(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("sound_prefs", Context.MODE_PRIVATE)
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Only looping players live here, at most one per id, because playLoop calls stopAndRelease
     * before it stores a new one.
     */
    private val players = LinkedHashMap<String, MediaPlayer>()

    /**
     * A JSONException from getBoolean on a non-boolean 'muted' value is not caught here and
     * reaches the caller.
     */
    @Throws(JSONException::class)
    fun handleCommand(method: String, params: JSONObject): String {
        return when (method) {
            "setMuted" -> {
                if (params.has("muted")) {
                    // apply writes in the background, so the answer can return before the value is
                    // on disk; getMuted still sees the new value at once.
                    prefs.edit().putBoolean("notification_sound_muted", params.getBoolean("muted")).apply()
                    JSONObject().apply { put("ok", true); put("data", JSONObject.NULL) }.toString()
                } else {
                     CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing 'muted' boolean", null)
                }
            }
            "getMuted" -> {
                // Falls back to false when setMuted has never stored a value.
                JSONObject().apply {
                    put("ok", true)
                    put("data", JSONObject().apply { put("muted", prefs.getBoolean("notification_sound_muted", false)) })
                }.toString()
            }

            "stopLoop" -> {
                // optString never returns null, so a missing or unknown id fails the soundIds
                // check and takes the error branch.
                val id = params.optString("id").takeIf { it in soundIds }
                val key = id ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing or invalid 'id'", null)
                // Stopping an id with no running loop does nothing and still answers ok.
                stopAndRelease(key)
                JSONObject().apply { put("ok", true); put("data", JSONObject.NULL) }.toString()
            }
            "playLoop" -> {
                val id = params.optString("id").takeIf { it in soundIds }
                    ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing or invalid 'id'", null)

                // Silent or muted ringer: only stop a running loop
                if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
                    audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) {
                    // A silenced device is not an error: any loop already running for this id is
                    // stopped and the call succeeds without sound. For example,
                    // playLoop("ringtone") in vibrate mode just ends any ringing.
                    stopAndRelease(id)
                    return JSONObject().apply { put("ok", true); put("data", JSONObject.NULL) }.toString()
                }

                // Without this step, replacing the map entry would leave the earlier player
                // running and never released.
                stopAndRelease(id) // Stop previous if exists

                // getIdentifier returns 0 when no raw resource has this name, which is handled
                // just below.
                val resId = context.resources.getIdentifier(id, "raw", context.packageName)
                if (resId == 0) {
                    return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Resource not found: $id", null)
                }
                val mp = MediaPlayer()
                try {
                    mp.setAudioAttributes(attributesFor(id))
                    // The player is released before returning, so a resource that cannot be opened
                    // leaks nothing.
                    val afd = context.resources.openRawResourceFd(resId)
                        ?: return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Cannot open resource: $id", null).also { mp.release() }
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns;
                    // the finally block closes it even when setDataSource throws.
                    try { mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) } finally { afd.close() }
                    mp.isLooping = true
                    // prepare is synchronous, so start always runs on a prepared player.
                    mp.prepare()
                    mp.start()
                    // The player is stored only after start succeeds, so a failed start leaves no
                    // map entry behind.
                    players[id] = mp
                } catch (e: Exception) {
                    // Any failure during setup releases the native player before the error is
                    // returned.
                    mp.release()
                    return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "playLoop failed: ${e.message}", null)
                }
                JSONObject().apply { put("ok", true); put("data", JSONObject.NULL) }.toString()
            }
            "playOnce" -> {
                // Uses the same id check as playLoop. The silenced check below just answers ok,
                // because one-shot players are not tracked and there is nothing to stop.
                val id = params.optString("id").takeIf { it in soundIds }
                    ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing or invalid 'id'", null)
                if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
                    audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) {
                    return JSONObject().apply { put("ok", true); put("data", JSONObject.NULL) }.toString()
                }
                val resId = context.resources.getIdentifier(id, "raw", context.packageName)
                if (resId == 0) return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Resource not found: $id", null)
                val mp = MediaPlayer()
                try {
                    mp.setAudioAttributes(attributesFor(id))
                    val afd = context.resources.openRawResourceFd(resId)
                        ?: return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Cannot open resource: $id", null).also { mp.release() }
                    try { mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) } finally { afd.close() }
                    mp.isLooping = false
                    // One-shot players are never put in the map, so this listener is the only
                    // place that frees them.
                    mp.setOnCompletionListener { // listener for one-shot auto-release
                        it.stop(); it.release()
                    }
                    mp.prepare()
                    mp.start()
                } catch (e: Exception) {
                    mp.release()
                    return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "playOnce failed: ${e.message}", null)
                }
                JSONObject().apply { put("ok", true); put("data", JSONObject.NULL) }.toString()
            }
            else -> CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unknown method: $method", null)
        }
    }

    private fun stopAndRelease(id: String) {
        // remove returns null for an untracked id, which makes the call a no-op.
        players.remove(id)?.let { mp ->
            try { mp.stop() } catch (_: Exception) {}
            // stop can throw when the player is in a state that forbids it; that exception is
            // swallowed so release still runs.
            mp.release()
        }
    }

    companion object {
        /**
         * The allowed ids double as the raw resource names that getIdentifier looks up.
         */
        private val soundIds = setOf("ringtone", "ringback", "hangup", "message")
        
        private fun attributesFor(id: String): AudioAttributes {
            // ringtone and ringback play with ringtone usage; every other id, namely hangup and
            // message, plays with notification-event usage.
            val usage = when (id) {
                "ringtone", "ringback" -> AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                else -> AudioAttributes.USAGE_NOTIFICATION_EVENT // includes hangup & message
            }
            return AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        }
    }
}
