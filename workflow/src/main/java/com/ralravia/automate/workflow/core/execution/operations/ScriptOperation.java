/*
 * Declares the settings of a script operation: the script language, and either inline code or a
 * file name, switched by a radio button. The radio values and the enableOn rules keep exactly one
 * of the two inputs active, and the display getters mirror the same choice. getPrerequisites adds
 * a message when file mode is chosen with a blank file name, and getRequiredFeatures reports an
 * empty set.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.script.ScriptType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Value "false" enables scriptCode and "true" enables scriptFileName, matching the enableOn rules
 * on those two fields.
 */
@FormFieldRadioButtonGroup(name = "useScriptFileRadioButtonGroup",radioButton = "useScriptFile", values = {
        @RadioButtonValue(value = "false", component = "scriptCode"), @RadioButtonValue(value = "true", component = "scriptFileName")
})
@OperationMetadata(alias = OperationAlias.SCRIPT, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = {"NUIX_AUTOMATE", "NUIX_ENGINE"}),
        @OperationTag(name = "Category", value = {"SCRIPT", "EXTERNAL_COMMAND"})
})
@OperationParameters({
        @OperationParameter(label = "scriptOutput", parameter = "{last_script_output}"),
        @OperationParameter(label = "scriptError", parameter = "{last_script_error}"),
        @OperationParameter(label = "scriptReturnValue", parameter = "{last_script_return_value}")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ScriptOperation extends Operation {

    @FormField
    public ScriptType scriptType;
    @FormField
    public boolean useScriptFile;
    @FormField(enableOn = @OnField(name = "useScriptFile"))
    public String scriptFileName;
    // scriptLanguageField refers to the scriptType field by name.
    @FormField(componentType = FieldComponentType.SCRIPT_PANE, scriptLanguageField = "scriptType", enableOn = @OnField(name = "useScriptFile", value = "false"))
    public String scriptCode;

    // Exactly one of this getter and getDisplayScriptCode returns true.
    public boolean getDisplayScriptFileName() {
        return useScriptFile;
    }

    public boolean getDisplayScriptCode() {
        return !useScriptFile;
    }

    public ScriptOperation()
    {
        requiresCase = false;
        scriptType = ScriptType.ECMA_SCRIPT;
        useScriptFile = false;
        // Both strings start empty rather than null; scriptFileName must stay non-null because
        // getPrerequisites calls trim() on it in file mode.
        scriptCode = "";
        scriptFileName = "";
    }

    @Override
    public String getOperationName() {
        return iu.getString("ScriptOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Messages are appended to the list from super, so that list must be mutable.
        List<String> prerequisites = super.getPrerequisites(activity);

        // For example, a file name of "   " trims to length 0 and adds the message; in inline mode
        // scriptCode is not checked.
        if(useScriptFile && scriptFileName.trim().length() == 0) {
            prerequisites.add(iu.getString("ScriptOperation.Prerequisites.ScriptMustBeSpecified"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // A new empty set is returned on each call, so no features are required.
        Set<Feature> features = new HashSet<>();
        return features;
    }

    public void setLibraryFiles(Map<String, FileLibraryFile> libraryFiles) {

    }

    public void updateFileLibraryFile(FileLibraryFile fileLibraryFile) {

    }

    public Map<String, FileLibraryFile> getUpdatedLibraryFiles() {
        return null;
    }

    public void addUpdatedParameter(Parameter parameter) {

    }

    public List<Parameter> getUpdatedParameters() {
        return null;
    }

}
