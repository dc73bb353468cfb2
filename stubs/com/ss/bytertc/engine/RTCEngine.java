// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
// It keeps the engine's state, checks arguments the way the SDK answers them (0 = ok, < 0 = error) and
// raises the engine callbacks on its own callback thread, in the order the SDK raises them.
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioFrameCallbackMethod;
import com.ss.bytertc.engine.data.AudioPropertiesConfig;
import com.ss.bytertc.engine.data.AudioPropertiesInfo;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.CameraId;
import com.ss.bytertc.engine.data.EngineConfig;
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.LocalAudioStreamError;
import com.ss.bytertc.engine.data.LocalAudioStreamState;
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.type.AudioProfileType;
import com.ss.bytertc.engine.type.AudioScenarioType;
import com.ss.bytertc.engine.type.LocalVideoStreamError;
import com.ss.bytertc.engine.type.LocalVideoStreamState;
import com.ss.bytertc.engine.video.VideoCaptureConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the engine's settings and capture flags under the instance lock, answering each setter
 * with 0, or -1 once destroyed or on a rejected argument. State changes are posted to one daemon
 * callback thread, which also runs the scheduled volume report. Rooms made here stay in rooms
 * until destroyed. Unlike the SDK, it drives no microphone, camera, speaker or view.
 */
public class RTCEngine {
    private static final String SDK_VERSION = "3.60.1";
    private static RTCEngine instance;

    final String appId;
    final IRTCEngineEventHandler handler;
    /** The SDK's callback thread: every callback of this engine and its rooms runs here. */
    final ScheduledExecutorService callbackThread;
    final List<RTCRoom> rooms = new ArrayList<>();
    private boolean destroyed;

    private AudioScenarioType audioScenario = AudioScenarioType.DEFAULT;
    private AudioProfileType audioProfile = AudioProfileType.AUDIO_PROFILE_DEFAULT;
    private ScheduledFuture<?> audioReport;
    private AudioRoute defaultAudioRoute = AudioRoute.AUDIO_ROUTE_SPEAKERPHONE;
    private AudioRoute audioRoute;
    private final Map<String, Integer> playbackVolumes = new HashMap<>();
    private VideoCanvas localCanvas;
    private VideoEncoderConfig encoderConfig;
    private VideoCaptureConfig captureConfig = new VideoCaptureConfig(1280, 720, 15);
    private CameraId cameraId = CameraId.CAMERA_ID_FRONT;
    boolean audioCapturing;
    private boolean videoCapturing;
    private boolean audioCaptureMuted;
    private IAudioFrameObserver audioFrameObserver;
    private final EnumSet<AudioFrameCallbackMethod> audioFrameCallbacks = EnumSet.noneOf(AudioFrameCallbackMethod.class);
    private final Map<AudioFrameCallbackMethod, AudioFormat> audioFrameFormats = new HashMap<>();

