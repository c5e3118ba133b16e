/*
 * Describes one script parameter read from JSON by Gson and turns it into display text.
 * toDisplayValue builds a message through the WorkflowText InternationalizationUtils instance.
 * When the parameter has no possible values, the message shows its type; otherwise it shows the
 * joined display strings of those values.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.utils.general.InternationalizationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class RelativityScriptParameter implements Serializable {
    /**
     * Marked transient so that neither Gson nor Java serialization writes this helper along with
     * the parameter data.
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    @SerializedName("Name")
    private String name;
    /**
     * Gson reads this value from either "Identifier" or "Id", but writes it back only under
     * "Identifier".
     */
    @SerializedName(value = "Identifier",
                    alternate = {"Id"})
    private String identifier;
    @SerializedName("IsRequired")
    private Boolean isRequired;
    @SerializedName("Type")
    private String type;
    @SerializedName("PossibleValues")
    private List<PossibleScriptValue> possibleValues;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Boolean getRequired() {
        return isRequired;
    }

    public void setRequired(Boolean required) {
        isRequired = required;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<PossibleScriptValue> getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(List<PossibleScriptValue> possibleValues) {
        this.possibleValues = possibleValues;
    }

    public String toDisplayValue(){
        // A null or empty list takes this branch. The type is wrapped in single quotes before
        // formatting, so type Text gives the argument 'Text' and a null type gives 'null'.
        if(possibleValues == null || possibleValues.size() == 0){
            return iu.getFormattedString("Relativity.Exception.Type", "'" + getType() + "'");
        }
        else{
            List<String> possibleValuesArray = new ArrayList<>();
            for(PossibleScriptValue value : possibleValues) {
                possibleValuesArray.add(value.toDisplayString());
            }

            // Values are joined in list order with a comma and a space, so two values whose
            // display strings are A and B give the argument "A, B".
            return iu.getFormattedString("Relativity.Exception.PossibleValues", String.join(", ", possibleValuesArray));
        }
    }

    @Override
    public String toString(){
        return "RelativityScriptParameter{" +
                "name='" + name + '\'' +
                ", identifier='" + identifier + '\'' +
                ", isRequired=" + isRequired +
                ", type='" + type + '\'' +
                ", possibleValues=" + possibleValues +
                '}';
    }
}
