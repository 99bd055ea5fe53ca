/*
 * Growable, array-backed list of JSONObject that can be switched to read-only. AbstractList
 * refuses set and remove by default, so add is the only change, and add refuses once readOnly is
 * set.
 */
package unnamed;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;
import java.util.RandomAccess;

import org.json.JSONObject;

/**
 * The records loadRecords reads, frozen once it is done.
 */
public final class JsonObjectList extends AbstractList<JSONObject> implements RandomAccess {
    public static final JsonObjectList EMPTY = new JsonObjectList(0);

    static {
        // Set in the static block, so any add on the shared EMPTY throws.
        EMPTY.readOnly = true;
    }

    public boolean readOnly;
    public int length;
    private JSONObject[] items;

    public JsonObjectList(int capacity) {
        items = new JSONObject[capacity];
    }

    @Override
    public boolean add(JSONObject record) {
        checkMutable();
        if (length == items.length) {
            // Doubles with a floor of 10: the capacity goes 0, 10, 20, 40.
            items = Arrays.copyOf(items, Math.max(10, length * 2));
        }
        items[length++] = record;
        return true;
    }

    @Override
    public JSONObject get(int index) {
        // Checks against length, not the array size, so unused slots past length stay unreachable.
        Objects.checkIndex(index, length);
        return items[index];
    }

    @Override
    public int size() {
        return length;
    }

    public void checkMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }
}
