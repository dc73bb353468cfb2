// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.utils;

import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFrameType;
import com.ss.bytertc.engine.data.AudioSampleRate;

import java.nio.ByteBuffer;

/** One block of PCM the SDK hands to an IAudioFrameObserver; release() gives it back. */
public interface IAudioFrame {
    ByteBuffer getDataBuffer();

    int data_size();

    AudioFrameType frame_type();

    AudioChannel channel();

    AudioSampleRate sample_rate();

    void release();
}
