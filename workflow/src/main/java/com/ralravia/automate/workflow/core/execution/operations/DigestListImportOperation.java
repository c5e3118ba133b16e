/*
 * Holds the form settings for importing MD5 hashes from a file into a named digest list stored at
 * a chosen location. When prerequisites are checked, it validates the fields, blocks the
 * local-computer destination on hosts whose OS name lacks "Windows", and sets requiresCase to
 * match the destination. A separate implementation subclass does the actual import.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestLocation;

import java.util.List;

@OperationMetadata(alias = OperationAlias.DIGEST_LIST_IMPORT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
		@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
		@OperationTag(name = "Category", value = "CULLING")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class DigestListImportOperation extends Operation {

	@FormField
	public String importFromLocation;

	@FormField
	public String digestListName;

	@FormField
	public DigestLocation importToLocation;

	@FormField
	public boolean overwriteIfExists;

	public DigestListImportOperation() {
		importFromLocation = "";
		digestListName = "";
		// The destination defaults to the case. Under the rule in getPrerequisites, that default
		// makes the operation require a case.
		importToLocation = DigestLocation.CASE;
		overwriteIfExists = false;
	}

	@Override
	public String getOperationName() { return iu.getString("DigestListImportOperation.Property.Name"); }
	
	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.DIGEST_LIST_IMPORT;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		if (digestListName.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListImportOperation.Prerequisites.DigestListNameMustBeSpecified"));
		}

		if (importFromLocation.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListImportOperation.Prerequisites.FileToImportMD5HashesMustBeSpecified"));
		}

		// The host check reads the JVM's os.name property. For example, a Linux host with
		// LOCAL_COMPUTER chosen gets a "location not supported" message.
		if (importToLocation == DigestLocation.LOCAL_COMPUTER && !System.getProperty("os.name").contains("Windows")) {
			prerequisites.add(iu.getFormattedString("DigestListImportOperation.Prerequisites.LocationNotSupported", DigestLocation.LOCAL_COMPUTER));
		}

		// requiresCase is recomputed every time prerequisites are checked, so it follows the
		// current destination. It is true only for CASE.
		requiresCase = (importToLocation == DigestLocation.CASE);

	    return prerequisites;
	}

}
