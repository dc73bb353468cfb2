package app.rtc

import com.ss.bytertc.engine.data.StreamIndex
import java.util.concurrent.Callable

/**
 * Runs on the session's worker thread for setNativeRtcMicMuted. Kind 0 (the only kind) mutes or
 * unmutes the captured microphone of a live call; the engine call itself runs on the RTC client's
 * executor, and this task waits for it. Failures are returned, never thrown: NATIVE_RTC_NOT_ACTIVE
 * when the call is not live, RTC_ENGINE_ERROR when the engine is gone or refuses.
 */
class SetMutedTask(
    private val session: RtcCallSession,
    private val kind: Int,
    private val muted: Boolean,
) : Callable<Result<Unit>> {
    override fun call(): Result<Unit> {
        if (session.ended || !session.remoteJoined || !session.started) {
            return Result.failure(RtcException("NATIVE_RTC_NOT_ACTIVE", "Native RTC call is not active"))
        }
        val client = session.transport as RtcClient
        val future = client.executor.submit(Callable<Result<Unit>> {
            val engine = client.engine
            if (client.needsRelease || engine == null) {
                return@Callable Result.failure(RtcException("RTC_ENGINE_ERROR", "RTC engine is unavailable"))
            }
            val code = engine.muteAudioCapture(StreamIndex.STREAM_INDEX_MAIN, muted)
            if (code < 0) {
                return@Callable Result.failure(RtcException("RTC_ENGINE_ERROR", "muteAudioCapture failed: $code"))
            }
            Result.success(Unit)
        })
        return future.get()
    }
}
