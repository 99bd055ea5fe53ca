/*
 * Checks accounts through the caller's open SQLiteDatabase, so an account written earlier in the
 * same transaction already counts as known.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * Knows the accounts stored in the database, read inside the caller's transaction.
 */
public final class RecordValidator implements AccountLookup {
    public final SQLiteDatabase database;

    public RecordValidator(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public boolean isKnown(String accountId) {
        return LedgerDatabase.loadRecord(database, "account", accountId) != null;
    }
}
