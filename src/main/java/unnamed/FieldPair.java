/*
 * Immutable key/value pair that MapBuilders.mapOf turns into map entries.
 */
package unnamed;

public final class FieldPair {
    public final Object first;
    public final Object second;

    public FieldPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
