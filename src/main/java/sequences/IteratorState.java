package sequences;

/**
 * Look-ahead state of DistinctIterator. The order matters: DistinctIterator.computeNext reads
 * ordinal 0 as an item already buffered and ordinal 2 as exhausted.
 */
public enum IteratorState {
    Ready,
    NotReady,
    Done,
    Failed
}
