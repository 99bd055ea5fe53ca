/*
 * Asks one question: whether an account id exists.
 */
package unnamed;

/**
 * Tells the entry and invoice rules whether an account id is known.
 */
public interface AccountLookup {
    boolean isKnown(String accountId);
}
