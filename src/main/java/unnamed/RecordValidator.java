package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * Knows the accounts stored in the database, read inside the caller's transaction. The rule
 * number tells the callers apart: 0 saveEntry, 1 saveInvoice, 2 markInvoicePaid.
 */
public final class RecordValidator implements AccountLookup {
    public final LedgerDatabase ledger;
    public final SQLiteDatabase database;
    public final int rule;

    public RecordValidator(LedgerDatabase ledger, SQLiteDatabase database, int rule) {
        this.ledger = ledger;
        this.database = database;
        this.rule = rule;
    }

    @Override
    public Boolean isKnown(String accountId) {
        return LedgerDatabase.loadRecord(database, "account", accountId) != null;
    }
}
