/*
 * Pairs each constant with the exact string the JSON uses for a value type, and maps such a string
 * back to its constant.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

public enum RelativityFieldValueType {
    CURRENCY("Currency"),
    DATE("Date"),
    DECIMAL("Decimal"),
    FIXED_LENGTH_TEXT("FixedLengthText"),
    LONG_TEXT("LongText"),
    MULTIPLE_CHOICE("MultipleChoice"),
    MULTIPLE_OBJECT("MultipleObject"),
    SINGLE_CHOICE("SingleChoice"),
    SINGLE_OBJECT("SingleObject"),
    USER("User"),
    WHOLE_NUMBER("WholeNumber"),
    YES_NO("YesNo"),
    FILE("File"),
    SAVED_SEARCH("SavedSearch"),
    BATCH("Batch");

    String relativityName;

    RelativityFieldValueType(String relativityName){
        this.relativityName = relativityName;
    }

    /**
     * Scans values() in order with a case-sensitive equals on the stored name: "YesNo" gives
     * YES_NO, while "yesno", an unknown string or null gives null, so callers must check the
     * result.
     */
    public static RelativityFieldValueType fromRelativityName(String givenRelativityName){
        for(RelativityFieldValueType type : RelativityFieldValueType.values()) {
            if (type.relativityName.equals(givenRelativityName)) {
                return type;
            }
        }
        return null;
    }
}
