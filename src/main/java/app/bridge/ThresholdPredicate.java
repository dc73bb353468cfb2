/*
 * Wraps a strict less-than test against a fixed long as a Kotlin one-argument function, converting
 * any Number input to long first.
 */
package app.bridge;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

/** Tests whether a number is below {@link #threshold}. */
public final class ThresholdPredicate extends Lambda implements Function1 {
    public final int kind;
    public final long threshold;

    public ThresholdPredicate(long threshold, int kind) {
        super(1);
        this.kind = kind;
        this.threshold = threshold;
    }

    @Override
    public final Object invoke(Object input) {
        // longValue truncates fractions, so 4.9 against a threshold of 5 becomes 4 and passes.
        long value = ((Number) input).longValue();
        Boolean result;
        // Both kinds run the same comparison, and a value equal to the threshold gives false.
        switch (this.kind) {
            case 0:
                result = Boolean.valueOf(value < this.threshold);
                break;
            default:
                result = Boolean.valueOf(value < this.threshold);
                break;
        }
        return result;
    }
}
