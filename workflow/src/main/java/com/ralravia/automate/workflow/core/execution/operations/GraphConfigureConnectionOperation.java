/*
 * Declares the workflow operation that configures a connection to a knowledge graph service,
 * holding form fields for a service id, an optional playbook file and a transaction size; it runs
 * natively, needs no open case and is gated by the knowledge graph licence module.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

/**
 * The alias here and the one returned by getOperationAlias are the same constant.
 */
@OperationMetadata(
        alias = OperationAlias.GRAPH_CONFIGURE_CONNECTION,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "GRAPH"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.KNOWLEDGE_GRAPH)
public class GraphConfigureConnectionOperation extends Operation {

	@FormField
	public String graphServiceId;

	// Optional playbook chosen from the dynamic playbook list, with an empty default.
	@FormField(componentType = FieldComponentType.NUIX_PROFILE, allowedValuesDynamicType = DynamicValuesType.PLAYBOOKS, required = false)
	public String playbookFile;

	@FormField
	public int transactionSize;

	public GraphConfigureConnectionOperation() {
		// Lets the operation run without an open case.
		requiresCase = false;
		// The service id defaults to a parameter placeholder rather than a literal id, and the
		// transaction size defaults to 1000.
		graphServiceId = "{knowledge_graph_service_id}";
		playbookFile = "";
		transactionSize = 1000;
	}


	@Override
	public String getOperationName() {
		return iu.getString("GraphConfigureConnectionOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.GRAPH_CONFIGURE_CONNECTION;
	}

}
