package sequences;

import java.util.Iterator;

import markers.ReadOnlyMarker;
import sources.SourceSequence;

/**
 * Lets a sequence be used in for-each; each call asks the sequence for a fresh iterator.
 */
public final class SequenceIterable implements Iterable, ReadOnlyMarker {
    public final Sequence sequence;

    public SequenceIterable(SourceSequence sourceSequence) {
        this.sequence = sourceSequence;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return this.sequence.iterator();
    }
}
