/*
 * Double-checked locking: the volatile read skips the lock once the value is set, and the second
 * check stops two threads from both initializing.
 */
package unnamed;

/**
 * Runs its ActivityRef once, on first use, and keeps the value.
 */
public final class LazyDatabase {
    private ActivityRef initializer;
    private volatile LedgerDatabase value;

    public LazyDatabase(ActivityRef initializer) {
        this.initializer = initializer;
    }

    public LedgerDatabase get() {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = initializer.invoke();
                    // Dropped so the ActivityRef and its context can be collected. If invoke
                    // throws, this line is skipped and the next get retries.
                    initializer = null;
                }
            }
        }
        return value;
    }
}
