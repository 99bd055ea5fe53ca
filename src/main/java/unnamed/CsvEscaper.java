/*
 * Escapes one CSV cell so that commas, quotes and line breaks inside a value cannot split a row.
 */
package unnamed;

import java.util.function.Function;

/**
 * Turns a value into a CSV cell: a value holding a comma, quote, CR or LF is quoted, with inner
 * quotes doubled; any other value stays as it is.
 */
public final class CsvEscaper implements Function<Object, CharSequence> {
    @Override
    public CharSequence apply(Object value) {
        String cell = String.valueOf(value);
        if (cell.indexOf(',') < 0 && cell.indexOf('"') < 0 && cell.indexOf('\r') < 0 && cell.indexOf('\n') < 0) {
            return cell;
        }
        // Example: Tarik "tunai", ATM holds a comma and quotes, so it becomes "Tarik ""tunai"",
        // ATM".
        return "\"" + cell.replace("\"", "\"\"") + "\"";
    }
}
