/*
 * Looks up characters by their Unicode name, using the UnicodeData.txt classpath resource. The
 * file is read once, on the first getInstance call, into two maps: one keyed by exact name and one
 * by a lowercased, space-free form. getCharFromName tries the exact key first, then a normalised
 * one.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class UnicodeUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UnicodeUtils.class);

    /**
     * If several lines give the same key, later lines overwrite earlier ones.
     */
    private Map<String, String> nameToCharacter = new HashMap<>();
    private Map<String, String> nameLowercaseNoSpaceToCharacter = new HashMap<>();

    private static UnicodeUtils instance;

    private UnicodeUtils() {
        LOGGER.info("Loading Unicode definition");
        int linesCount = 0;
        // Lines are semicolon-separated; field 0 is the hexadecimal code point and field 1 is the
        // name.
        try (
                InputStream is = this.getClass().getClassLoader().getResourceAsStream("unicode/UnicodeData.txt");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is))
        ) {
            String line = reader.readLine();
            while (line != null) {
                try {
                    String[] splits = line.split(";");
                    String code = splits[0];
                    String name = splits[1];
                    // Each code becomes its full code point, as a surrogate pair for values above
                    // 0xFFFF.
                    String c = new String(Character.toChars(Integer.decode("0x" + code).intValue()));
                    nameToCharacter.put(name, c);
                    nameLowercaseNoSpaceToCharacter.put(name.toLowerCase().replace(" ", ""), c);
                } catch (Exception e) {
                    // A line that fails to parse is logged and skipped, so one bad line does not
                    // stop the load.
                    LOGGER.warn("Cannot parse line |" + line + "|", e);
                }

                line = reader.readLine();
                // Counts every line read, including skipped ones.
                linesCount++;
            }
        } catch (IOException e) {
            // If reading fails, the instance keeps whatever was loaded up to that point.
            LOGGER.error("Cannot load unicode data;");
        }

        LOGGER.info("Loaded " + linesCount + " lines from Unicode definition file");
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static UnicodeUtils getInstance() {
        if (instance == null) {
            instance = new UnicodeUtils();
        }
        return instance;
    }

    public String getCharFromName(String name) {
        if (name == null) {
            return null;
        }

        String c = nameToCharacter.get(name);
        if (c != null) {
            return c;
        } else {
            // The fallback drops colons, underscores and spaces and lowercases, to match the
            // second map's keys; e.g. "Latin_Small_Letter_A" becomes "latinsmalllettera". Returns
            // null when neither map has the name.
            return nameLowercaseNoSpaceToCharacter.get(name
                    .replace(":", "")
                    .replace("_", "")
                    .replace(" ", "")
                    .toLowerCase());
        }
    }
}
