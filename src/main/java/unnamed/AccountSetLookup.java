package unnamed;

import java.util.Set;

/**
 * Knows the account ids of a backup being restored. The rule number tells the callers apart:
 * 0 entries, 1 invoices.
 */
public final class AccountSetLookup implements AccountLookup {
    public final Set accountIds;
    public final int rule;

    public AccountSetLookup(Set accountIds, int rule) {
        this.accountIds = accountIds;
        this.rule = rule;
    }

    @Override
    public Boolean isKnown(String accountId) {
        return accountIds.contains(accountId);
    }
}
