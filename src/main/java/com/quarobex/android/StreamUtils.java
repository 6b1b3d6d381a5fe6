package com.quarobex.android;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream helpers and the reader of the data file's tables.
 *
 * The data file is a zip. Its entries are tables: "lm" the locales, "pd" the plural rules, "ai"
 * the storage name, "pfk" the phrase keys, and one entry per locale id ("1", "5"...) with that
 * locale's texts. A table is written with DataOutputStream as an int row count, then per row a
 * short field count and per field a boolean (false for null) followed by the value in modified
 * UTF-8. The rows of each table:
 * <ul>
 * <li>"lm": id, language, country, script, English name, own name, "true" when complete. The
 * first row is the base locale, the one the app is written in.</li>
 * <li>"pd": locale id, language tag whose plural rules the locale follows.</li>
 * <li>"ai": one row holding the storage name.</li>
 * <li>"pfk": resource key, phrase id. Arrays and plurals have keys "a:name" and "p:name".</li>
 * <li>locale id: phrase id, then the text; the items of an array; or the six plural forms in
 * the order zero, one, two, few, many, other, null where the locale has none.</li>
 * </ul>
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads one table. The input is closed only when close is set, so a zip stream stays usable
     * for its next entry.
     */
    public static List<String[]> parse(InputStream in, boolean close) throws IOException {
        try {
            DataInputStream data = new DataInputStream(in);
            int count = data.readInt();
            List<String[]> rows = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String[] row = new String[data.readShort()];
                for (int j = 0; j < row.length; j++) {
                    row[j] = data.readBoolean() ? data.readUTF() : null;
                }
                rows.add(row);
            }
            return rows;
        } finally {
            if (close) {
                in.close();
            }
        }
    }

    public static void copy(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            if (closeIn) {
                in.close();
            }
            if (closeOut) {
                out.close();
            }
        }
    }

    /**
     * Appends a stats file, already in records, to the upload payload.
     */
    public static void copyStats(InputStream in, DataOutputStream out, boolean closeIn, boolean closeOut) throws IOException {
        copy(in, out, closeIn, closeOut);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, true, true);
        return out.toString("UTF-8");
    }
}
