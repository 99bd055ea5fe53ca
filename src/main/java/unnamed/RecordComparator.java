/*
 * Long.compare yields only -1, 0 or 1, so negating it is exact; a missing key reads as 0 through
 * optLong.
 */
package unnamed;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * 0: entries by time, oldest first; 1: entries by time, newest first; 2: invoices by issued,
 * newest first; 3: drafts by time, newest first.
 */
public final class RecordComparator implements Comparator<JSONObject> {
    public final int order;

    public RecordComparator(int order) {
        this.order = order;
    }

    @Override
    public int compare(JSONObject first, JSONObject second) {
        String key = order == 2 ? "issued" : "time";
        int oldestFirst = Long.compare(first.optLong(key), second.optLong(key));
        // Example with times 1 and 86400000: order 0 gives -1, while any other order gives 1.
        return order == 0 ? oldestFirst : -oldestFirst;
    }
}
