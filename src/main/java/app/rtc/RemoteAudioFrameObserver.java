/*
 * Receives audio frames from the RTC engine and forwards only remote-user audio to the sink that
 * the RtcClient has set for a matching stream. That audio is converted to a 16-bit PCM frame and
 * wrapped in an Outcome first. The capture, mixed, playback and record callbacks only release
 * their frame. The sink is chosen under the client's lock and invoked outside it, and a remote
 * frame is released in a finally block once the sink returns or no sink applies.
 */
package app.rtc;

import app.crash3.CrashUtils;
import kotlin.jvm.functions.Function1;
import app.call.CallUtils;

import com.ss.bytertc.engine.IAudioFrameObserver;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFrameType;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.CameraId;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.utils.IAudioFrame;

import java.nio.ByteBuffer;

public final class RemoteAudioFrameObserver implements IAudioFrameObserver {
    public final RtcClient client;

    public RemoteAudioFrameObserver(RtcClient client) {
        this.client = client;
    }

    @Override
    public final void onCaptureMixedAudioFrame(final IAudioFrame iAudioFrame) {
        // These frames are not read, only released.
        CrashUtils.checkParameterNotNull(iAudioFrame, "audioFrame");
        iAudioFrame.release();
    }

    @Override
    public final void onMixedAudioFrame(final IAudioFrame iAudioFrame) {
        CrashUtils.checkParameterNotNull(iAudioFrame, "audioFrame");
        iAudioFrame.release();
    }

    @Override
    public final void onPlaybackAudioFrame(final IAudioFrame iAudioFrame) {
        CrashUtils.checkParameterNotNull(iAudioFrame, "audioFrame");
        iAudioFrame.release();
    }

    @Override
    public final void onRecordAudioFrame(final IAudioFrame iAudioFrame) {
        CrashUtils.checkParameterNotNull(iAudioFrame, "audioFrame");
        iAudioFrame.release();
    }

    @Override
    public final void onRemoteUserAudioFrame(final String streamId, final StreamInfo streamInfo, final IAudioFrame iAudioFrame) {
        CrashUtils.checkParameterNotNull(streamId, "streamId");
        CrashUtils.checkParameterNotNull(streamInfo, "info");
        CrashUtils.checkParameterNotNull(iAudioFrame, "audioFrame");
        try {
            final RtcClient client = this.client;
            Function1 sink;
            synchronized (client.lock) {
                // A sink applies only when one is set and the client's pending session id equals
                // this frame's stream id; frames from any other stream are dropped.
                if (client.pendingSink != null && CrashUtils.equalsNullSafe(client.pendingSessionId, streamId)) {
                    sink = client.pendingSink;
                } else {
                    sink = null;
                }
            }
            // The sink is read under the lock but called after the lock is released, which keeps
            // the lock out of the sink's own work.
            if (sink == null) {
                return;
            }
            final CameraId default_CAMERA_ID = RtcClient.DEFAULT_CAMERA_ID;
            final ByteBuffer dataBuffer = iAudioFrame.getDataBuffer();
            CrashUtils.checkExpressionValueIsNotNull(dataBuffer, "getDataBuffer(...)");
            final int data_size = iAudioFrame.data_size();
            final AudioFrameType frame_type = iAudioFrame.frame_type();
            CrashUtils.checkExpressionValueIsNotNull(frame_type, "frame_type(...)");
            final AudioChannel channel = iAudioFrame.channel();
            CrashUtils.checkExpressionValueIsNotNull(channel, "channel(...)");
            final AudioSampleRate sample_rate = iAudioFrame.sample_rate();
            CrashUtils.checkExpressionValueIsNotNull(sample_rate, "sample_rate(...)");
            // The frame's buffer, byte size, frame type, channel layout and sample rate are all
            // passed so that the conversion can produce a 16-bit PCM frame.
            final Object pcmFrame = CallUtils.convertToPcm16Frame(dataBuffer, data_size, frame_type, channel, sample_rate);
            sink.invoke(new Outcome(pcmFrame));
        } finally {
            // This runs on the early return as well as when the conversion or the sink throws, so
            // the engine frame is released on every path through the try block.
            iAudioFrame.release();
        }
    }
}
