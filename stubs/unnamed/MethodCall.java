/*
 * Keeps only the two fields. The engine's class also reads one named argument by key, which this
 * stub lacks.
 */
package unnamed;

/**
 * Stand-in for the front end engine's method call: a call name and its arguments, as the method
 * channel hands them to MainActivity.handleMethodCall.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
