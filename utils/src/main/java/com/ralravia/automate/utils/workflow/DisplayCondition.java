/*
 * Models one form display rule made of a parameter name, a comparison kind and a value, plus a
 * displayable flag that both constructors set to true. The three rule fields carry FormField, with
 * the parameter field shown as a parameter dropdown; displayable has no FormField and is
 * serialized through its getter. clone gives a shallow copy, which is enough because every field
 * is a String, an enum or a boolean.
 */
package com.ralravia.automate.utils.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;

import java.io.Serializable;

public class DisplayCondition implements Serializable, Cloneable {

    @FormField(componentType = FieldComponentType.PARAMETER_DROPDOWN)
    private String parameter;
    @FormField
    private DisplayConditionType condition;
    @FormField
    private String value;
    private boolean displayable;

    public DisplayCondition(){
        displayable = true;
    }

    public DisplayCondition(String parameter, DisplayConditionType condition, String value){
        this.parameter = parameter;
        this.condition = condition;
        this.value = value;
        displayable = true;
    }

    @Override
    public DisplayCondition clone(){
        try {
            return (DisplayCondition) super.clone();
        } catch (CloneNotSupportedException ex) {
            // Object.clone throws only when the class lacks Cloneable, and this class implements
            // it, so this branch does not run in practice.
            return null;
        }
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public DisplayConditionType getCondition() {
        return condition;
    }

    public void setCondition(DisplayConditionType condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @JsonProperty("displayable")
    public boolean getDisplayable() {
        return displayable;
    }

    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }

    /**
     * Gives an empty string unless the parameter has non-blank text and the condition and value
     * are both non-null; an empty value still passes. For example, size with GREATER_THAN and 10
     * becomes size, then the localized GREATER_THAN text, then 10, joined by single spaces.
     */
    public String toLocalizedString() {
        if(parameter == null || parameter.trim().isEmpty() || condition == null || value == null) {
            return "";
        }
        else {
            return parameter + " " + condition.toLocalizedString() + " " + value;
        }
    }
}
