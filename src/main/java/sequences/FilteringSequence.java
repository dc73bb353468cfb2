package sequences;

import java.util.Iterator;

import functions.Transform;

/**
 * Sequence of the source items whose predicate result equals sendWhen.
 */
public final class FilteringSequence implements Sequence {
    public final Sequence sequence;
    public final boolean sendWhen;
    public final Transform predicate;

    public FilteringSequence(TransformingSequence transformingSequence, boolean z, Transform function1) {
        this.sequence = transformingSequence;
        this.sendWhen = z;
        this.predicate = function1;
    }

    @Override // sequences.Sequence
    public final Iterator iterator() {
        return new FilteringIterator(this);
    }
}
