/*
 * Carries the API view of a workflow parameter: its name, value, display data, validation limits,
 * type, conditions and script settings. Instances come from the no-argument constructor, a copy, a
 * name and value pair, a merge of two parameters, or a workflow-layer parameter. The name-value
 * and workflow constructors call normalize. Type checks always go through getParameterType, which
 * calls normalize first, so a missing type is filled lazily from a StaticParameter built from the
 * current name and value. Display and Relativity conditions are created on first access, which
 * lets clone rely on them being non-null.
 */
package com.ralravia.automate.utils.models.api.job;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.DisplayCondition;
import com.ralravia.automate.utils.workflow.ParameterSource;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.ParameterValueMatchBy;
import com.ralravia.automate.utils.workflow.RelativityCondition;
import com.ralravia.automate.utils.workflow.ScriptLanguage;
import com.ralravia.automate.utils.workflow.StaticParameter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Parameter implements Serializable, Cloneable
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Parameter.class);

    @Schema(description = "Parameter Mame", example = "{sample_param}")
    private String name;
    @Schema(description = "Parameter Friendly Name", example = "Sample Parameter")
    private String friendlyName;
    @Schema(description = "Parameter Value", example = "Value1234")
    private String value;
    @Schema(description = "Accept multiple values")
    private boolean multiValue;
    @Schema(description = "Parameter User Displayable Value", example = "Value 1234")
    private String userDisplayableValue;
    @Schema(description = "Parameter Description", example = "This is a sample parameter")
    private String description;
    @Schema(description = "Parameter Regex", example = "\\w+")
    private String regex;
    @Schema(description = "Parameter Allowed Values Match By")
    private ParameterValueMatchBy allowedValuesMatchBy;
    @Schema(description = "Parameter Allowed Values")
    private LinkedHashSet<String> allowedValues;
    @Schema(description = "Parameter Min Value", example = "0")
    private String min;
    @Schema(description = "Parameter Max Value", example = "99")
    private String max;
    @Schema(description = "Parameter Type")
    private ParameterType parameterType;
    @Schema(description = "Display Condition")
    private DisplayCondition displayCondition;
    @Schema(description = "Relativity Condition")
    private RelativityCondition relativityCondition;
    @Schema(description = "Dependant Parameters")
    private LinkedHashSet<String> dependantParameters;
    @Schema(description = "Script Language")
    private ScriptLanguage scriptLanguage;
    @Schema(description = "Script Code")
    private String scriptCode;
    @Schema(description = "Use Scripted Library File")
    private boolean useLibraryFile;
    @Schema(description = "Scripted Library File ID")
    private String libraryFileId;
    @Schema(description = "Data Repository ID")
    private String dataRepositoryId;
    /**
     * Protected rather than private, and shared by reference in both copy paths rather than
     * duplicated.
     */
    @Schema(description = "Allowed File Extensions")
    protected Set<String> allowedFileExtensions;
    @Schema(description = "Allowed Data Repository IDs")
    protected Set<String> allowedDataRepositoryIds;
    @Schema(description = "Source")
    private ParameterSource source;

    public Parameter() {
    }

    /**
     * Copies every field; allowedValues and dependantParameters get new LinkedHashSets, so adding
     * to them does not affect the original, while conditions and the file-extension and repository
     * sets stay shared.
     */
    public Parameter(Parameter original) {
        this.name = original.name;
        this.friendlyName = original.friendlyName;
        this.value = original.value;
        this.userDisplayableValue = original.userDisplayableValue;
        this.description = original.description;
        this.regex = original.regex;
        this.allowedValuesMatchBy = original.allowedValuesMatchBy;
        if (original.allowedValues != null) {
            this.allowedValues = new LinkedHashSet<>(original.allowedValues);
        }
        this.min = original.min;
        this.max = original.max;
        this.parameterType = original.parameterType;
        this.displayCondition = original.displayCondition;
        this.relativityCondition = original.relativityCondition;
        if (original.dependantParameters != null) {
            this.dependantParameters = new LinkedHashSet<>(original.dependantParameters);
        }
        this.scriptLanguage = original.scriptLanguage;
        this.scriptCode = original.scriptCode;
        this.multiValue = original.multiValue;
        this.useLibraryFile = original.useLibraryFile;
        this.libraryFileId = original.libraryFileId;
        this.dataRepositoryId = original.dataRepositoryId;
        this.allowedFileExtensions = original.allowedFileExtensions;
        this.allowedDataRepositoryIds = original.allowedDataRepositoryIds;
        this.source = original.source;
    }

    /**
     * Builds a parameter from just a name and value; the friendly name and type are then derived
     * through StaticParameter.
     */
    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
        // Because friendlyName is still null here, the getter derives it from the name and the
        // result is stored, so later getFriendlyName calls return this stored value.
        this.friendlyName = getFriendlyName();
        normalize();
    }

    /**
     * Starts as a copy of first, then appends second's allowed values while keeping insertion
     * order and dropping duplicates. Example: first {A, B} and second {B, C} give {A, B, C}. Since
     * the copy constructor already made a new set, first's own set is not changed. All other
     * fields come from first only.
     */
    public Parameter(Parameter first, Parameter second) {
        this(first);
        if (second.getAllowedValues() != null) {
            if (this.allowedValues != null) {
                this.allowedValues.addAll(second.getAllowedValues());
            }
            else {
                this.allowedValues = new LinkedHashSet<>(second.getAllowedValues());
            }
        }
    }

    /**
     * Object.clone copies fields shallowly; the two value sets and both conditions are then
     * duplicated. Other references, such as the extension and repository sets, remain shared with
     * this parameter.
     */
    @Override
    public Parameter clone()
    {
        try {
            final Parameter clone = (Parameter) super.clone();
            if (this.allowedValues != null) {
                clone.allowedValues = new LinkedHashSet<>(this.allowedValues);
            }
            if (this.dependantParameters != null) {
                clone.dependantParameters = new LinkedHashSet<>(this.dependantParameters);
            }
            // The getters create empty conditions when the fields are null, so these clone calls
            // always have an object to work on, and the source parameter gains those conditions as
            // a side effect.
            clone.displayCondition = this.getDisplayCondition().clone();
            clone.relativityCondition = this.getRelativityCondition().clone();

            return clone;
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Converts a workflow-layer parameter into this API form and finishes with normalize, which
     * only acts when the effective type came back null.
     */
    public Parameter(com.ralravia.automate.utils.workflow.Parameter parameter) {
        this.name = parameter.getName();
        this.friendlyName = parameter.getFriendlyName();
        this.userDisplayableValue = parameter.getUserDisplayableValue();
        // If reading the protected value throws ParameterException, the value becomes an empty
        // string instead of failing the conversion.
        try {
            this.value = parameter.getProtectedValue();
        }
        catch (ParameterException e) {
            this.value = "";
        }
        this.description = parameter.getDescription();
        this.regex = parameter.getRegex();
        this.allowedValuesMatchBy = parameter.getAllowedValuesMatchBy();
        if (parameter.getAllowedValues() != null) {
            this.allowedValues = new LinkedHashSet<>(parameter.getAllowedValues());
        }
        this.min = parameter.getMin();
        this.max = parameter.getMax();
        // Takes the effective type rather than a declared one, so the API sees whatever type the
        // workflow parameter resolves to.
        this.parameterType = parameter.getEffectiveParameterType();
        this.displayCondition = parameter.getDisplayCondition();
        this.relativityCondition = parameter.getRelativityCondition();
        if (parameter.getDependantParameters() != null) {
            this.dependantParameters = new LinkedHashSet<>(parameter.getDependantParameters());
        }
        this.scriptLanguage = parameter.getScriptLanguage();
        this.scriptCode = parameter.getScriptCode();
        this.multiValue = parameter.getMultiValue();
        this.useLibraryFile = parameter.isUseLibraryFile();
        this.libraryFileId = parameter.getLibraryFileId();
        this.dataRepositoryId = parameter.getDataRepositoryId();
        this.allowedFileExtensions = parameter.getAllowedFileExtensions();
        this.allowedDataRepositoryIds = parameter.getAllowedDataRepositoryIds();
        this.source = parameter.getSource();
        normalize();
    }

    /**
     * Normalizes before returning, so a parameter with a null type gets one derived from its name
     * and value the first time any type check runs.
     */
    public ParameterType getParameterType() {
        normalize();
        return parameterType;
    }

    public void setParameterType(ParameterType parameterType) {
        this.parameterType = parameterType;
    }

    /**
     * Like the other is-checks here, this goes through getParameterType, so the lazy normalization
     * runs before the comparison; JsonIgnore keeps these derived flags out of Jackson output.
     */
    @JsonIgnore
    public boolean isProtected()
    {
        return getParameterType().equals(ParameterType.TEXT_PROTECTED);
    }

    @JsonIgnore
    public boolean isMasked()
    {
        return getParameterType().equals(ParameterType.TEXT_MASKED);
    }

    @JsonIgnore
    public boolean isServerFile()
    {
        return getParameterType().equals(ParameterType.SERVER_FILE);
    }

    @JsonIgnore
    public boolean isServerFolder()
    {
        return getParameterType().equals(ParameterType.SERVER_FOLDER);
    }

    @JsonIgnore
    public boolean isDataSet()
    {
        return getParameterType().equals(ParameterType.DATA_SET);
    }

    @JsonIgnore
    public boolean isRelativityService()
    {
        return getParameterType().equals(ParameterType.RELATIVITY_SERVICE);
    }

    @JsonIgnore
    public boolean isLegalHold()
    {
        return getParameterType().equals(ParameterType.LEGAL_HOLD);
    }

    @JsonIgnore
    public boolean isAzureStorageAccount()
    {
        return getParameterType().equals(ParameterType.AZURE_STORAGE_ACCOUNT);
    }

    @JsonIgnore
    public boolean isFile()
    {
        return getParameterType().equals(ParameterType.LIBRARY_FILE);
    }

    @JsonIgnore
    public boolean isFileContents() {
        return getParameterType().equals(ParameterType.FILE_CONTENTS);
    }

    @JsonIgnore
    public boolean isLock() {
        return getParameterType().equals(ParameterType.LOCK);
    }

    /**
     * True for masked or protected text types, combining the two checks above.
     */
    @JsonIgnore
    public boolean isSensitive() {
        return isMasked() || isProtected();
    }

    /**
     * The set of twelve service types is rebuilt on every call, and membership is tested against
     * the normalized type.
     */
    @JsonIgnore
    public boolean isThirdPartyServiceParameter() {
        final Set<ParameterType> thirdPartyServiceParameters = new HashSet<>(Arrays.asList(
                ParameterType.PURVIEW_SERVICE,
                ParameterType.RELATIVITY_SERVICE,
                ParameterType.DISCOVER_SERVICE,
                ParameterType.NLP_SERVICE,
                ParameterType.ECC_SERVICE,
                ParameterType.VAULT_SERVICE,
                ParameterType.GRAPH_SERVICE,
                ParameterType.GEN_AI_SERVICE,
                ParameterType.SEMANTIC_SERVICE,
                ParameterType.SMTP_SERVICE,
                ParameterType.ELASTICSEARCH_SERVICE,
                ParameterType.VERITONE_SERVICE
        ));
        return thirdPartyServiceParameters.contains(getParameterType());
    }

    /**
     * Creates and stores an empty DisplayCondition on first access, so callers and clone never
     * receive null from this getter.
     */
    public DisplayCondition getDisplayCondition()
    {
        if (displayCondition == null) {
            displayCondition = new DisplayCondition();
        }
        return displayCondition;
    }

    public void setDisplayCondition(DisplayCondition displayCondition)
    {
        this.displayCondition = displayCondition;
    }

    public RelativityCondition getRelativityCondition()
    {
        if (relativityCondition == null) {
            relativityCondition = new RelativityCondition();
        }
        return relativityCondition;
    }

    public void setRelativityCondition(RelativityCondition relativityCondition)
    {
        this.relativityCondition = relativityCondition;
    }

    /**
     * With no stored friendly name, derives one from the name each time through a temporary
     * StaticParameter without storing it; an empty string is stored and returned as is.
     */
    public String getFriendlyName()
    {
        if (friendlyName == null) {
            final com.ralravia.automate.utils.workflow.Parameter dummyParameter = new StaticParameter(name, value);
            dummyParameter.setFriendlyNameFromName();
            return  dummyParameter.getFriendlyName();
        }
        return friendlyName;
    }

    /**
     * An empty friendly name returns only the name; otherwise the result is "friendly / name",
     * using the derived friendly name when none is stored. Example: friendly "Sample Parameter"
     * and name "{sample_param}" give "Sample Parameter / {sample_param}".
     */
    @JsonIgnore
    public String getFriendlyNameAndName()
    {
        if (friendlyName != null && friendlyName.length() == 0) {
            return name;
        }

        return getFriendlyName() + " / " + name;
    }

    public void setFriendlyName(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getMultiValue() {
        return multiValue;
    }

    public void setMultiValue(boolean multiValue) {
        this.multiValue = multiValue;
    }

    public String getUserDisplayableValue() {
        return userDisplayableValue;
    }

    public void setUserDisplayableValue(String userDisplayableValue) {
        this.userDisplayableValue = userDisplayableValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public LinkedHashSet<String> getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(LinkedHashSet<String> allowedValues) {
        this.allowedValues = allowedValues;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public LinkedHashSet<String> getDependantParameters()
    {
        return dependantParameters;
    }

    public void setDependantParameters(LinkedHashSet<String> dependantParameters)
    {
        this.dependantParameters = dependantParameters;
    }

    public ScriptLanguage getScriptLanguage() {
        return scriptLanguage;
    }

    public void setScriptLanguage(ScriptLanguage scriptLanguage) {
        this.scriptLanguage = scriptLanguage;
    }

    public String getScriptCode() {
        return scriptCode;
    }

    public void setScriptCode(String scriptCode) {
        this.scriptCode = scriptCode;
    }

    public boolean isUseLibraryFile() {
        return useLibraryFile;
    }

    public void setUseLibraryFile(boolean useLibraryFile) {
        this.useLibraryFile = useLibraryFile;
    }

    public String getLibraryFileId() {
        return libraryFileId;
    }

    public void setLibraryFileId(String libraryFileIds) {
        this.libraryFileId = libraryFileIds;
    }

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }

    public Set<String> getAllowedFileExtensions() {
        return allowedFileExtensions;
    }

    public void setAllowedFileExtensions(Set<String> allowedFileExtensions) {
        this.allowedFileExtensions = allowedFileExtensions;
    }

    public Set<String> getAllowedDataRepositoryIds() {
        return allowedDataRepositoryIds;
    }

    public void setAllowedDataRepositoryIds(Set<String> allowedDataRepositoryIds) {
        this.allowedDataRepositoryIds = allowedDataRepositoryIds;
    }

    public ParameterSource getSource() {
        return source;
    }

    public void setSource(ParameterSource source) {
        this.source = source;
    }

    public ParameterValueMatchBy getAllowedValuesMatchBy() {
        return allowedValuesMatchBy;
    }

    public void setAllowedValuesMatchBy(ParameterValueMatchBy allowedValuesMatchBy) {
        this.allowedValuesMatchBy = allowedValuesMatchBy;
    }

    /**
     * Fills a null type from a StaticParameter built with the current name and value; an existing
     * type is never replaced, so later value changes do not update it.
     */
    public void normalize() {
        if (this.parameterType == null) {
            final com.ralravia.automate.utils.workflow.Parameter dummyParameter = new StaticParameter(name, value);
            this.parameterType = dummyParameter.getEffectiveParameterType();
        }
    }
}
