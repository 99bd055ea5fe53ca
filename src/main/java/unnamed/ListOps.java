/*
 * Small list helpers that build new lists or strings, leaving the caller's collection unchanged
 * and in its order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public final class ListOps {
    private ListOps() {
    }

    public static Object first(List list) {
        // An empty list makes get(0) throw IndexOutOfBoundsException.
        return list.get(0);
    }

    /**
     * A new list in the comparator's order. The sort is stable, so ties keep their order.
     */
    public static List sorted(Iterable iterable, Comparator comparator) {
        // Copies before sorting, so the source keeps its order.
        ArrayList list = new ArrayList<>();
        for (Object element : iterable) {
            list.add(element);
        }
        list.sort(comparator);
        return list;
    }

    public static List toList(Collection collection) {
        return new ArrayList<>(collection);
    }

    /**
     * Joins the transformed elements with the separator. A null prefix or postfix adds nothing.
     */
    public static String joinToString(Iterable iterable, String separator, CharSequence prefix, CharSequence postfix, Function<Object, CharSequence> transform) {
        StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
        // Empty before the first element and the separator afterwards. Example: a, b, c joined
        // with "," gives a,b,c. An empty iterable gives just the prefix and postfix.
        String next = "";
        for (Object element : iterable) {
            builder.append(next).append(transform.apply(element));
            next = separator;
        }
        return builder.append(postfix == null ? "" : postfix).toString();
    }
}
