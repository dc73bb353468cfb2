/*
 * Sequence that keeps the elements of a TransformingSequence whose predicate result equals
 * sendWhen; each iterator call starts a fresh FilteringIterator over a new pass of the source.
 */
package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class FilteringSequence implements Sequence {
    public final Sequence sequence;
    public final boolean sendWhen;
    public final Function1 predicate;

    public FilteringSequence(TransformingSequence transformingSequence, boolean z, Function1 function1) {
        this.sequence = transformingSequence;
        this.sendWhen = z;
        this.predicate = function1;
    }

    @Override // kotlin.sequences.Sequence
    public final Iterator iterator() {
        return new FilteringIterator(this);
    }
}
