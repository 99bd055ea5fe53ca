/*
 * Builders for insertion-ordered maps sized to their content.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilders {
    private MapBuilders() {
    }

    /**
     * A mutable map holding the pairs in their order.
     */
    public static Map mapOf(FieldPair... pairs) {
        LinkedHashMap map = new LinkedHashMap<>(mapCapacity(pairs.length));
        for (FieldPair pair : pairs) {
            // A repeated key keeps its first position and takes the later value.
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /**
     * The hash map capacity that holds the given number of entries without rehashing.
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            // Example: 4 entries give 4 / 0.75 + 1 = 6.33, cast to 6. Sizes of 2^30 or more give
            // Integer.MAX_VALUE.
            return (int) (expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    public static Map copy(Map map) {
        return new LinkedHashMap<>(map);
    }
}
