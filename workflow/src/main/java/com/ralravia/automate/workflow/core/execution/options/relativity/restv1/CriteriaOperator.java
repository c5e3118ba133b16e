/*
 * Maps comparison operators between three forms: the API name, used by Gson and Jackson; lowercase
 * query strings; and a negation flag. Each constant has a positive query string, and some also
 * have a "not" form. fromQueryString turns either form into the same constant, and toQueryString
 * rebuilds the string from the constant plus the flag. Because negation is not part of the enum,
 * callers must carry it separately to round-trip a query string.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.annotations.SerializedName;

public enum CriteriaOperator {
    @SerializedName("IsSet")
    IS_SET ("IsSet"),
    @SerializedName("Is")
    IS ("Is"),
    @SerializedName("IsLike")
    IS_LIKE ("IsLike"),
    @SerializedName("LessThan")
    LESS_THAN ("LessThan"),
    @SerializedName("LessThanOrEqualTo")
    LESS_THAN_OR_EQUAL_TO ("LessThanOrEqualTo"),
    @SerializedName("GreaterThan")
    GREATER_THAN ("GreaterThan"),
    @SerializedName("GreaterThanOrEqualTo")
    GREATER_THAN_OR_EQUAL_TO ("GreaterThanOrEqualTo"),
    @SerializedName("StartsWith")
    STARTS_WITH ("StartsWith"),
    @SerializedName("EndsWith")
    ENDS_WITH ("EndsWith"),
    @SerializedName("Contains")
    CONTAINS ("Contains"),
    @SerializedName("AnyOfThese")
    ANY_OF_THESE ("AnyOfThese"),
    @SerializedName("AllOfThese")
    ALL_OF_THESE ("AllOfThese"),
    @SerializedName("In")
    IN ("In"),
    @SerializedName("IsLoggedIn")
    IS_LOGGED_IN ("IsLoggedIn"),
    @SerializedName("IsBefore")
    IS_BEFORE ("IsBefore"),
    @SerializedName("IsBeforeOrOn")
    IS_BEFORE_OR_ON ("IsBeforeOrOn"),
    @SerializedName("IsAfter")
    IS_AFTER ("IsAfter"),
    @SerializedName("IsAfterOrOn")
    IS_AFTER_OR_ON ("IsAfterOrOn"),
    @SerializedName("Between")
    BETWEEN ("Between");

    String relativityName;

    CriteriaOperator(String relativityName) {
        this.relativityName = relativityName;
    }

    /**
     * Looks for an exact, case-sensitive match on the API name and returns null when none matches.
     * For example, "IsLike" gives IS_LIKE, while "islike" gives null.
     */
    public static CriteriaOperator fromRelativityName(String givenRelativityName) {
        for (CriteriaOperator type : CriteriaOperator.values()) {
            if (type.relativityName.equals(givenRelativityName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Jackson serializes each constant as this name, for example "LessThanOrEqualTo".
     */
    @JsonValue
    public String getRelativityName() {
        return relativityName;
    }

    /**
     * Positive and negated strings map to the same constant, so the negation is lost. For example,
     * "does_not_contain" and "contains" both return CONTAINS. Unknown strings return null, and a
     * null argument throws NullPointerException from the String switch.
     */
    public static CriteriaOperator fromQueryString(String givenString) {
        switch(givenString) {
            case "is_not_set":
            case "is_set":
                return IS_SET;

            case "is_not":
            case "is":
                return IS;

            case "is_not_like":
            case "is_like":
                return IS_LIKE;

            case "is_less_than":
                return LESS_THAN;

            case "is_less_than_or_equal_to":
                return LESS_THAN_OR_EQUAL_TO;

            case "is_greater_than":
                return GREATER_THAN;

            case "is_greater_than_or_equal_to":
                return GREATER_THAN_OR_EQUAL_TO;

            case "does_not_start_with":
            case "starts_with":
                return STARTS_WITH;

            case "does_not_end_with":
            case "ends_with":
                return ENDS_WITH;

            case "does_not_contain":
            case "contains":
                return CONTAINS;

            case "is_none_of_these":
            case "is_any_of_these":
                return ANY_OF_THESE;

            case "is_not_all_of_these":
            case "is_all_of_these":
                return ALL_OF_THESE;

            case "is_in":
                return IN;

            case "is_not_logged_in":
            case "is_logged_in":
                return IS_LOGGED_IN;

            case "is_before":
                return IS_BEFORE;

            case "is_before_or_on":
                return IS_BEFORE_OR_ON;

            case "is_after":
                return IS_AFTER;

            case "is_after_or_on":
                return IS_AFTER_OR_ON;

            case "is_not_between":
            case "is_between":
                return BETWEEN;

            default:
                return null;
        }
    }

    /**
     * Returns "" when not is true for an operator that has no negated form. For example,
     * (LESS_THAN, true) gives "", while (BETWEEN, true) gives "is_not_between". Every non-empty
     * result maps back to the same constant through fromQueryString. A null givenEnum throws
     * NullPointerException.
     */
    public static String toQueryString(CriteriaOperator givenEnum, boolean not) {
        switch(givenEnum) {
            case IS_SET:
                return not ? "is_not_set" : "is_set";
            case IS:
                return not ? "is_not" : "is";
            case IS_LIKE:
                return not ? "is_not_like" : "is_like";
            case LESS_THAN:
                return not ? "" : "is_less_than";
            case LESS_THAN_OR_EQUAL_TO:
                return not ? "" : "is_less_than_or_equal_to";
            case GREATER_THAN:
                return not ? "" : "is_greater_than";
            case GREATER_THAN_OR_EQUAL_TO:
                return not ? "" : "is_greater_than_or_equal_to";
            case STARTS_WITH:
                return not ? "does_not_start_with" : "starts_with";
            case ENDS_WITH:
                return not ? "does_not_end_with" : "ends_with";
            case CONTAINS:
                return not ? "does_not_contain" : "contains";
            case ANY_OF_THESE:
                return not ? "is_none_of_these" : "is_any_of_these";
            case ALL_OF_THESE:
                return not ? "is_not_all_of_these" : "is_all_of_these";
            case IN:
                return not ? "" : "is_in";
            case IS_LOGGED_IN:
                return not ? "is_not_logged_in" : "is_logged_in";
            case IS_BEFORE:
                return not ? "" : "is_before";
            case IS_BEFORE_OR_ON:
                return not ? "" : "is_before_or_on";
            case IS_AFTER:
                return not ? "" : "is_after";
            case IS_AFTER_OR_ON:
                return not ? "" : "is_after_or_on";
            case BETWEEN:
                return not ? "is_not_between" : "is_between";
            // Not reached by any current constant. A newly added constant falls here and gets ""
            // for both flags until it is given its own case.
            default:
                return "";
        }
    }

    /**
     * True only when a negated query string exists. CONTAINS gives "does_not_contain", so the
     * result is true. IN gives "", so the result is false.
     */
    public boolean hasNotOperator() {
        return !toQueryString(this, true).equals("");
    }
}