    private RTCEngine(EngineConfig config, IRTCEngineEventHandler handler) {
        this.appId = config.appID;
        this.handler = handler;
        this.callbackThread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ByteRTC.callback");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** One engine per process, as in the SDK: a second create returns the live one. Null on a bad config. */
    public static synchronized RTCEngine createRTCEngine(EngineConfig config, IRTCEngineEventHandler handler) {
        if (config == null || config.context == null || config.appID == null || config.appID.isEmpty()) {
            return null;
        }
        if (instance == null) {
            instance = new RTCEngine(config, handler);
        }
        return instance;
    }

    public static synchronized void destroyRTCEngine() {
        RTCEngine engine = instance;
        instance = null;
        if (engine == null) {
            return;
        }
        synchronized (engine) {
            for (RTCRoom room : new ArrayList<>(engine.rooms)) {
                room.destroy();
            }
            engine.destroyed = true;
            if (engine.audioReport != null) {
                engine.audioReport.cancel(false);
            }
        }
        engine.callbackThread.shutdown();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    void post(Runnable callback) {
        if (!callbackThread.isShutdown()) {
            callbackThread.execute(callback);
        }
    }

    public synchronized int setAudioScenario(AudioScenarioType scenario) {
        if (destroyed || scenario == null) {
            return -1;
        }
        audioScenario = scenario;
        return 0;
    }

    public synchronized int setAudioProfile(AudioProfileType profile) {
        if (destroyed || profile == null) {
            return -1;
        }
        audioProfile = profile;
        return 0;
    }

    /**
     * Volume reports every config.interval ms (an interval <= 0 stops them). With no media the measured
     * volumes are 0: the local report runs while audio is captured, the remote one lists the published
     * audio streams of the other users in this engine's joined rooms.
     */
    public synchronized int enableAudioPropertiesReport(AudioPropertiesConfig config) {
        if (destroyed || config == null) {
            return -1;
        }
        if (audioReport != null) {
            audioReport.cancel(false);
            audioReport = null;
        }
        if (config.interval > 0) {
            int interval = Math.max(config.interval, 100);
            audioReport = callbackThread.scheduleAtFixedRate(this::reportAudioProperties, interval, interval,
                    TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    private void reportAudioProperties() {
        boolean capturing;
        List<StreamInfo> remote = new ArrayList<>();
        synchronized (this) {
            capturing = audioCapturing;
            for (RTCRoom room : rooms) {
                remote.addAll(room.remoteAudioStreams());
            }
        }
        if (capturing) {
            handler.onLocalAudioPropertiesReport(new LocalAudioPropertiesInfo[] {
                    new LocalAudioPropertiesInfo(new AudioPropertiesInfo(0))});
        }
        if (!remote.isEmpty()) {
            RemoteAudioPropertiesInfo[] infos = new RemoteAudioPropertiesInfo[remote.size()];
            for (int i = 0; i < infos.length; i++) {
                infos[i] = new RemoteAudioPropertiesInfo(remote.get(i), new AudioPropertiesInfo(0));
            }
            handler.onRemoteAudioPropertiesReport(infos, 0);
        }
    }

    /** Null when the engine is destroyed or the id is empty, as the SDK answers. */
    public synchronized RTCRoom createRTCRoom(String roomId) {
        if (destroyed || roomId == null || roomId.isEmpty()) {
            return null;
        }
        RTCRoom room = new RTCRoom(this, roomId);
        rooms.add(room);
        return room;
    }

    synchronized void removeRoom(RTCRoom room) {
        rooms.remove(room);
    }

    public synchronized int setDefaultAudioRoute(AudioRoute route) {
        if (destroyed || (route != AudioRoute.AUDIO_ROUTE_SPEAKERPHONE && route != AudioRoute.AUDIO_ROUTE_EARPIECE)) {
            return -1;
        }
        defaultAudioRoute = route;
        if (audioRoute == null) {
            post(() -> handler.onAudioRouteChanged(route));
        }
        return 0;
    }

    public synchronized int setAudioRoute(AudioRoute route) {
        if (destroyed || route == null || route == AudioRoute.AUDIO_ROUTE_DEFAULT) {
            return -1;
        }
        AudioRoute previous = audioRoute != null ? audioRoute : defaultAudioRoute;
        audioRoute = route;
        if (previous != route) {
            post(() -> handler.onAudioRouteChanged(route));
        }
        return 0;
    }

    /** volume is a percentage, 0..400. */
    public synchronized int setRemoteAudioPlaybackVolume(String streamId, int volume) {
        if (destroyed || streamId == null || streamId.isEmpty() || volume < 0 || volume > 400) {
            return -1;
        }
        // Volumes are only recorded per stream id, whereas the SDK applies them to the playback of
        // that stream.
        playbackVolumes.put(streamId, volume);
        return 0;
    }

    public synchronized int setLocalVideoCanvas(VideoCanvas canvas) {
        if (destroyed) {
            return -1;
        }
        // The canvas is only stored; unlike the SDK, nothing is rendered into its view.
        localCanvas = canvas;
        return 0;
    }

    public synchronized int startAudioCapture() {
        if (destroyed) {
            return -1;
        }
        if (!audioCapturing) {
            audioCapturing = true;
            post(() -> handler.onLocalAudioStateChanged(null, LocalAudioStreamState.LOCAL_AUDIO_STREAM_STATE_RECORDING,
                    LocalAudioStreamError.LOCAL_AUDIO_STREAM_ERROR_OK));
        }
        return 0;
    }

    public synchronized int stopAudioCapture() {
        if (destroyed) {
            return -1;
        }
        if (audioCapturing) {
            audioCapturing = false;
            post(() -> handler.onLocalAudioStateChanged(null, LocalAudioStreamState.LOCAL_AUDIO_STREAM_STATE_STOPPED,
                    LocalAudioStreamError.LOCAL_AUDIO_STREAM_ERROR_OK));
        }
        return 0;
    }

    /** Starts the (frame-less) capture: RECORDING, then the first-frame callback at the capture size. */
    /**
     * Mutes or unmutes the captured microphone of the main stream: capture and publishing go on,
     * the stream carries silence while muted. The local state report says MUTE / UNMUTE.
     */
    public synchronized int muteAudioCapture(StreamIndex index, boolean mute) {
        if (destroyed || index != StreamIndex.STREAM_INDEX_MAIN) {
            return -1;
        }
        if (audioCaptureMuted != mute) {
            audioCaptureMuted = mute;
            LocalAudioStreamState state = mute ? LocalAudioStreamState.LOCAL_AUDIO_STREAM_STATE_MUTE
                    : LocalAudioStreamState.LOCAL_AUDIO_STREAM_STATE_UNMUTE;
            post(() -> handler.onLocalAudioStateChanged(null, state, LocalAudioStreamError.LOCAL_AUDIO_STREAM_ERROR_OK));
        }
        return 0;
    }

    public synchronized int startVideoCapture() {
        if (destroyed) {
            return -1;
        }
        if (!videoCapturing) {
            // Only the flag flips here, where the SDK opens the camera picked by switchCamera,
            // which this stub merely records.
            videoCapturing = true;
            VideoFrameInfo info = new VideoFrameInfo(captureConfig.width, captureConfig.height);
            post(() -> {
                handler.onLocalVideoStateChanged(null, LocalVideoStreamState.LOCAL_VIDEO_STREAM_STATE_RECORDING,
                        LocalVideoStreamError.LOCAL_VIDEO_STREAM_ERROR_OK);
                handler.onFirstLocalVideoFrameCaptured(null, info);
            });
        }
        return 0;
    }

    public synchronized int stopVideoCapture() {
        if (destroyed) {
            return -1;
        }
        if (videoCapturing) {
            videoCapturing = false;
            post(() -> handler.onLocalVideoStateChanged(null, LocalVideoStreamState.LOCAL_VIDEO_STREAM_STATE_STOPPED,
                    LocalVideoStreamError.LOCAL_VIDEO_STREAM_ERROR_OK));
        }
        return 0;
    }

    public synchronized int setVideoEncoderConfig(VideoEncoderConfig config) {
        if (destroyed || config == null || config.width <= 0 || config.height <= 0 || config.frameRate <= 0) {
            return -1;
        }
        encoderConfig = config;
        return 0;
    }

    public synchronized int setVideoCaptureConfig(VideoCaptureConfig config) {
        if (destroyed || config == null || config.width <= 0 || config.height <= 0 || config.frameRate <= 0) {
            return -1;
        }
        captureConfig = config;
        return 0;
    }

    public synchronized int switchCamera(CameraId id) {
        if (destroyed || id == null) {
            return -1;
        }
        cameraId = id;
        return 0;
    }

    public synchronized int registerAudioFrameObserver(IAudioFrameObserver observer) {
        if (destroyed) {
            return -1;
        }
        // The observer is stored but never called, and the formats enabled below are only kept,
        // whereas the SDK delivers audio frames to it in those formats.
        audioFrameObserver = observer;
        return 0;
    }

    public synchronized int enableAudioFrameCallback(AudioFrameCallbackMethod method, AudioFormat format) {
        if (destroyed || method == null || format == null) {
            return -1;
        }
        audioFrameCallbacks.add(method);
        audioFrameFormats.put(method, format);
        return 0;
    }

    public synchronized int disableAudioFrameCallback(AudioFrameCallbackMethod method) {
        if (destroyed || method == null) {
            return -1;
        }
        audioFrameCallbacks.remove(method);
        audioFrameFormats.remove(method);
        return 0;
    }
}
