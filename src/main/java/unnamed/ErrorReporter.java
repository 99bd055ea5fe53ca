/*
 * Both methods always throw, so a call never returns, and code after it runs only when the rule
 * held.
 */
package unnamed;

/**
 * Reports a broken rule: report for bad input, reportFailure for a state that does not allow the
 * action. handleMethodCall answers the first as "invalid" and the second as "state".
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reportFailure(String message) {
        throw new IllegalStateException(message);
    }
}
