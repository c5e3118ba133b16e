/*
 * Holds two lists of workflow parameters: static ones with fixed values and user ones whose values
 * are asked for at run time. It checks and tidies them before a run. normalize rebuilds each list,
 * keeping only parameters whose normalized names are longer than two characters, filling in
 * defaults and clearing verification regexes on static parameters. normalizeParameterNames renames
 * parameters that clash with built-in names and returns a change log. getPrerequisites reports
 * configuration problems across both lists, which getAllParameters joins with static parameters
 * first. The row getters pick a list by ParameterListType and then read it by index.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.ParameterValueMatchBy;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.configuration.ParameterListType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.general.ScriptUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the Configure Parameters operation in a workflow.
 *
 */
@OperationMetadata(alias = OperationAlias.CONFIGURE_PARAMETERS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform",  value = "NUIX_AUTOMATE"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ConfigureParametersOperation extends Operation implements Serializable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureParametersOperation.class);

    // Fixed-value parameters; the form table for this list is limited to the five whitelisted
    // fields.
    @FormField(componentType = FieldComponentType.PARAMETER_TABLE, required = false,
            whitelistedFields = {"name", "parameterType", "value", "friendlyName", "description"})
    public List<StaticParameter> staticParameters = new ArrayList<>();

    // Parameters whose values come from the user; if this list is not empty, the implementation
    // fires a configuration prompt before the run continues.
    @FormField(componentType = FieldComponentType.PARAMETER_TABLE, required = false)
    public List<StaticParameter> userParameters = new ArrayList<>();

    public ConfigureParametersOperation() {
        // Marks the operation as not needing a case.
        this.requiresCase = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("ConfigurationOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.CONFIGURE_PARAMETERS;
    }

    @Override
    public void normalize(){
        // The superclass is normalized first. The helper returns a new list rather than editing in
        // place, so the result must be assigned back to the field; otherwise the dropped
        // parameters would stay.
        super.normalize();
        this.userParameters = this.normalizeParametersStrict(this.userParameters);
        for (Parameter parameter : this.userParameters) {
            // Only user parameters get a default match mode, and only when none is set. Static
            // parameters keep whatever they have.
            if (parameter.getAllowedValuesMatchBy() == null){
                parameter.setAllowedValuesMatchBy(ParameterValueMatchBy.SYSTEM_OR_USER_PRINTABLE_VALUE);
            }
        }
        this.staticParameters = this.normalizeParametersStrict(this.staticParameters);
        for (StaticParameter parameter : this.staticParameters){
            if (parameter.getRegex() != null && !parameter.getRegex().equals("")){
                // Static parameters should not have a verification regex specified
                parameter.setRegex("");
            }
        }
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // The inherited business-edition notice is removed, so that message is never reported for
        // this operation.
        List<String> prerequisites = super.getPrerequisites(activity);
        prerequisites.remove(iu.getString("AutomateLicenseResource.Info.OperationRequiresBusinessEdition"));

        List<StaticParameter> parameters = this.getAllParameters();

        for (Parameter parameter: parameters) {
            // The built-in whitelist check is skipped when the context has no built-in parameters.
            // A name on that list is reported because it cannot be used as a custom parameter.
            if (executionContext.getExecutionBuiltInParameters() != null &&
                    executionContext.getExecutionBuiltInParameters().isWhiteListed(parameter.getName())) {
                prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.CantBeUsedAsCustomParameter", parameter.getFriendlyNameAndName()));
            }
            // Only lists with two or more allowed values are checked. A single scripted value
            // passes, while a list such as a plain value plus a script adds a message. The break
            // keeps it to one message per parameter.
            if (parameter.getAllowedValues() != null &&
                    parameter.getAllowedValues().size() > 1) {
                for (String allowedValue : parameter.getAllowedValues()) {
                    if (ScriptUtils.getScriptEngineName(allowedValue) != null) {
                        prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.OnlyOneAllowedValueScriptAllowed", parameter.getFriendlyNameAndName()));
                        break;
                    }
                }
            }
            // Library-file parameters are rejected only for interactive runs; other activities
            // accept them.
            if(activity == PrerequisitesActivity.RUN_INTERACTIVE &&
                    parameter.isUseLibraryFile()) {
                prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.LibraryFilesCannotBeUsedInWorkflow", parameter.getFriendlyNameAndName()));
            }
            // Relativity folder and saved-search parameters need a condition with a filter type
            // and a non-blank filter parameter.
            if(parameter.getParameterType() == ParameterType.RELATIVITY_FOLDER || parameter.getParameterType() == ParameterType.RELATIVITY_SAVED_SEARCH) {
                if (parameter.getRelativityCondition() == null || parameter.getRelativityCondition().getFilterType() == null || parameter.getRelativityCondition().getFilterParameter().trim().length() == 0 ) {
                    prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.WorkspaceFilterRequired", parameter.getFriendlyNameAndName()));
                }
            }
        }

        return prerequisites;
    }

    // Renames parameters in place and returns one tab-prefixed entry per rename; an empty result
    // means nothing changed. Null lists are replaced with empty ones first so that
    // getAllParameters can add them.
    public List<String> normalizeParameterNames() {
        if (this.staticParameters == null) {
            this.staticParameters = new ArrayList<>();
        }
        if (this.userParameters == null) {
            this.userParameters = new ArrayList<>();
        }

        // The combined list is new, but its elements are the same objects held by the two fields,
        // so setName below renames them there too.
        List<StaticParameter> parameters = getAllParameters();
        List<String> changeLog = new ArrayList<>();
        for (Parameter parameter : parameters) {
            String parameterName = parameter.getName();
            String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
            // If the normalized name is a built-in parameter, the original name plus "_user" is
            // normalized instead, so the rename cannot collide with the built-in.
            if (executionContext.checkIfBuiltInParameter(normalizedParameterName)) {
                normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName + "_user");
            }
            if (! normalizedParameterName.equals(parameterName)) {
                // Any rename flags the workflow as modified since it was saved.
                this.modifiedSinceWorkflowSaved = true;
                LOGGER.info("Changed " + parameterName + " to " + normalizedParameterName);
                changeLog.add("\t" + iu.getFormattedString("ConfigurationOperation.ChangeLog.Changed", parameterName, normalizedParameterName));
                parameter.setName(normalizedParameterName);
            }
        }
        return changeLog;
    }

    // Null input gives an empty list. Every parameter is renamed in place, even one that is then
    // dropped. Only names longer than two characters survive, so a name that normalizes to "ab" is
    // removed. Kept parameters get their effective type fixed as their type, a friendly name
    // derived from the name if none is set, and their null or blank allowed values removed.
    private List<StaticParameter> normalizeParametersStrict(List<StaticParameter> parameters) {
        List<StaticParameter> normalizedParameters = new ArrayList<>();
        if (parameters != null) {
            for (StaticParameter parameter : parameters) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameter.getName());
                parameter.setName(normalizedParameterName);
                if (normalizedParameterName.length() > 2) {
                    normalizedParameters.add(parameter);
                    parameter.setParameterType(parameter.getEffectiveParameterType());
                    if (parameter.getFriendlyName() == null){
                        parameter.setFriendlyNameFromName();
                    }
                    if(parameter.getAllowedValues() != null) {
                        parameter.getAllowedValues().removeIf(s -> s == null || s.trim().isEmpty());
                    }
                }
            }
        }
        return normalizedParameters;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // No features are required; a new empty set is returned on each call.
        Set<Feature> features = new HashSet<>();
        return features;
    }

    // Static parameters come first, then user parameters. Changing the returned list does not
    // change either field, but its elements are shared.
    public List<StaticParameter> getAllParameters() {
        List<StaticParameter> parameters = new ArrayList<>();
        parameters.addAll(this.staticParameters);
        parameters.addAll(this.userParameters);
        return parameters;
    }

    public List<StaticParameter> getParameterFromListType(ParameterListType parameterListType){
        // Any list type other than STATIC_PARAMETERS selects the user list.
        return (parameterListType == ParameterListType.STATIC_PARAMETERS ? this.staticParameters : this.userParameters);
    }

    public boolean isStaticParameter(StaticParameter parameter) {
        // Membership uses List.contains, so it depends on StaticParameter equality.
        return this.staticParameters.contains(parameter);
    }

    public StaticParameter getParameterFromListTypeRow(int row, ParameterListType parameterListType){
        List<StaticParameter> parameters = this.getParameterFromListType(parameterListType);
        // A row at or past the end of the list gives null instead of throwing.
        if(parameters != null && parameters.size() > row){
            return parameters.get(row);
        }
        return null;
    }

    public boolean isParamProtectedOrMasked(int row, ParameterListType parameterListType){
        // The row is not bounds-checked here, so callers must pass a valid index. The null branch
        // applies only when the list holds a null element.
        Parameter parameter = this.getParameterFromListType(parameterListType).get(row);
        if(parameter == null){
            return false;
        }
        return parameter.isEffectiveTypeMaskedOrProtected();
    }

    public void setLibraryFiles(Map<String, FileLibraryFile> libraryFiles) {
        // No-op here; overridden by the implementation class
    }
}
