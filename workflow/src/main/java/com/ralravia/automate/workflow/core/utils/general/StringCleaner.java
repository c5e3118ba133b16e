package com.ralravia.automate.workflow.core.utils.general;

/**
 * Cleans user supplied strings before they are used by the engine.
 */
public class StringCleaner {

    /**
     * Document IDs become file names when a production set is exported, so the prefix loses the
     * characters that a file name cannot hold (\ / : * ? " < > | and control characters) and any
     * surrounding whitespace. A null prefix gives an empty one.
     */
    public static String cleanDocumentIdPrefix(String documentIdPrefix) {
        if (documentIdPrefix == null) {
            return "";
        }
        // Characters are removed before trimming, so whitespace left at an edge is trimmed too,
        // e.g. "? ab" gives "ab".
        return documentIdPrefix.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }
}
