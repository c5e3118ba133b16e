package com.ralravia.automate.utils.nuix;

/**
 * Specifies the different formats that are supported by Nuix
 */
public enum Format {
    /**
     * Output formats a Nuix call can produce.
     */
    JSON, TEXT;
}
