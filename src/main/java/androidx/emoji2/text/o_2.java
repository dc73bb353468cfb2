package androidx.emoji2.text;

import android.os.Handler;
import android.util.Log;

import app.crash.MemorySampler;

/**
 * MemorySampler's sampling task (kind 6). While sampling is on, it stores one memory snapshot and
 * posts itself again on the sampler's handler every SAMPLE_INTERVAL_MS. Removing it from the
 * handler, or clearing MemorySampler.sampling, ends the loop.
 */
public final class o_2 implements Runnable {
    public static final long SAMPLE_INTERVAL_MS = 10000L;
    public final int a;

    public o_2(int kind) {
        this.a = kind;
    }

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
