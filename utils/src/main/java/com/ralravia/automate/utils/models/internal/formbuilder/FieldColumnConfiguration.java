/*
 * Builds the configuration of one column inside an object, list or table field, from a column
 * descriptor. It follows the same resolution steps as the field constructor, but with fewer
 * options: component type, label, required, bounds, regex, allowed values and, last, the default
 * value.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.util.Arrays;

public class FieldColumnConfiguration extends FieldConfiguration {
    /**
     * The descriptor's own non-empty name takes precedence; otherwise the caller's name is kept.
     * FieldConfiguration passes the column index, so an unnamed column is named 0, 1, 2 and so on.
     */
    public FieldColumnConfiguration(Object name, FormFieldColumn formFieldColumn) {
        // unique name
        if (!formFieldColumn.name().isEmpty()) {
            setName(formFieldColumn.name());
        }
        else {
            setName(name);
        }

        setComponentType(formFieldColumn.componentType());
        // A field class other than Object forces OBJECT, whatever component type the descriptor
        // asked for.
        if (formFieldColumn.fieldClass() != Object.class) {
            setFieldClass(formFieldColumn.fieldClass());
            setComponentType(FieldComponentType.OBJECT);
        }

        // infer the component type
        if (getComponentType() == FieldComponentType.NULL) {
            // NOTE: no classes for columns/cells
            setComponentType(FieldComponentType.INPUT);
        }

        // label
        if (formFieldColumn.label().isEmpty()) {
            // An index name is not a String, so an unnamed, unlabelled column is left with a null
            // label.
            if (getName() instanceof String) {
                setLabel((String) getName());
            }
        }
        else {
            setLabel(formFieldColumn.label());
        }

        // required
        if (getComponentType() != FieldComponentType.CHECKBOX) {
            setRequired(formFieldColumn.required());
        }

        // min, max
        if (getComponentType() == FieldComponentType.NUMBER) {
            setMin(formFieldColumn.min());
            // Integer.MAX_VALUE marks "no upper bound", leaving max null, whereas min is always
            // copied for number columns.
            if (formFieldColumn.max() != Integer.MAX_VALUE) {
                setMax(formFieldColumn.max());
            }
        }

        // regex
        if (!formFieldColumn.regex().isEmpty()) {
            setRegex(formFieldColumn.regex());
        }

        // allowed and disallowed values
        populateAllowedValues(formFieldColumn.allowedValues(), formFieldColumn.enumClass());
        if (formFieldColumn.excludeValues().length > 0) {
            getAllowedValues().removeAll(Arrays.asList(formFieldColumn.excludeValues()));
        }

        // default value
        setDefaultValue(getEffectiveDefaultValue());
    }
}
