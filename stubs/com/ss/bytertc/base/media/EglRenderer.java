// Stand-in for the ByteRTC (Volcengine RTC) SDK-internal class of the same name (its lambda bodies were folded
// into a project class): a plain stand-in that makes no media.
package com.ss.bytertc.base.media;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/** The SDK renderer: the folded lambdas release it, quit its render looper and run a task on it. */
public class EglRenderer {
    private boolean released;

    /** Release on the render thread, then let the waiting caller go on. */
    public static void h(EglRenderer renderer, CountDownLatch latch) {
        synchronized (renderer) {
            renderer.released = true;
        }
        latch.countDown();
    }

    /** Quits the render thread looper once the renderer has been released. */
    public static void f(EglRenderer renderer, Looper looper) {
        looper.quit();
    }

    /** Runs a task on the render thread, skipped after release. */
    public static void b(EglRenderer renderer, Runnable task) {
        synchronized (renderer) {
            if (renderer.released) {
                return;
            }
        }
        task.run();
    }
}
