package unnamed;

/**
 * Tells the entry and invoice rules whether an account id is known.
 */
public interface AccountLookup {
    Boolean isKnown(String accountId);
}
