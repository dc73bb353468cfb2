package app.crash;

import android.os.Handler;
import android.util.Log;

/**
 * The sampling loop MemorySampler.handler runs during a call: one sample now, the next one
 * SAMPLE_INTERVAL_MS later, until the call ends and sampling is switched off.
 */
public final class MemorySampleTask implements Runnable {
    public static final long SAMPLE_INTERVAL_MS = 10000L;

    @Override
    public final void run() {
        if (!MemorySampler.sampling) {
            return;
        }
        try {
            MemorySampler.sampleMemory();
        } catch (Exception e) {
            Log.w("MemorySampler", "Memory sample failed", e);
        }
        Handler handler = MemorySampler.handler;
        if (handler != null && MemorySampler.sampling) {
            handler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    }
}
