/*
 * Limits a sequence to its first count elements by delegating to Kotlin's own take sequence,
 * creating a new one on each iterator call.
 */
package sequences;

import java.util.Iterator;

import app.crash3.CrashUtils;
import kotlin.sequences.Sequence;

public final class TakeSequence implements Sequence {
    public final int count;
    public final Sequence sequence;

    public TakeSequence(Sequence sequence, int i) {
        CrashUtils.checkParameterNotNull(sequence, "sequence");
        this.sequence = sequence;
        this.count = i;
        // count is checked at construction, so a negative value fails at once rather than on first
        // iteration; a count of 0 yields an empty sequence.
        if (i < 0) {
            String message = "count must be non-negative, but was " + i + ".";
            throw new IllegalArgumentException(message.toString());
        }
    }

    @Override // kotlin.sequences.Sequence
    public final Iterator iterator() {
        return new kotlin.sequences.TakeSequence(this.sequence, this.count).iterator();
    }
}
