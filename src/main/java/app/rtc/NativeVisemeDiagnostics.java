/*
 * Immutable snapshot of viseme analysis counters and peaks: frame and sample counts, a queue peak,
 * an optional first-input time and analysis rate, plus per-vowel maximum weights and
 * dominant-frame counts for A, I, U, E and O. Equality compares all eighteen fields, hashing folds
 * them in constructor order with multiplier 31, and toString lists them in that same order.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class NativeVisemeDiagnostics {
    /**
     * Boxed so it can be null, and null is handled in equals, hashCode and toString.
     */
    public final Double analysisRateFps;
    public final long analyzedFrames;
    public final long dominantAFrames;
    public final long dominantEFrames;
    public final long dominantIFrames;
    public final long dominantOFrames;
    public final long dominantUFrames;
    public final long droppedSamples;
    public final long emittedFrames;
    /**
     * Nullable like analysisRateFps and treated the same way in equals and hashCode.
     */
    public final Long firstInputUptimeMs;
    public final long inputFrames;
    public final long invalidFrames;
    public final int maxQueueMs;
    public final float maxAWeight;
    public final float maxEWeight;
    public final float maxIWeight;
    public final float maxOWeight;
    public final float maxUWeight;

    /**
     * Weight parameters come in A, I, U, E, O order while the fields are declared A, E, I, O, U;
     * since all are floats, a swapped argument compiles silently, so call sites must follow this
     * signature.
     */
    public NativeVisemeDiagnostics(long inputFrames, long analyzedFrames, long emittedFrames, long droppedSamples, long invalidFrames, int maxQueueMs, Long firstInputUptimeMs, Double analysisRateFps, float maxAWeight, float maxIWeight, float maxUWeight, float maxEWeight, float maxOWeight, long dominantAFrames, long dominantIFrames, long dominantUFrames, long dominantEFrames, long dominantOFrames) {
        this.inputFrames = inputFrames;
        this.analyzedFrames = analyzedFrames;
        this.emittedFrames = emittedFrames;
        this.droppedSamples = droppedSamples;
        this.invalidFrames = invalidFrames;
        this.maxQueueMs = maxQueueMs;
        this.firstInputUptimeMs = firstInputUptimeMs;
        this.analysisRateFps = analysisRateFps;
        this.maxAWeight = maxAWeight;
        this.maxIWeight = maxIWeight;
        this.maxUWeight = maxUWeight;
        this.maxEWeight = maxEWeight;
        this.maxOWeight = maxOWeight;
        this.dominantAFrames = dominantAFrames;
        this.dominantIFrames = dominantIFrames;
        this.dominantUFrames = dominantUFrames;
        this.dominantEFrames = dominantEFrames;
        this.dominantOFrames = dominantOFrames;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeVisemeDiagnostics)) {
            return false;
        }
        NativeVisemeDiagnostics nativeVisemeDiagnostics = (NativeVisemeDiagnostics) other;
        // Counters compare with !=, the two boxed values through equalsNullSafe, and weights with
        // Float.compare, so NaN weights count as equal and 0.0f differs from -0.0f; the check
        // stops at the first mismatch.
        if (this.inputFrames != nativeVisemeDiagnostics.inputFrames || this.analyzedFrames != nativeVisemeDiagnostics.analyzedFrames || this.emittedFrames != nativeVisemeDiagnostics.emittedFrames || this.droppedSamples != nativeVisemeDiagnostics.droppedSamples || this.invalidFrames != nativeVisemeDiagnostics.invalidFrames || this.maxQueueMs != nativeVisemeDiagnostics.maxQueueMs || !CrashUtils.equalsNullSafe(this.firstInputUptimeMs, nativeVisemeDiagnostics.firstInputUptimeMs) || !CrashUtils.equalsNullSafe(this.analysisRateFps, nativeVisemeDiagnostics.analysisRateFps) || Float.compare(this.maxAWeight, nativeVisemeDiagnostics.maxAWeight) != 0 || Float.compare(this.maxIWeight, nativeVisemeDiagnostics.maxIWeight) != 0 || Float.compare(this.maxUWeight, nativeVisemeDiagnostics.maxUWeight) != 0 || Float.compare(this.maxEWeight, nativeVisemeDiagnostics.maxEWeight) != 0 || Float.compare(this.maxOWeight, nativeVisemeDiagnostics.maxOWeight) != 0 || this.dominantAFrames != nativeVisemeDiagnostics.dominantAFrames || this.dominantIFrames != nativeVisemeDiagnostics.dominantIFrames || this.dominantUFrames != nativeVisemeDiagnostics.dominantUFrames || this.dominantEFrames != nativeVisemeDiagnostics.dominantEFrames || this.dominantOFrames != nativeVisemeDiagnostics.dominantOFrames) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold. Example with inputFrames 2 and analyzedFrames 1:
        // Long.hashCode(2) is 2, times 31 gives 62, then (1 + 62) * 31 gives 1953, continuing
        // through the remaining fields with int overflow wrapping.
        int result = Long.hashCode(this.inputFrames) * 31;
        result = (Long.hashCode(this.analyzedFrames) + result) * 31;
        result = (Long.hashCode(this.emittedFrames) + result) * 31;
        result = (Long.hashCode(this.droppedSamples) + result) * 31;
        result = (Long.hashCode(this.invalidFrames) + result) * 31;
        // The int maxQueueMs goes through HashUtil.hashAppendInt instead of the inline pattern.
        result = HashUtil.hashAppendInt(this.maxQueueMs, result, 31);
        Long firstInputUptimeMs = this.firstInputUptimeMs;
        // A null boxed value contributes 0, so an absent first-input time or rate does not throw.
        result = (result + (firstInputUptimeMs == null ? 0 : firstInputUptimeMs.hashCode())) * 31;
        Double analysisRateFps = this.analysisRateFps;
        result = (result + (analysisRateFps != null ? analysisRateFps.hashCode() : 0)) * 31;
        result = (Float.hashCode(this.maxAWeight) + result) * 31;
        result = (Float.hashCode(this.maxIWeight) + result) * 31;
        result = (Float.hashCode(this.maxUWeight) + result) * 31;
        result = (Float.hashCode(this.maxEWeight) + result) * 31;
        result = (Float.hashCode(this.maxOWeight) + result) * 31;
        result = (Long.hashCode(this.dominantAFrames) + result) * 31;
        result = (Long.hashCode(this.dominantIFrames) + result) * 31;
        result = (Long.hashCode(this.dominantUFrames) + result) * 31;
        result = (Long.hashCode(this.dominantEFrames) + result) * 31;
        // The final field is added without a trailing multiply, ending the chain.
        return Long.hashCode(this.dominantOFrames) + result;
    }

    @Override
    public final String toString() {
        // Null boxed fields print as null.
        return "NativeVisemeDiagnostics(inputFrames=" + this.inputFrames + ", analyzedFrames=" + this.analyzedFrames + ", emittedFrames=" + this.emittedFrames + ", droppedSamples=" + this.droppedSamples + ", invalidFrames=" + this.invalidFrames + ", maxQueueMs=" + this.maxQueueMs + ", firstInputUptimeMs=" + this.firstInputUptimeMs + ", analysisRateFps=" + this.analysisRateFps + ", maxAWeight=" + this.maxAWeight + ", maxIWeight=" + this.maxIWeight + ", maxUWeight=" + this.maxUWeight + ", maxEWeight=" + this.maxEWeight + ", maxOWeight=" + this.maxOWeight + ", dominantAFrames=" + this.dominantAFrames + ", dominantIFrames=" + this.dominantIFrames + ", dominantUFrames=" + this.dominantUFrames + ", dominantEFrames=" + this.dominantEFrames + ", dominantOFrames=" + this.dominantOFrames + ')';
    }
}
