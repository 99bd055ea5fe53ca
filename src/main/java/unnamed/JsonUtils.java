/*
 * Bridges org.json values and plain Java collections. toMap and plain convert recursively for
 * callers that expect Maps and Lists. The getters turn absent or JSON null fields into Java null,
 * and closeSuppressed keeps the first failure when a close also fails.
 */
package unnamed;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    public static FieldPair pair(String key, Object value) {
        return new FieldPair(key, value);
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * Null when the key is absent or holds JSON null.
     */
    public static String getStringOrNull(JSONObject object, String key) {
        // optString turns a non-string value into its text; for example, the number 5 becomes "5".
        return object.isNull(key) ? null : object.optString(key);
    }

    /**
     * Null when the key is absent or holds JSON null.
     */
    public static Long getLongOrNull(JSONObject object, String key) throws JSONException {
        // getLong throws JSONException when the value cannot be read as a number.
        return object.isNull(key) ? null : Long.valueOf(object.getLong(key));
    }

    /**
     * Plain Maps and Lists all the way down, with JSON null as null.
     */
    public static Map toMap(JSONObject object) {
        // Sized with mapCapacity, so filling it never rehashes.
        LinkedHashMap map = new LinkedHashMap<>(MapBuilders.mapCapacity(object.length()));
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, plain(object.opt(key)));
        }
        return map;
    }

    /**
     * Recurses into nested objects and arrays; any other value, such as a string or number, passes
     * through unchanged.
     */
    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * The array's elements as they are.
     */
    public static ArrayList toList(JSONArray array) {
        // Unlike plain, this leaves nested objects, arrays and JSONObject.NULL as they are.
        ArrayList list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    /**
     * Closes after a failure, keeping a failure of the close as suppressed by the first.
     */
    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            // The close failure is attached, not thrown; the caller still holds cause and must
            // throw it.
            cause.addSuppressed(closeFailure);
        }
    }
}
