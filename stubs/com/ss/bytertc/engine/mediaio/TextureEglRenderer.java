// Stand-in for the ByteRTC (Volcengine RTC) SDK-internal class of the same name (its lambda bodies were folded
// into a project class): a plain stand-in that makes no media.
package com.ss.bytertc.engine.mediaio;

import java.util.concurrent.CountDownLatch;

/** Texture renderer: the folded lambda runs a task on the render thread and then frees the waiting caller. */
public class TextureEglRenderer {
    public static void i(Runnable task, CountDownLatch latch) {
        try {
            task.run();
        } finally {
            latch.countDown();
        }
    }
}
