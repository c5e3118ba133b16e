package com.ralravia.automate.scheduler.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers the served libraries lack.
 */
public class StringUtils {

    /**
     * Replaces every occurrence of target, in any letter case, with the replacement taken
     * literally.
     */
    public static String caseInsensitiveReplace(String source, String target, String replacement) {
        // Quoting both sides keeps a "." in the target and a "$" or "\" in the replacement literal
        // rather than regex syntax.
        return Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE)
                .matcher(source)
                .replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * The text of the value, or null when the value is null.
     */
    public static String valueOf(Object value) {
        return value == null ? null : value.toString();
    }
}
