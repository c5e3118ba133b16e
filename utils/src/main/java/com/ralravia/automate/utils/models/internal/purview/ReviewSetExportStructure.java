/*
 * Maps each review set export structure to its wire string and back.
 */
package com.ralravia.automate.utils.models.internal.purview;

/**
 * Enumeration of export formats for review set exports.
 */
public enum ReviewSetExportStructure
{
	NONE("none"),
	LOOSE_FILES_AND_PST("pst"),
	CONDENSED_DIRECTORY("directory"),
	MSG("msg");

    private final String value;

    /**
     * No constant uses this constructor. One that did would have a null value that forValue skips
     * and toString shows as "null".
     */
    ReviewSetExportStructure() {
        this.value = null;
    }

    ReviewSetExportStructure(String value) {
        this.value = value;
    }
    
    /**
     * The match is exact and case-sensitive; unknown or null input returns null. There is no
     * JsonCreator here, so Jackson does not call this.
     */
    public static ReviewSetExportStructure forValue(String value)
    {
        ReviewSetExportStructure[] values = ReviewSetExportStructure.values();
        for (ReviewSetExportStructure it : values) {
            if (it.value != null && it.value.equals(value)) {
                return it;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        // A null value is shown as the text "null" rather than as a null reference.
        if (this.value != null)
        {
            return this.value;
        }
        else
        {
            return "null";
        }
    }
}
