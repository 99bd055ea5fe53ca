package unnamed;

/**
 * Stand-in for the front end engine's method channel result. The caller hands it in, and every
 * call answers it exactly once.
 */
public interface MethodResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
