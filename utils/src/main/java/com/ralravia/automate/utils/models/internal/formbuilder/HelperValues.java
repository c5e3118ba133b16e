package com.ralravia.automate.utils.models.internal.formbuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A helper message shown by a field: where it shows, its icon, and the field values (compared by
 * comparisonOperator) for which it shows. An empty value set shows it whatever the value.
 */
public class HelperValues {
    private String location;
    private FormFieldHelperIconType icon;
    private Set<String> values;
    private ComparisonOperator comparisonOperator;

    /**
     * Copies every attribute of formFieldHelper when built, so a null formFieldHelper throws
     * NullPointerException.
     */
    public HelperValues(FormFieldHelper formFieldHelper) {
        location = formFieldHelper.location();
        icon = formFieldHelper.icon();
        // A new HashSet, so it can be changed without touching formFieldHelper. Duplicate values
        // collapse into one and their order is lost.
        values = new HashSet<>(Arrays.asList(formFieldHelper.value()));
        comparisonOperator = formFieldHelper.comparisonOperator();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public FormFieldHelperIconType getIcon() {
        return icon;
    }

    public void setIcon(FormFieldHelperIconType icon) {
        this.icon = icon;
    }

    /**
     * Returns the live set, so changes to it change this helper.
     */
    public Set<String> getValues() {
        return values;
    }

    public void setValues(Set<String> values) {
        this.values = values;
    }

    public ComparisonOperator getComparisonOperator() {
        return comparisonOperator;
    }

    public void setComparisonOperator(ComparisonOperator comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }
}
