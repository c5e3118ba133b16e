package com.ralravia.automate.workflow.core.utils.regex;

/**
 * Consolidates helper functions related to regex.
 */
public class RegexUtils {
}
