/*
 * Holds the settings for a basic conversion of a Purview export made of numbered zip parts and a
 * load-file CSV. It is licensed under the standard conversion module rather than the advanced one.
 * The constructor sets the two file-name regexes and five column headers. A single group with no
 * visibleOn condition lists them. There are no flags, error log, export split or noise options,
 * and the overrides return the display name, the alias, an empty feature set and the non-worker
 * type.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

/**
 * The alias here matches the one getOperationAlias returns, so both must change together.
 */
@OperationMetadata(
		alias = OperationAlias.CONVERT_PURVIEW_EXPORT,
		mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
		// The tag values are plain strings, so a misspelling is not caught when the code compiles.
		@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
		@OperationTag(name = "Category", value = "MANAGEMENT")
})
@FormFieldGroup(name = "advancedOptionsGroup",
		children = {
				"purviewZipRegex",
				"purviewLoadfileRegex",
				"docIdColumn",
				"familyIdColumn",
				"pathColumn",
				"fileClassColumn",
				"nativeFileColumn"
		})
@OperationLicenseModule(module = ModuleType.PURVIEW_CONVERSION_STANDARD)
public class ConvertPurviewExportOperation extends Operation {
	//----------------------------------------------------------------------------------------------------------------------------------
	// Form Properties
	//----------------------------------------------------------------------------------------------------------------------------------
	@FormField
	public String purviewExportLocation = "";

	// The escaped backslashes give the Windows path C:\Data\Purview.
	@FormField
	public String resultingNliLocation = "C:\\Data\\Purview";

	// Its default is set in the constructor, with the same pattern as the CDS variant.
	@FormField
	public String purviewZipRegex;

	@FormField
	public String purviewLoadfileRegex;

	// Item level metadata columns
	@FormField
	public String docIdColumn;

	@FormField
	public String familyIdColumn;

	@FormField
	public String pathColumn;

	@FormField
	public String fileClassColumn;

	@FormField
	public String nativeFileColumn;

	//----------------------------------------------------------------------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------------------------------------------------------------------
	public ConvertPurviewExportOperation(){
		// requiresCase is inherited from Operation, and it is cleared here.
		requiresCase = false;
		// Matches zip names with numbered parts. For example, Export1of3.zip matches as a whole
		// name, but a name without "NofM" does not.
		purviewZipRegex = ".*\\d+of\\d+\\.zip";
		purviewLoadfileRegex = "Export_Loadfile.*\\.csv";
		// The column defaults are the same underscore headers the CDS variant uses.
		docIdColumn = "File_ID";
		familyIdColumn = "Family_ID";
		pathColumn = "Compound_path";
		fileClassColumn = "File_class";
		nativeFileColumn = "Export_native_path";
	}
	//----------------------------------------------------------------------------------------------------------------------------------
	// Overrides
	//----------------------------------------------------------------------------------------------------------------------------------
	@Override
	public String getOperationName() {
		// The key embeds this class's simple name and must exist in the string resources.
		return iu.getString("ConvertPurviewExportOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() { return OperationAlias.CONVERT_PURVIEW_EXPORT; }

	@Override
	public Set<Feature> getRequiredFeatures() {
		// A new empty set on each call: no features are required, and changing it affects no other
		// caller.
		Set<Feature> features = new HashSet<>();
		return features;
	}

	@Override
	public OperationType getOperationType() {
		// Reported as a non-worker operation type.
		return OperationType.OTHER_NON_WORKER;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// Getters & Setters
	//----------------------------------------------------------------------------------------------------------------------------------

	public String getFileClassColumn() {
		// Only fileClassColumn has accessors; the other fields are public.
		return fileClassColumn;
	}

	public void setFileClassColumn(String fileClassColumn) {
		this.fileClassColumn = fileClassColumn;
	}
}
