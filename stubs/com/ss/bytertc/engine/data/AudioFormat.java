// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public class AudioFormat {
    public AudioSampleRate sampleRate;
    public AudioChannel channel;
    public int samplesPerCall;

    public AudioFormat(AudioSampleRate sampleRate, AudioChannel channel, int samplesPerCall) {
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.samplesPerCall = samplesPerCall;
    }
}
