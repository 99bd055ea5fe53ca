/*
 * Immutable holder of a single capacity value fixed at construction.
 */
package unnamed;

/**
 * LedgerDatabase holds one of these, but nothing reads from it.
 */
public final class RecordCache {
    public final int capacity;

    public RecordCache(int capacity) {
        this.capacity = capacity;
    }
}
