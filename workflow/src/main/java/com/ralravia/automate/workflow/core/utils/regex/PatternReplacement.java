package com.ralravia.automate.workflow.core.utils.regex;

import java.util.regex.Pattern;

/**
 * A regular expression, compiled when built, and the replacement for its matches.
 */
public class PatternReplacement {
    private final String regex;
    private final Pattern pattern;
    private final String replacement;

    /**
     * @throws java.util.regex.PatternSyntaxException if the regex is not valid
     */
    public PatternReplacement(String regex, String replacement) {
        this.regex = regex;
        // Pattern.compile throws here for an invalid regex and NullPointerException for a null
        // one, so every built instance holds a usable compiled pattern.
        this.pattern = Pattern.compile(regex);
        this.replacement = replacement;
    }

    public String getRegex() {
        return regex;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public String getReplacement() {
        return replacement;
    }
}
