package com.ralravia.automate.workflow.core.utils.cds;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * An extension of CSVReader, added to handle poorly
 * formatted/escaped Purview report fields.
 */
public class PurviewCsvReader extends CSVReader {
    private static final char QUOTE = '\"';
    private static final char SEPARATOR = ',';
    /**
     * Every read goes through this one-char pushback stream, never through the superclass reader.
     */
    private final PushbackReader in;
    private boolean closed = false;

    public PurviewCsvReader(final Reader reader) {
        super(reader);
        // Buffered reader makes single-char reads efficient enough
        this.in = new PushbackReader(new BufferedReader(reader), 1);
    }

    /**
     *
     * Read a single record and return it as an array of fields.
     * <p>Returns {@code null} on {@code EOF}.
     *
     * <p><strong>Parsing state machine</strong></p>
     *
     * <ul>
     *   <li>{@code inQuotes} means: "we are currently inside a quoted section".
     *   <li>{@code fieldIsQuoted} means: "this field has already had a quoted section".
     * </ul>
     *
     * <p><strong>Inside quotes</strong></p>
     *
     * <ul>
     *   <li>Separators and line breaks are kept as data.
     *   <li>If the next char after a quote is also a quote, a literal quote is emitted ({@code ""} -> {@code "}).
     *   <li>Otherwise the quoted section ends and the next char is pushed back into the stream.
     * </ul>
     *
     * <p><strong>Outside quotes</strong></p>
     *
     * <ul>
     *   <li>A quote opens a quoted section. Whitespace collected before the first quote of a field is dropped.
     *   <li>A comma ends the field.
     *   <li>{@code \n}, {@code \r} or {@code \r\n} ends the record.
     * </ul>
     *
     * <p>Blank lines are skipped.</p>
     *
     * @return the row as an array of fields, or {@code null} on {@code EOF}.
     * @throws IOException if there was a problem accessing the stream.
     */
    @Override
    public String[] readNext() throws IOException {
        // Declared outside the loop so the do-while condition can tell whether the last record hit
        // end of stream.
        int ch;
        do {
            List<String> fields = new ArrayList<>();
            StringBuilder currentField = new StringBuilder();
            boolean inQuotes = false;
            // Stays false only if the stream ended before any char was read, which separates true
            // EOF from an empty last line.
            boolean wasOnLine = false;
            boolean fieldIsQuoted = false;

            while ((ch = in.read()) != -1) {
                char c = (char) ch;
                if (inQuotes) {
                    // Inside a quoted field, /n, /r, /t, etc. literal chars allowed
                    if (c == QUOTE) {
                        // One-char lookahead decides between an escaped quote and the end of the
                        // quoted section.
                        int next = in.read();
                        if (next == QUOTE) {
                            // Escaped quote ("" -> ")
                            currentField.append(QUOTE);
                        } else {
                            // End of quoted field
                            inQuotes = false;
                            if (next != -1) {
                                // The char after a closing quote is reprocessed outside quotes, so
                                // text like "a"b keeps b in the same field.
                                in.unread(next);
                            }
                        }
                    } else {
                        currentField.append(c);
                    }
                } else {
                    // Outside quotes
                    if (c == QUOTE) {
                        wasOnLine = true;
                        // Leading spaces before the first quote are dropped: ` "x"` gives x, but a
                        // second quoted section keeps what came before it.
                        if (!fieldIsQuoted && isAllWhitespace(currentField)) currentField.setLength(0);
                        fieldIsQuoted = true;
                        inQuotes = true;
                    } else if (c == SEPARATOR) {
                        wasOnLine = true;
                        fields.add(currentField.toString());
                        currentField.setLength(0);
                        // Each field starts unquoted, so leading whitespace is trimmed again in
                        // the next field.
                        fieldIsQuoted = false;
                    } else if (c == '\n') {
                        wasOnLine = true;
                        break; // End of record
                    } else if (c == '\r') {
                        wasOnLine = true;
                        // Handle \r\n or standalone \r
                        int next = in.read();
                        // A lone \r ends the record and the next char is pushed back; for \r\n the
                        // \n is consumed here.
                        if (next != '\n' && next != -1) {
                            in.unread(next);
                        }
                        break; // End of record
                    } else {
                        wasOnLine = true;
                        // Regular character
                        currentField.append(c);
                    }
                }
            }

            // Unterminated quotes at EOF still return the partial record, since wasOnLine is
            // already true.
            if (!wasOnLine && ch == -1) {
                // End of stream
                return null;
            }

            // Finalize the last field
            fields.add(currentField.toString());
            // Skip blank lines
            if (fields.size() != 1 || !fields.get(0).isEmpty()) {
                return fields.toArray(new String[0]);
            }
        } while (ch != -1);
        return null;
    }

    /**
     * Reads until readNext returns null; blank lines never appear in the result.
     */
    public List<String[]> readAll() throws IOException {
        List<String[]> allElements = new ArrayList<>();
        String[] nextLine;
        while ((nextLine = readNext()) != null) {
            allElements.add(nextLine);
        }
        return allElements;
    }

    @Override
    public void close() throws IOException {
        // Repeated close calls are ignored after the first.
        if (closed) return;
        closed = true;
        in.close();
    }

    private static boolean isAllWhitespace(CharSequence cs) {
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
