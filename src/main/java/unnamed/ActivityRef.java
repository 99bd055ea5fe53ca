/*
 * Opens or reuses the process-wide LedgerDatabase held in LedgerDatabase.instance. Creation and
 * lookup both run under the class lock, so callers racing on first use still get one instance.
 */
package unnamed;

import android.content.Context;

/**
 * A deferred action on a component: it opens the one shared LedgerDatabase on the component's
 * application context.
 */
public final class ActivityRef {
    public final Context target;

    public ActivityRef(Context target) {
        this.target = target;
    }

    public LedgerDatabase invoke() {
        synchronized (LedgerDatabase.class) {
            if (LedgerDatabase.instance == null) {
                // The application context outlives the activity or service passed in, so the
                // shared instance does not keep that component alive.
                Context context = target.getApplicationContext();
                LedgerDatabase.instance = new LedgerDatabase(context, "ledger.db", null, 1);
            }
            return LedgerDatabase.instance;
        }
    }

    public void refresh() {
        invoke();
    }
}
