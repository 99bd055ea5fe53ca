package unnamed;

import android.content.Context;

/**
 * A deferred action on a component. Kind 0 opens the one shared LedgerDatabase on the
 * component's application context.
 */
public final class ActivityRef {
    public final int kind;
    public final Object target;

    public ActivityRef(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public Object invoke() {
        if (kind != 0) {
            throw new IllegalArgumentException("Unknown kind " + kind);
        }
        synchronized (LedgerDatabase.class) {
            if (LedgerDatabase.instance == null) {
                Context context = ((Context) target).getApplicationContext();
                LedgerDatabase.instance = new LedgerDatabase(context, "ledger.db", null, 1);
            }
            return LedgerDatabase.instance;
        }
    }

    public void refresh() {
        invoke();
    }
}
