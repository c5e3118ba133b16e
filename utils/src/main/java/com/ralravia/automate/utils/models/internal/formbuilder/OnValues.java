/*
 * Holds the normalised condition taken from an OnField annotation: a set of accepted values, a
 * comparison operator and a flag for skipping state propagation. The constructor reads these from
 * the annotation once. After that, the getters and setters expose them as plain mutable state.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OnValues {
    private Set<String> values;
    private boolean skipStatePropagation;
    private ComparisonOperator comparisonOperator;

    public OnValues(OnField onField) {
        comparisonOperator = onField.comparisonOperator();
        values = new HashSet<>(Arrays.asList(onField.value()));
        // Empty strings are dropped. If nothing is left, the set becomes the single value "true",
        // so value {} and value {""} both end up as {"true"}. Duplicate values collapse in the
        // HashSet.
        values.removeIf(String::isEmpty);
        if (values.isEmpty()) {
            values.add(Boolean.TRUE.toString());
        }
        skipStatePropagation = onField.skipStatePropagation();
    }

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

    public boolean isSkipStatePropagation() {
        return skipStatePropagation;
    }

    public void setSkipStatePropagation(boolean skipStatePropagation) {
        this.skipStatePropagation = skipStatePropagation;
    }
}
