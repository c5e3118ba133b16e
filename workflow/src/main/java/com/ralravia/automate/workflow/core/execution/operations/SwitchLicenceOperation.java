/*
 * Declares the options and run conditions for a step that switches the licence source. The fields
 * are grouped, and their visibility follows licenceSourceType. Timeout, filter and workers are
 * hidden when the source is NONE. Server name and port appear only for NMS, and the username and
 * password appear for NMS or CLS. The constructor sets defaults for an NMS source, and
 * getPrerequisites only accepts unattended activities.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.switchlicence.LicenceSourceType;

import java.util.List;

@FormFieldGroup(name="licenseSourceGroup", styled=false, children={
	"licenceSourceType", "timeout", "filter", "workers",
	"nmsName", "nmsPort", "nmsUsername", "nmsPassword"
})
@OperationMetadata(alias=OperationAlias.SWITCH_LICENCE, mode=ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
	@OperationTag(name="Platform", value="NUIX_ENGINE"),
	@OperationTag(name="Category", value="MANAGEMENT")
})
@OperationLicenseModule(module=ModuleType.WORKFLOW_ENGINE)
public class SwitchLicenceOperation extends Operation{
	@FormField
	public LicenceSourceType licenceSourceType;
	
	// Has a minimum of 1, with divisor 60 and a minutes label beside it; the constructor's default
	// of 300 is 5 at that divisor.
	@FormField(min=1d, divisor=60, positionLabel=@PositionLabel(right="minutes"), 
			visibleOn=@OnField(name="licenceSourceType", comparisonOperator=ComparisonOperator.NOT_EQUAL, value="NONE"))
	public int timeout;
	
	@FormField(visibleOn=@OnField(name="licenceSourceType", comparisonOperator=ComparisonOperator.NOT_EQUAL, value="NONE"))
	public String filter;
	
	// The minimum of -1 lets the form accept -1 as well as positive counts.
	@FormField(min=-1d, 
			visibleOn=@OnField(name="licenceSourceType", comparisonOperator=ComparisonOperator.NOT_EQUAL, value="NONE"))
	public int workers;
	
	@FormField(visibleOn=@OnField(name="licenceSourceType", value="NMS"))
	public String nmsName;

	@FormField(visibleOn=@OnField(name="licenceSourceType", value="NMS"))
	public int nmsPort;

	@FormField(visibleOn=@OnField(name="licenceSourceType", value={"NMS", "CLS"}))
	public String nmsUsername;

	// Marked as sensitive and kept out of the printable options list; its default is an empty
	// string.
	@FormField(visibleOn=@OnField(name="licenceSourceType", value={"NMS", "CLS"}))
	@SensitiveField
	@ExcludeFromPrintableOptions
	public String nmsPassword;
	
	public SwitchLicenceOperation(){
		
		requiresCase = false;
		
		filter = "enterprise-workstation";
		licenceSourceType = LicenceSourceType.NMS;
		workers = 2;
		nmsName = "127.0.0.1";
		nmsPort = 27443;
		nmsUsername = "";
		nmsPassword = "";
		timeout = 300;
	}

	@Override
	public String getOperationName() {
		return iu.getString("SwitchLicenceOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
	
		// Both comparisons must hold for the message to be added, so any activity other than the
		// two unattended ones fails. For example, an attended run returns the unattended-only
		// message.
		if (activity != Operation.PrerequisitesActivity.RUN_UNATTENDED && 
			activity != Operation.PrerequisitesActivity.SUBMIT_UNATTENDED) {
			
			prerequisites.add(iu.getString("SwitchLicenceOperation.Prerequisites.OperationOnlySupportsUnattendedMode"));
		}
		return prerequisites;
	}

	
}
