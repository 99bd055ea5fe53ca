/*
 * Thin wrappers over the JDK list factories, plus a static hook slot.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CollectionHelpers {
    /**
     * The front end's engine sets this to be told of a new intent. Nothing in this project sets it.
     */
    public static ActivityRef refreshHook;

    private CollectionHelpers() {
    }

    /**
     * A fixed-size list over the array; null elements are kept.
     */
    public static <T> List<T> listOf(T[] elements) {
        // Arrays.asList writes through: changing the array changes the list, and add or remove
        // throws UnsupportedOperationException.
        return Arrays.asList(elements);
    }

    public static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }

    public static int minimumCapacity(int capacity) {
        // Never below 16: 4 gives 16, 40 gives 40.
        return Math.max(capacity, 16);
    }
}
