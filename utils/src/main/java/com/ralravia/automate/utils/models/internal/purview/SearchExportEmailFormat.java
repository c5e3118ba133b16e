package com.ralravia.automate.utils.models.internal.purview;

/**
 * Enumeration of the formats emails are exported in by search exports.
 */
public enum SearchExportEmailFormat
{
	PST("pst"),
	MSG("msg"),
	EML("eml");

    /**
     * Lower-case wire form; forValue compares it case-sensitively, so "PST" returns null.
     */
    private final String value;

    SearchExportEmailFormat(String value) {
        this.value = value;
    }

    /**
     * Matches the wire value exactly, e.g. "pst" for PST; unknown or null input returns null.
     */
    public static SearchExportEmailFormat forValue(String value)
    {
        for (SearchExportEmailFormat it : SearchExportEmailFormat.values()) {
            if (it.value.equals(value)) {
                return it;
            }
        }
        // Unknown input does not throw, so callers must handle null.
        return null;
    }

    /**
     * Returns the wire value, such as "pst", not the constant name.
     */
    @Override
    public String toString()
    {
        return this.value;
    }
}
