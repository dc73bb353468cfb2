/*
 * Callable that turns on video for a joined RtcClient. It applies the encoder config, applies a
 * capture profile, binds the preview view, selects the camera, starts audio and video capture, and
 * publishes both streams, in that order. Local boolean refs record which pieces are in effect, and
 * each failing step passes them to RtcClient.rollbackActivation before returning an RtcException.
 * The client's own flags are raised step by step as each piece succeeds, and null is returned when
 * everything is running.
 */
package app.rtc;

import kotlin.jvm.internal.Ref;
import android.view.View;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.VideoCanvas;
import com.ss.bytertc.engine.VideoEncoderConfig;
import com.ss.bytertc.engine.video.VideoCaptureConfig;

import java.util.concurrent.Callable;

import app.crash3.CrashUtils;
import kotlin.Pair;

public final class VideoStartTask implements Callable {
    public final RtcClient client;
    public final VideoPreviewTarget previewTarget;
    public final VideoEncoderConfig2 videoEncoder;

    public VideoStartTask(RtcClient rtcClient, VideoEncoderConfig2 videoEncoderConfig2, VideoPreviewTarget videoPreviewTarget) {
        this.client = rtcClient;
        this.videoEncoder = videoEncoderConfig2;
        this.previewTarget = videoPreviewTarget;
    }

