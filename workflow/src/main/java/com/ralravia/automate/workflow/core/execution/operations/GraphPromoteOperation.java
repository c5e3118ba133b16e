/*
 * Defines the form fields, tags and license module of the graph promote operation; the run logic
 * lives in GraphPromoteOperationImplementation. promoteItems and scope choose whether items
 * matching a case search are promoted. promoteCase chooses whether the case itself is promoted.
 * getPrerequisites adds a message when no GraphConfigureConnectionOperation comes at or before
 * this operation. It adds another when a run is being prepared on a Nuix version below 100.6.0.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@OperationMetadata(alias = OperationAlias.GRAPH_PROMOTE, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
		@OperationTag(name = "Platform", value = {"NUIX_ENGINE", "GRAPH"}),
		@OperationTag(name = "Category", value = "EXPORT"),
})
@OperationLicenseModule(module = ModuleType.KNOWLEDGE_GRAPH)
public class GraphPromoteOperation extends Operation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportOperationImplementation.class);

	@FormField
	public boolean promoteItems = true;

	// Search query used by the implementation to select items; the field is enabled only while
	// promoteItems is set.
	@FormField(required = false, enableOn = @OnField(name="promoteItems"))
	public String scope = "has-exclusion:0";

	@FormField
	public boolean promoteCase = true;

	@Override
	public String getOperationName() {
		return iu.getString("GraphPromoteOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.GRAPH_PROMOTE;
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// Search for at least one Graph configure operation in the workflow
		boolean detectedConfigure = false;
		// The scan stops at this operation, so only earlier operations count; e.g. operations
		// [Search, Promote, Configure] break at Promote with detectedConfigure false, adding the
		// missing-configure message. The instanceof test comes first.
		for(int i=0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){

			Operation operation = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			// Look for a Configure memgraph connection operation
			if (operation instanceof GraphConfigureConnectionOperation) {
				detectedConfigure = true;
				break;
			}

			if(operation == this){
				break;
			}
		}

		if (!detectedConfigure){
			prerequisites.add(iu.getString("GraphPromoteOperation.Prerequisites.MissingConfigureOperation"));
		}

		// Checked only for interactive or unattended runs; e.g. version 100.4.0 compares below
		// 100.6.0 and adds the update message.
		if((activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE || activity == Operation.PrerequisitesActivity.RUN_UNATTENDED) && // if preparing to run
				(executionContext.nuixVersion.compareTo(new Version("100.6.0")) < 0)){ // verify that we are >= 100.6.0
			prerequisites.add(iu.getString("GraphPromoteOperation.Prerequisites.UpdateNuixVersion"));
		}

		return prerequisites;
	}
}
