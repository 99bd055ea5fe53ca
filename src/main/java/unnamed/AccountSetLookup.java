/*
 * Answers isKnown by plain membership in the given set, so account checks can run against ids
 * gathered without a database.
 */
package unnamed;

import java.util.Set;

/**
 * Knows the account ids of a backup being restored.
 */
public final class AccountSetLookup implements AccountLookup {
    public final Set accountIds;

    public AccountSetLookup(Set accountIds) {
        this.accountIds = accountIds;
    }

    @Override
    public boolean isKnown(String accountId) {
        return accountIds.contains(accountId);
    }
}
