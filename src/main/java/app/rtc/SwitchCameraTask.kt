package app.rtc

import java.util.concurrent.Callable

/**
 * Runs on the session's worker thread for switchNativeRtcVideoCamera. Kind 0 (the only kind)
 * checks that the video call is live, then lets the RTC client toggle the camera on its own
 * executor (RtcCallTask kind 1, which rolls back on failure) and waits for its result.
 */
class SwitchCameraTask(
    private val kind: Int,
    private val session: RtcCallSession,
) : Callable<Result<Unit>> {
    override fun call(): Result<Unit> {
        if (session.mediaMode != MediaMode.VIDEO || session.ended || !session.remoteJoined || !session.started) {
            return Result.failure(RtcException("NATIVE_RTC_VIDEO_INACTIVE", "Native RTC video is not active"))
        }
        val client = session.transport as RtcClient
        val outcome = client.executor.submit(RtcCallTask(client, 1)).get() as Outcome
        val error = Outcome.exceptionOf(outcome.value)
        return if (error != null) Result.failure(error) else Result.success(Unit)
    }
}
