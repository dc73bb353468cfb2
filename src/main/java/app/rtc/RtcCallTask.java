/*
 * Callable that runs one of three operations on a shared RtcClient, chosen by taskId. Operation 0
 * starts audio capture and publishes the audio stream, 1 switches between the front and back
 * cameras, and any other value returns a JSON snapshot of audio routing. Operations 0 and 1 first
 * check the client's release and joined flags, then read and update its capture and publishing
 * flags. They return failures as values, either an RtcException or an Outcome holding a failure,
 * rather than throwing them.
 */
package app.rtc;

import kotlin.collections.CollectionsKt;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.CameraId;
import com.ss.bytertc.engine.video.VideoCaptureConfig;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.b_2;
import app.bridge.MultiLambda;
import app.crash3.CrashUtils;
import kotlin.Pair;
import kotlin.Unit;

/** Runs one of the RTC client operations, selected by {@code taskId}. */
public final class RtcCallTask implements Callable {
    /**
     * Selects the branch in call(): 0 and 1 are specific operations, and every other value falls
     * through to the audio status snapshot.
     */
    public final int taskId;

    public final RtcClient client;

    public RtcCallTask(RtcClient client, int taskId) {
        this.taskId = taskId;
        this.client = client;
    }

    @Override
    public final Object call() throws JSONException, RtcException {
        switch (this.taskId) {
            case 0:
                RtcClient client = this.client;
                CrashUtils.checkParameterNotNull(client, "this$0");
                // Release is checked before the joined flag, so a released client reports
                // RTC_ENGINE_ERROR even when joined is also false.
                if (client.needsRelease) {
                    return new RtcException("RTC_ENGINE_ERROR", "VolcRtcClient is destroyed");
                }
                if (!client.joined) {
                    return new RtcException("RTC_JOIN_FAILED", "RTC room not joined");
                }
                RTCEngine engine = client.engine;
                RTCRoom room = client.room;
                if (engine == null || room == null) {
                    return new RtcException("RTC_ENGINE_ERROR", "RTC engine or room is unavailable");
                }
                // When videoPublishing is already true, nothing is started again and null is
                // returned, so a repeated call changes nothing.
                if (!client.videoPublishing) {
                    int startAudioResult = engine.startAudioCapture();
                    if (startAudioResult < 0) {
                        return new RtcException("RTC_ENGINE_ERROR", "startAudioCapture failed: " + (startAudioResult));
                    }
                    int publishAudioResult = room.publishStreamAudio(true);
                    if (publishAudioResult < 0) {
                        // Capture was started just above but publishing failed, so capture is
                        // stopped again before the error is returned.
                        engine.stopAudioCapture();
                        return new RtcException("RTC_ENGINE_ERROR", "publishStreamAudio(true) failed: " + (publishAudioResult));
                    }
                    // The flags are set only after both engine calls succeed, and null signals
                    // success to the caller.
                    client.videoPublishing = true;
                    client.previewActive = false;
                }
                return null;
            case 1:
                RtcClient client2 = this.client;
                CrashUtils.checkParameterNotNull(client2, "this$0");
                if (client2.needsRelease) {
                    return new Outcome(CrashUtils.toFailure(new RtcException("RTC_ENGINE_ERROR", "VolcRtcClient is destroyed")));
                }
                // Switching needs an active video capture as well as a joined room; if either is
                // missing the result is NATIVE_RTC_VIDEO_INACTIVE.
                if (!(client2.joined && client2.videoCaptureActive)) {
                    return new Outcome(CrashUtils.toFailure(new RtcException("NATIVE_RTC_VIDEO_INACTIVE", "Native RTC video is not active")));
                }
                RTCEngine engine2 = client2.engine;
                if (engine2 == null) {
                    return new Outcome(CrashUtils.toFailure(new RtcException("RTC_ENGINE_ERROR", "RTC engine is unavailable")));
                }
                // Toggle between the front and back camera.
                CameraId nextCameraId;
                switch (client2.cameraId) {
                    case CAMERA_ID_FRONT:
                        nextCameraId = CameraId.CAMERA_ID_BACK;
                        break;
                    case CAMERA_ID_BACK:
                        nextCameraId = CameraId.CAMERA_ID_FRONT;
                        break;
                    default:
                        // Any camera id other than front or back also moves to the front camera.
                        nextCameraId = CameraId.CAMERA_ID_FRONT;
                        break;
                }
                CaptureSize currentProfile = client2.captureProfile;
                // The current profile is required up front because it is the rollback target if
                // the new capture config fails.
                if (currentProfile == null) {
                    return new Outcome(CrashUtils.toFailure(new RtcException("RTC_VIDEO_CAPTURE_FAILED",
                            "Current video capture profile is missing")));
                }
                // The profile for the target camera is chosen before switching, and no client
                // state changes if switchCamera then fails.
                CaptureSize nextProfile = client2.selectCaptureProfile(nextCameraId);
                int switchResult = engine2.switchCamera(nextCameraId);
                if (switchResult < 0) {
                    return new Outcome(CrashUtils.toFailure(new RtcException("RTC_VIDEO_CAPTURE_FAILED",
                            "switchCamera failed: " + (switchResult))));
                }
                int width = nextProfile.width;
                int height = nextProfile.height;
                int fps = nextProfile.fps;
                int configResult = engine2.setVideoCaptureConfig(new VideoCaptureConfig(width, height, fps));
                if (configResult < 0) {
                    // Restore the previous camera and capture config.
                    int rollbackCamera = engine2.switchCamera(client2.cameraId);
                    int rollbackConfig = engine2.setVideoCaptureConfig(new VideoCaptureConfig(currentProfile.width,
                            currentProfile.height, currentProfile.fps));
                    String message = b_2.g("setVideoCaptureConfig after switch failed: ", configResult,
                            "; rollback_camera=", rollbackCamera, " rollback_config=").append(rollbackConfig).toString();
                    return new Outcome(CrashUtils.toFailure(new RtcException("RTC_VIDEO_CAPTURE_FAILED", message)));
                }
                // Client state is updated only after both switchCamera and setVideoCaptureConfig
                // succeed, so on any failure cameraId and captureProfile still describe the old
                // camera.
                client2.cameraId = nextCameraId;
                client2.captureProfile = nextProfile;
                client2.previewActive = false;
                // The event reports the new camera and the capture size that was actually applied;
                // on success the method returns an Outcome holding Unit.
                client2.emitEvent("rtc_video_camera_switch", new Pair("media_mode", "video"),
                        new Pair("video_camera_facing_mode", RtcClient.cameraName(nextCameraId)),
                        new Pair("video_width", Integer.valueOf(width)),
                        new Pair("video_height", Integer.valueOf(height)),
                        new Pair("video_capture_target_fps", Integer.valueOf(fps)));
                return new Outcome(Unit.INSTANCE);
            default:
                RtcClient client3 = this.client;
                CrashUtils.checkParameterNotNull(client3, "this$0");
                // Unlike the other branches, this one checks neither the joined nor the release
                // state; it only needs the Android context.
                Object systemService = client3.context.getSystemService(AudioManager.class);
                AudioManager audioManager = (AudioManager) systemService;
                // A missing AudioManager is thrown, unlike the RTC errors in the other branches,
                // which are returned as values.
                if (audioManager == null) {
                    throw new RuntimeException("audio_manager_unavailable");
                }
                JSONObject json = new JSONObject().put("rtc_audio_preferred_route", client3.audioRoute.name());
                AudioRoute audioRoute = client3.pendingRoute;
                // A null pendingRoute becomes JSONObject.NULL so the key is still present in the
                // output.
                Object str = (audioRoute == null || (str = audioRoute.name()) == null) ? JSONObject.NULL : str;
                // The AudioManager mode, the speakerphone state and the Bluetooth SCO state are
                // read live at the moment of the call.
                JSONObject status = json.put("rtc_audio_sdk_last_route", str).put("rtc_audio_mode", audioManager.getMode()).put("rtc_audio_speaker_on", audioManager.isSpeakerphoneOn()).put("rtc_audio_bluetooth_sco_on", audioManager.isBluetoothScoOn());
                // getCommunicationDevice and getAvailableCommunicationDevices need API 31, so
                // older devices get only the keys above.
                if (Build.VERSION.SDK_INT >= 31) {
                    AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
                    Object deviceTypeName;
                    // A null device, or a type name of null, is stored as JSONObject.NULL.
                    if (communicationDevice == null
                            || (deviceTypeName = RtcClient.audioDeviceTypeName(communicationDevice.getType())) == null) {
                        deviceTypeName = JSONObject.NULL;
                    }
                    status.put("rtc_audio_comm_device_type", deviceTypeName);
                    CharSequence productName;
                    Object deviceName;
                    if (communicationDevice == null || (productName = communicationDevice.getProductName()) == null
                            || (deviceName = productName.toString()) == null) {
                        deviceName = JSONObject.NULL;
                    }
                    status.put("rtc_audio_comm_device_name", deviceName);
                    // Joins every available device with commas, with no prefix, no suffix and no
                    // limit (-1), each item produced by the MultiLambda transform; an empty list
                    // gives an empty string, which is stored as JSONObject.NULL.
                    String deviceTypes = CollectionsKt.joinToString(audioManager.getAvailableCommunicationDevices(), ",", "", "", -1, "...", new MultiLambda(1, client3));
                    status.put("rtc_audio_available_comm_device_types", deviceTypes.length() == 0 ? JSONObject.NULL : deviceTypes);
                }
                // status is the same object that every put returned, so this check passes once the
                // puts have succeeded.
                CrashUtils.checkNotNull(status);
                return status;
        }
    }
}
