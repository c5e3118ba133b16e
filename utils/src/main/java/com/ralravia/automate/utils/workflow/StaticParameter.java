/*
 * Parameter whose value is a single stored string, offered in three views. getProtectedValue
 * returns the raw string, getValue hides a non-empty TEXT_PROTECTED value behind MASKED_VALUE, and
 * getMaskedValue also hides non-empty TEXT_MASKED values. Which case applies depends on
 * getEffectiveParameterType from Parameter. Constructors fill the inherited fields from simple
 * arguments or by copying an API job parameter, and toString builds a one-line summary that leaves
 * out masked or protected values.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;

public class StaticParameter extends Parameter {
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(StaticParameter.class);

    /**
     * In the form builder this input is enabled only when parameterType is neither TEXT_MASKED nor
     * TEXT_PROTECTED, so secret values are not edited through it. It is optional and placed
     * second.
     */
    @FormField(
            componentType = FieldComponentType.PARAMETER_INPUT,
            order = 2,
            required = false,
            enableOn = @OnField(name = "parameterType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value = {"TEXT_MASKED", "TEXT_PROTECTED"})
    )
    private String value;

    /**
     * Leaves friendlyName null instead of deriving it, unlike the constructors that take a name;
     * parameterType is not set here.
     */
    public StaticParameter() {
        this.name = "";
        this.value = "";
        this.friendlyName = null;
        this.description = "";
        this.regex = "";
    }

    /**
     * Description and regex default to empty strings. setFriendlyNameFromName runs only after name
     * is assigned, which is why that call comes last.
     */
    public StaticParameter(String name, String value) {
        this.name = name;
        this.value = value;
        this.description = "";
        this.regex = "";

        setFriendlyNameFromName();
    }

    public StaticParameter(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.regex = "";

        setFriendlyNameFromName();
    }

    /**
     * Copies every field from the API model. The display and relativity conditions are cloned so
     * later edits do not reach the source, and both must be non-null because clone is called on
     * them. Lists and sets are assigned as the getters return them.
     */
    public StaticParameter(com.ralravia.automate.utils.models.api.job.Parameter parameter) {
        this.name = parameter.getName();
        this.parameterType = parameter.getParameterType();
        this.value = parameter.getValue();
        this.friendlyName = parameter.getFriendlyName();
        this.description = parameter.getDescription();
        this.regex = parameter.getRegex();
        this.allowedValuesMatchBy = parameter.getAllowedValuesMatchBy();
        this.allowedValues = parameter.getAllowedValues();
        this.userDisplayableValue = parameter.getUserDisplayableValue();
        this.displayCondition = parameter.getDisplayCondition().clone();
        this.relativityCondition = parameter.getRelativityCondition().clone();
        this.dependantParameters = parameter.getDependantParameters();
        this.scriptLanguage = parameter.getScriptLanguage();
        this.scriptCode = parameter.getScriptCode();
    }

    public StaticParameter(String name, String value, String description, String regex) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.regex = regex;

        setFriendlyNameFromName();
    }

    /**
     * TEXT_PROTECTED always masks, even when empty. TEXT_MASKED masks only a non-empty value, so
     * an empty or null masked value shows as it is. getValue() already masks protected values.
     */
    @Override
    public String getMaskedValue() {
        String protectedValue = getValue();

        if (getEffectiveParameterType().equals(ParameterType.TEXT_PROTECTED) ||
                (getEffectiveParameterType().equals(ParameterType.TEXT_MASKED) && protectedValue != null && protectedValue.length() > 0)) {
            return MASKED_VALUE;
        }

        return protectedValue;
    }

    /**
     * Example: TEXT_PROTECTED with value "abc" returns MASKED_VALUE, but with "" or null it
     * returns that empty or null value, and other types return the raw value. Code that needs the
     * real secret must call getProtectedValue.
     */
    @Override
    public String getValue() {
        String protectedValue = getProtectedValue();

        if (getEffectiveParameterType().equals(ParameterType.TEXT_PROTECTED) &&
                protectedValue != null && protectedValue.length() > 0) {

            return MASKED_VALUE;
        }

        return protectedValue;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getProtectedValue() {
        return value;
    }

    @Override
    public String toString() {
        // The match-by text is printed only when allowed values exist, and falls back to
        // SYSTEM_OR_USER_PRINTABLE_VALUE when it is unset.
        String allowedValuesMatchBy = null;

        if (allowedValues != null && allowedValues.size() > 0) {
            allowedValuesMatchBy = (this.allowedValuesMatchBy == null ? ParameterValueMatchBy.SYSTEM_OR_USER_PRINTABLE_VALUE : this.allowedValuesMatchBy).toString();
        }

        // Each non-empty part is appended after "; ", so name "Path" with description "Input" and
        // a TEXT value "C:\data" gives "Path; Description: 'Input'; Value: 'C:\data'". The value
        // part reads the raw field but is skipped for masked or protected effective types, while
        // the scripted marker checks the declared parameterType.
        return name +
                (parameterType != null && parameterType == ParameterType.SCRIPTED ? "; Scripted Parameter" : "") +
                ((description != null && description.length() > 0) ? "; Description: '" + description + "'" : "") +
                ((regex != null && regex.length() > 0) ? "; Regex: '" + regex + "'" : "") +
                ((friendlyName != null && friendlyName.length() > 0) ? "; Friendly Name: '" + friendlyName + "'" : "") +
                ((min != null && min.length() > 0) ? "; Min: '" + min + "'" : "") +
                ((max != null && max.length() > 0) ? "; Max: '" + max + "'" : "") +
                ((!isEffectiveTypeMaskedOrProtected() && value != null && value.length() > 0) ? "; Value: '" + value + "'" : "") +
                ((allowedValuesMatchBy != null) ? "; Allowed Values Match By: " + allowedValuesMatchBy : "") +
                ((allowedValues != null && allowedValues.size() > 0) ? "; Allowed Values: [" + String.join(", ", allowedValues) + ']' : "") +
                ((relativityCondition != null && relativityCondition.toString().length() > 0) ? "; Values Filter: '" + relativityCondition.toString() + '\'' : "") +
                ((userDisplayableValue != null && userDisplayableValue.length() > 0) ? "; User Displayable Value: '" + userDisplayableValue + '\'' : "") +
                ((displayCondition != null && displayCondition.toLocalizedString().length() > 0) ? "; Display if: '" + displayCondition.toLocalizedString() + '\'' : "");
    }
}
