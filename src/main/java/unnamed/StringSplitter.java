/*
 * Helpers for splitting on a set of characters and for trimming whitespace.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringSplitter {
    private StringSplitter() {
    }

    /**
     * Splits at every one of the delimiters, keeping empty pieces.
     */
    public static List<String> split(String text, char[] delimiters) {
        String delimiterSet = new String(delimiters);
        ArrayList<String> pieces = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // Example with ',': "a,,b" gives a, an empty piece and b; "a," ends with an empty
            // piece; "" gives one empty piece.
            if (delimiterSet.indexOf(text.charAt(i)) >= 0) {
                pieces.add(text.substring(start, i));
                start = i + 1;
            }
        }
        pieces.add(text.substring(start));
        return pieces;
    }

    public static CharSequence trimmed(String text) {
        // strip removes Unicode whitespace at both ends, not only ASCII spaces.
        return text.strip();
    }
}
