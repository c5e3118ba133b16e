/*
 * Defines the settings for an operation that excludes case items using named exclusion rules. It
 * has a scope query and a flag to leave already-excluded items alone. The rules are name and query
 * rows, taken from either an editable table or a file. The radio group and the two display getters
 * all depend on useExclusionsFile, so only one of the table and the file name field is shown. The
 * prerequisite check rejects file mode when no file name is given.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.ArrayList;
import java.util.List;

/**
 * Choosing "false" enables the exclusions table and "true" the file name field, matching the
 * enableOn conditions on those two fields.
 */
@FormFieldRadioButtonGroup(
		name = "useExclusionsRadioButtonGroup",
		radioButton = "useExclusionsFile",
		values = {
				@RadioButtonValue(value = "false", component = "exclusions"),
				@RadioButtonValue(value = "true", component = "exclusionFileName")
		}
)
@OperationMetadata(alias = OperationAlias.EXCLUDE_ITEMS,
    mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({@OperationTag(name = "Platform", value = "NUIX_ENGINE"), @OperationTag(name = "Category", value = "CULLING")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ExcludeItemsOperation extends Operation{

	//This is how we can name our Operation
	@Override
	public String getOperationName(){return iu.getString("ExcludeItemsOperation.Property.Name");}

	@FormField(required = false)
	public String scope = "flag:audited";

	// When true, the implementation adds has-exclusion:0 to every exclusion query, so items
	// already excluded are left out of later searches.
	@FormField
	public boolean skipPreviouslyExcluded = true;

	@FormField
	public boolean useExclusionsFile = false;

	public boolean getDisplayExclusions(){
		return !useExclusionsFile;
	}

	// Each row is an Object array with the exclusion name at index 0 and its query at index 1,
	// which is how the implementation reads them.
	@FormField(enableOn=@OnField(name = "useExclusionsFile", value= "false"),
			columnFields={@FormFieldColumn(label="name"),@FormFieldColumn(label="query")})
	public List<Object[]> exclusions = new ArrayList<>();

	public boolean getDisplayExclusionFileName(){
		return useExclusionsFile;
	}

	@FormField(enableOn = @OnField(name = "useExclusionsFile"))
	public String exclusionFileName = null;

	// Seeds three default rows; in file mode the implementation replaces this list with the rows
	// read from the file.
	public ExcludeItemsOperation(){
		// Default searches
		exclusions.add(new String[]{"Logo images", "kind:image (integer-properties:width:[0 TO 400] OR integer-properties:height:[0 TO 200])"});
		exclusions.add(new String[]{"Inaccessible", "path-kind:document AND mime-type:filesystem/inaccessible"});
		exclusions.add(new String[]{"Unrecognised", "kind:unrecognised AND NOT mime-type:text/plain"});
	}
	
	// Instance initializer
	{
		// Runs before the constructor body and sets the same values the field initializers already
		// give.
		useExclusionsFile = false;
		exclusionFileName = null;
	}
	
	@Override
	public OperationAlias getOperationAlias(){
		return OperationAlias.EXCLUDE_ITEMS;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);

		// A name made only of whitespace counts as missing, because it is trimmed before the
		// length check.
		if(useExclusionsFile && (exclusionFileName == null || exclusionFileName.trim().length() == 0)){
			prerequisites.add(iu.getString("ExcludeItemsOperation.Prerequisites.ExclusionsFileMustBeSpecified"));
		}

		return prerequisites;
	}
}
