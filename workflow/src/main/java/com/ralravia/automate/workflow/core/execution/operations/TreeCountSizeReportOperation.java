/*
 * Declares the tree count and size report operation as a set of form fields: the item scope query,
 * report template and output location, size unit, path prefixes to omit, maximum path depth and
 * whether to merge identical paths. The annotations register its alias, its Nuix execution mode,
 * its platform and category tags and its licence module. The operation reads the case without
 * changing it. Its prerequisites add one rule, that a report location is given.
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
import com.ralravia.automate.workflow.core.execution.options.report.SizeUnit;

import java.util.List;

@OperationMetadata(
		alias=OperationAlias.TREE_COUNT_SIZE_REPORT,
		mode= ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
	@OperationTag(name="Platform", value="NUIX_ENGINE"),
	@OperationTag(name="Category", value="REPORTING")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class TreeCountSizeReportOperation extends Operation {
	
	/*Report Options*/
	@FormField(required=false)
	public String scope = "flag:audited or kind:container";
	
	@FormField(required=false)
	public String customReportTemplatePath = "";
	
	@FormField
	public String reportLocation = "{case_folder}/Reports/{case_name} - Tree Count Size Report {date}.xlsx";
	
	@FormField
	public SizeUnit sizeUnit = SizeUnit.GiB;
	
	// With no initializer, this int defaults to 0, so no path prefixes are omitted unless set.
	@FormField
	public int omitPathPrefixes;
	
	@FormField
	public int maxPathDepth = 8;
	
	@FormField
	public boolean mergeIdenticalPaths = false;
	
	// Marks the operation as not modifying the Nuix case.
	public TreeCountSizeReportOperation() {this.modifiesNuixCase = false;}
	
	@Override
	public String getOperationName() {
		return iu.getString("TreeCountSizeReportOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.TREE_COUNT_SIZE_REPORT;
	}
	
	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		// Trimming first means a location of only whitespace counts as missing.
		if(reportLocation.trim().length() == 0){
			prerequisites.add(iu.getString("TreeCountSizeReportOperation.Prerequisites.ReportLocationMustBeSpecified"));
		}
		return prerequisites;
	}

}
