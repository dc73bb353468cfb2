// Stand-in for the ByteRTC (Volcengine RTC) SDK-internal class of the same name (its lambda bodies were folded
// into a project class): a plain stand-in that makes no media.
package com.ss.bytertc.engine.mediaio;

/** A frame buffer released through a latch: the folded lambda runs its release task once. */
public class CountDownLatchI420Buffer {
    private boolean released;

    public static void a(CountDownLatchI420Buffer buffer, Runnable release) {
        synchronized (buffer) {
            if (buffer.released) {
                return;
            }
            buffer.released = true;
        }
        release.run();
    }
}