    @Override
    public final Object call() throws RtcException {
        CaptureSize captureProfile;
        int startVideoResult;
        RtcClient rtcClient = this.client;
        CrashUtils.checkParameterNotNull(rtcClient, "this$0");
        VideoEncoderConfig2 encoder = this.videoEncoder;
        CrashUtils.checkParameterNotNull(encoder, "$videoEncoder");
        VideoPreviewTarget videoPreviewTarget = this.previewTarget;
        CrashUtils.checkParameterNotNull(videoPreviewTarget, "$previewTarget");
        // Errors are returned as the call's value, not thrown, so the caller must inspect the
        // result for an RtcException.
        if (rtcClient.needsRelease) {
            return new RtcException("RTC_ENGINE_ERROR", "VolcRtcClient is destroyed");
        }
        if (!rtcClient.joined) {
            return new RtcException("RTC_JOIN_FAILED", "RTC room not joined");
        }
        int width = encoder.width;
        int height = encoder.height;
        int fps = encoder.fps;
        int maxKbps = encoder.maxKbps;
        // All four encoder values must be positive; for example, 1280x720 at 15 fps with maxKbps 0
        // is rejected before any engine call.
        if (!(width > 0 && height > 0 && fps > 0 && maxKbps > 0)) {
            return new RtcException("RTC_VIDEO_ENCODER_FAILED", "Invalid video encoder config");
        }
        RTCEngine engine = rtcClient.engine;
        RTCRoom room = rtcClient.room;
        if (engine == null || room == null) {
            return new RtcException("RTC_ENGINE_ERROR", "RTC engine or room is unavailable");
        }
        boolean captureActive = rtcClient.videoCaptureActive;
        // The task succeeds early only when capture, videoPublishing and videoPublished are all
        // already true; if any one is false, the whole sequence runs again, including steps
        // already in effect.
        if (captureActive && rtcClient.videoPublishing && rtcClient.videoPublished) {
            return null;
        }
        // Track what is running so a failed step can roll it back.
        Ref.BooleanRef audioStarted = new Ref.BooleanRef();
        // audioStarted begins from videoPublishing, the flag that this task and case 0 of
        // RtcCallTask raise once audio capture has started.
        audioStarted.element = rtcClient.videoPublishing;
        // audioPublished begins false in every run, whatever the client's state, and becomes true
        // only after publishStreamAudio succeeds below.
        Ref.BooleanRef audioPublished = new Ref.BooleanRef();
        Ref.BooleanRef videoStarted = new Ref.BooleanRef();
        videoStarted.element = captureActive;
        Ref.BooleanRef videoPublished = new Ref.BooleanRef();
        videoPublished.element = rtcClient.videoPublished;
        Ref.BooleanRef canvasSet = new Ref.BooleanRef();
        // An existing previewCanvas on the client counts as a canvas already set.
        canvasSet.element = rtcClient.previewCanvas != null;
        // The encoder uses the caller's size and bitrate, while capture below uses the client's
        // profile, so the two sizes can differ.
        int encoderResult = engine.setVideoEncoderConfig(new VideoEncoderConfig(encoder.width, encoder.height, encoder.fps, encoder.maxKbps, 0));
        // The event is emitted before the result is checked, so failures are reported with their
        // rtc_result code too.
        rtcClient.emitEvent("rtc_video_encoder", new Pair("media_mode", "video"), new Pair("video_width", Integer.valueOf(width)), new Pair("video_height", Integer.valueOf(height)), new Pair("video_encoder_fps", Integer.valueOf(fps)), new Pair("video_max_kbps", Integer.valueOf(maxKbps)), new Pair("rtc_result", Integer.valueOf(encoderResult)));
        if (encoderResult < 0) {
            RtcClient.rollbackActivation(videoPublished, room, rtcClient, audioPublished, videoStarted, engine, audioStarted, canvasSet);
            return new RtcException("RTC_VIDEO_ENCODER_FAILED", "setVideoEncoderConfig failed: " + (encoderResult));
        }
        // The capture profile depends on the currently selected camera and is stored on the client
        // only after the engine accepts it.
        captureProfile = rtcClient.selectCaptureProfile(rtcClient.cameraId);
        int captureConfigResult = engine.setVideoCaptureConfig(new VideoCaptureConfig(captureProfile.width, captureProfile.height, captureProfile.fps));
        if (captureConfigResult < 0) {
            RtcClient.rollbackActivation(videoPublished, room, rtcClient, audioPublished, videoStarted, engine, audioStarted, canvasSet);
            return new RtcException("RTC_VIDEO_CAPTURE_FAILED", "setVideoCaptureConfig failed: " + (captureConfigResult));
        }
        // This assignment happens before the preview, camera and capture steps, any of which can
        // still fail afterwards.
        rtcClient.captureProfile = captureProfile;
        VideoCanvas videoCanvas = new VideoCanvas();
        View view = videoPreviewTarget.view;
        videoCanvas.renderView = view;
        videoCanvas.renderMode = 1;
        int canvasResult = engine.setLocalVideoCanvas(videoCanvas);
        if (canvasResult < 0) {
            RtcClient.rollbackActivation(videoPublished, room, rtcClient, audioPublished, videoStarted, engine, audioStarted, canvasSet);
            return new RtcException("RTC_VIDEO_PREVIEW_FAILED", "setLocalVideoCanvas failed: " + (canvasResult));
        }
        // The canvas is kept on the client, and canvasSet is raised so that later rollback calls
        // receive true for it.
        rtcClient.previewCanvas = videoCanvas;
        canvasSet.element = true;
        // The preview size is read from the view at this moment; a view that has not been laid out
        // yet reports 0 by 0.
        rtcClient.emitEvent("rtc_video_preview_ready", new Pair("media_mode", "video"), new Pair("preview_width", Integer.valueOf(view.getWidth())), new Pair("preview_height", Integer.valueOf(view.getHeight())));
        // This applies the camera already stored on the client without changing it, and the result
        // is logged before it is checked.
        int switchResult = engine.switchCamera(rtcClient.cameraId);
        rtcClient.emitEvent("rtc_video_camera_select", new Pair("media_mode", "video"), new Pair("video_camera_facing_mode", RtcClient.cameraName(rtcClient.cameraId)), new Pair("rtc_result", Integer.valueOf(switchResult)));
        if (switchResult < 0) {
            RtcClient.rollbackActivation(videoPublished, room, rtcClient, audioPublished, videoStarted, engine, audioStarted, canvasSet);
            return new RtcException("RTC_VIDEO_CAPTURE_FAILED", "switchCamera(" + rtcClient.cameraId.name() + ") failed: " + switchResult);
        }
        int startAudioResult = engine.startAudioCapture();
        if (startAudioResult < 0) {
            RtcClient.rollbackActivation(videoPublished, room, rtcClient, audioPublished, videoStarted, engine, audioStarted, canvasSet);
            return new RtcException("RTC_VIDEO_CAPTURE_FAILED", "startAudioCapture failed: " + (startAudioResult));
        }
        // videoPublishing is raised as soon as audio capture starts, before video capture or any
        // publishing.
        audioStarted.element = true;
        rtcClient.videoPublishing = true;
        startVideoResult = engine.startVideoCapture();
        rtcClient.emitEvent("rtc_video_capture", new Pair("media_mode", "video"), new Pair("video_width", Integer.valueOf(captureProfile.width)), new Pair("video_height", Integer.valueOf(captureProfile.height)), new Pair("video_capture_target_fps", Integer.valueOf(captureProfile.fps)), new Pair("video_camera_facing_mode", RtcClient.cameraName(rtcClient.cameraId)), new Pair("rtc_result", Integer.valueOf(startVideoResult)));
        if (startVideoResult < 0) {
            RtcClient.rollbackActivation(videoPublished, room, rtcClient, audioPublished, videoStarted, engine, audioStarted, canvasSet);
            return new RtcException("RTC_VIDEO_CAPTURE_FAILED", "startVideoCapture failed: " + (startVideoResult));
        }
        videoStarted.element = true;
        // videoCaptureActive is raised only once startVideoCapture has succeeded, so a failure
        // above leaves it as it was.
        rtcClient.videoCaptureActive = true;
        int publishAudioResult = room.publishStreamAudio(true);
        if (publishAudioResult < 0) {
            RtcClient.rollbackActivation(videoPublished, room, rtcClient, audioPublished, videoStarted, engine, audioStarted, canvasSet);
            return new RtcException("RTC_VIDEO_PUBLISH_FAILED", "publishStreamAudio(true) failed: " + (publishAudioResult));
        }
        audioPublished.element = true;
        // previewActive is cleared once audio publishing succeeds, as case 0 of RtcCallTask also
        // does.
        rtcClient.previewActive = false;
        int publishVideoResult = room.publishStreamVideo(true);
        rtcClient.emitEvent("rtc_video_publish", new Pair("media_mode", "video"), new Pair("video_width", Integer.valueOf(width)), new Pair("video_height", Integer.valueOf(height)), new Pair("video_encoder_fps", Integer.valueOf(fps)), new Pair("video_max_kbps", Integer.valueOf(maxKbps)), new Pair("rtc_result", Integer.valueOf(publishVideoResult)));
        if (publishVideoResult < 0) {
            RtcClient.rollbackActivation(videoPublished, room, rtcClient, audioPublished, videoStarted, engine, audioStarted, canvasSet);
            return new RtcException("RTC_VIDEO_PUBLISH_FAILED", "publishStreamVideo(true) failed: " + (publishVideoResult));
        }
        // videoPublished becomes true only here, after every step, which lets the next call return
        // early at the three-flag check.
        videoPublished.element = true;
        rtcClient.videoPublished = true;
        return null;
    }
}
