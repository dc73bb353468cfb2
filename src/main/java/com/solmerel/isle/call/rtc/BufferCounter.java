package com.solmerel.isle.call.rtc;

/**
 * The analyser's queue of remote PCM samples, a ring of fixed capacity. feed appends and, when
 * the ring is full, drops the oldest samples and returns how many were dropped; read takes whole
 * chunks from the head. count is the number of samples queued, totalSamples the count after the
 * last feed (the queue depth the diagnostics report).
 */
public final class BufferCounter {
    /** One second of 48 kHz mono audio, used when no capacity is given (0). */
    public static final int DEFAULT_CAPACITY = 48000;

    public final short[] buffer;
    public int head;
    public int count;
    public int totalSamples;

    public BufferCounter(int capacity) {
        this.buffer = new short[capacity > 0 ? capacity : DEFAULT_CAPACITY];
    }

    public final int feed(short[] samples) {
        int capacity = this.buffer.length;
        int dropped = 0;
        for (short sample : samples) {
            if (this.count == capacity) {
                this.head = (this.head + 1) % capacity;
                this.count--;
                dropped++;
            }
            this.buffer[(this.head + this.count) % capacity] = sample;
            this.count++;
        }
        this.totalSamples = this.count;
        return dropped;
    }

    public final short[] read(int sampleCount) {
        int capacity = this.buffer.length;
        short[] out = new short[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            out[i] = this.buffer[(this.head + i) % capacity];
        }
        this.head = (this.head + sampleCount) % capacity;
        this.count -= sampleCount;
        return out;
    }
}
