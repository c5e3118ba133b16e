/*
 * Declares the form settings of a configuration operation that picks a generative AI service by id
 * and can optionally override that service's model. It needs no open case and declares no required
 * features, and its implementation subclass does the work at run time.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

@OperationMetadata(
		alias = OperationAlias.GEN_AI_CONFIGURE_CONNECTION,
		mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
		@OperationTag(name = "Platform", value = "GEN_AI"),
		@OperationTag(name = "Category", value = "CONFIGURATION"),
})
@OperationLicenseModule(module = ModuleType.GEN_AI)
public class GenAiConfigureConnectionOperation extends Operation{
	@FormField
	public String genAiServiceId;
	@FormField
	public boolean overrideModel;
	// The form shows this field only while overrideModel is checked; the implementation reads it
	// only in that case.
	@FormField(visibleOn = @OnField(name = "overrideModel"))
	public String model;

	public GenAiConfigureConnectionOperation() {
		// Lets the operation run without an open case, since it only configures a connection.
		requiresCase = false;
		genAiServiceId = "{gen_ai_service_id}";
		overrideModel = false;
		model = "";
	}

	@Override
	public String getOperationName(){
		return iu.getString("GenAiConfigureConnectionOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias(){
		return OperationAlias.GEN_AI_CONFIGURE_CONNECTION;
	}

	@Override
	public Set<Feature> getRequiredFeatures(){
		Set<Feature>features = new HashSet<>();
		return features;
	}
}
