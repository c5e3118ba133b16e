/*
 * Holds the settings for deleting a named digest list from one or more storage locations. A new
 * instance targets the case, local computer and user locations. getPrerequisites rejects a blank
 * name, an empty location set and the local computer location on operating systems other than
 * Windows. It also sets requiresCase from whether the case location is selected.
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.DELETE_DIGEST_LIST, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
		@OperationTag(name = "Category", value = "CULLING")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class DeleteDigestListOperation extends Operation {
	@FormField
	public String digestListName = "";
	@FormField
	public Set<DigestLocation> digestLocations = new HashSet<>();

	// The defaults select all three locations, so deletion covers every location unless the user
	// removes some.
	public DeleteDigestListOperation() {
		digestLocations.add(DigestLocation.CASE);
		digestLocations.add(DigestLocation.LOCAL_COMPUTER);
		digestLocations.add(DigestLocation.USER);
	}

	@Override
	public String getOperationName() {
		return iu.getString("DeleteDigestListOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.DELETE_DIGEST_LIST;
	}

	// Besides returning messages, this call updates requiresCase. The case requirement therefore
	// matches the current location set only after the call.
	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		if (digestListName.trim().length() == 0)
			prerequisites.add(iu.getString("DeleteDigestListOperation.Prerequisites.DigestListNameMustBeSpecified"));
		if (digestLocations.isEmpty())
			prerequisites.add(iu.getString("DeleteDigestListOperation.Prerequisites.MinimumOneLocation"));
		// The local computer location is accepted only when the os.name system property contains
		// "Windows".
		if (digestLocations.contains(DigestLocation.LOCAL_COMPUTER) && !System.getProperty("os.name").contains("Windows")) 
			prerequisites.add(iu.getFormattedString("DeleteDigestListOperation.Prerequisites.LocationNotSupported",DigestLocation.LOCAL_COMPUTER));
		
		// Set if case is required based on selected digest list locations.
		requiresCase = digestLocations.contains(DigestLocation.CASE);

		return prerequisites;
	}
}
