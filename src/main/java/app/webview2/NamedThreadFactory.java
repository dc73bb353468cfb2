/*
 * Thread factory whose kind picks a fixed thread name for one of the app's background executors,
 * such as the main-thread watchdog, the RTC call queues and timers, the viseme analyzer worker,
 * and the realtime evidence and telemetry workers. Every named thread is marked daemon, so an idle
 * pool does not keep the JVM from exiting. Any kind outside 0 to 9 falls back to the standard
 * default factory.
 */
package app.webview2;

import android.content.Context;

import app.realtime.EvidenceUploader;
import app.rtc.RtcClient;
import com.solmerel.isle.call.rtc.MotionSyncAnalyzer;
import com.ss.bytertc.engine.data.CameraId;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // The kind is fixed at construction, so every thread made by one instance of kinds 0 to 9
        // gets the same name.
        int i = this.kind;
        switch (i) {
            case 0:
                // Fixed names let these workers be told apart in stack dumps and thread listings.
                Thread thread = new Thread(runnable, "isle-main-thread-watchdog");
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(runnable, "NativeRtcCallSession.queue");
                thread2.setDaemon(true);
                return thread2;
            case 2:
                Thread thread3 = new Thread(runnable, "NativeRtcCallSession.timers");
                thread3.setDaemon(true);
                return thread3;
            case 3:
                Thread thread4 = new Thread(runnable, "NativeRtcControlChannel.timeout");
                thread4.setDaemon(true);
                return thread4;
            case 4:
                List list = MotionSyncAnalyzer.VISEME_LABELS;
                Thread thread5 = new Thread(runnable, "NativeVisemeAnalyzer.worker");
                thread5.setDaemon(true);
                return thread5;
            case 5:
                CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                Thread thread6 = new Thread(runnable, "VolcRtcClient.queue");
                thread6.setDaemon(true);
                return thread6;
            case 6:
                CameraId cameraId2 = RtcClient.DEFAULT_CAMERA_ID;
                Thread thread7 = new Thread(runnable, "VolcRtcClient.leaveTimeout");
                thread7.setDaemon(true);
                return thread7;
            case 7:
                Thread thread8 = new Thread(runnable, "realtime-evidence");
                thread8.setDaemon(true);
                return thread8;
            case 8:
                Context context = EvidenceUploader.appContext;
                Thread thread9 = new Thread(runnable, "realtime-evidence-uploader");
                thread9.setDaemon(true);
                return thread9;
            case 9:
                Thread thread10 = new Thread(runnable, "realtime-telemetry-agg");
                thread10.setDaemon(true);
                return thread10;
            // Kinds outside 0 to 9 get the default factory's pool-numbered name and its non-daemon
            // setting, unlike the named cases above.
            default:
                return Executors.defaultThreadFactory().newThread(runnable);
        }
    }
}
