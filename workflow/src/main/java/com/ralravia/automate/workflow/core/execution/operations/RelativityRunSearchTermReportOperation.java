/*
 * Defines the settings form and pre-run checks for an operation that runs a search term report in
 * a Relativity workspace. Annotated public fields become form fields. The results location is
 * enabled only when saveResultsToFile is set, and the report fields only when writeReport is set;
 * the getDisplay methods return those same toggles. The constructor sets defaults such as lookup
 * by NAME and RUN_ALL_TERMS. getPrerequisites adds a message for each missing earlier connection
 * or workspace operation and for each blank required text field. The implementation subclass below
 * performs the run.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportRunType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FormFieldRows(value = {
	@FormFieldRow(name = "searchTermReportIdentifierRow", children = {
		"searchTermReportIdentifierType",
		"searchTermReportIdentifier" }),
	@FormFieldRow(name = "saveResultsRow", children = {
		"saveResultsToFile",
		"searchTermResultsLocation"
	})
})
@FormFieldGroup(
		name = "reportingGroup",
		children = {
			"writeReport",
			"reportLocation",
			"customReportTemplatePath"
		})
@OperationMetadata(
	alias = OperationAlias.RELATIVITY_RUN_SEARCH_TERM_REPORT,
	mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags(value = {
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = "SEARCH")
})
@OperationParameter(
	label = "queryRetrieveResultsJson",
	parameter = "{relativity_search_term_results_json}")
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityRunSearchTermReportOperation extends RelativityOperation{

	// Only these three identifier kinds can be chosen; the same type is later passed to the query
	// and the filter that pick a single report.
	@FormField(allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	public RelativityIdentifierType searchTermReportIdentifierType;
	
	@FormField
	public String searchTermReportIdentifier;
	
	@FormField
	public SearchTermReportRunType searchTermReportRunType;
	
	@FormField
	public boolean saveResultsToFile;
	
	// A blank or whitespace-only value while saveResultsToFile is on is reported by
	// getPrerequisites.
	@FormField(enableOn = {@OnField(name = "saveResultsToFile")})
	public String searchTermResultsLocation;
	
	@FormField
	public boolean writeReport;
	
	@FormField(enableOn = {@OnField(name = "writeReport")})
	public String reportLocation;
	
	// Unlike the other fields this is optional: an empty value makes writeReport fall back to the
	// default template.
	@FormField(required = false, enableOn = {@OnField(name = "writeReport")})
	public String customReportTemplatePath;
	
	public boolean getDisplaySearchTermResultsLocation() {
		return saveResultsToFile;
	}
	
	public boolean getDisplayReportLocation() {
		return writeReport;
	}
	
	public boolean getDisplayCustomReportTemplatePath() {
		return writeReport;
	}
	
	public RelativityRunSearchTermReportOperation() {
		requiresCase = false;
		// Empty strings instead of null matter because writeReport calls
		// customReportTemplatePath.length() without a null check.
		searchTermReportIdentifier= "";
		searchTermReportIdentifierType = RelativityIdentifierType.NAME;
		searchTermReportRunType = SearchTermReportRunType.RUN_ALL_TERMS;
		saveResultsToFile = false;
		searchTermResultsLocation = "";
		writeReport = false;
		reportLocation = "";
		customReportTemplatePath = "";
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityRunSearchTermReportOperation.Property.Name");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		
		// Starts from the inherited list, so these checks are added on top of whatever the parent
		// reports.
		List<String> prerequisites = super.getPrerequisites(activity);
				
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		// The scan stops after reaching this operation, so only earlier operations count. For
		// example, with [RelativitySetWorkspaceOperation, this,
		// ConfigureRelativityConnectionOperation], only the workspace is detected and the
		// connection message is added.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

			if(o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			
			if (o instanceof RelativitySetWorkspaceOperation) {
				detectedSetRelativityWorkspaceOperation = true;
			}

			//Once we reach the current operation, stop
			if (o == this) break;
		}

		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		if (!detectedSetRelativityWorkspaceOperation) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		// Whitespace-only text counts as missing, so "  " fails the same way as null or "".
		if (this.searchTermReportIdentifier == null || this.searchTermReportIdentifier.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityRunSearchTermReportOperation.Prerequisites.SearchTermReportIdentifierMissing"));
		}
		
		// The results location is checked only when saving to a file is enabled.
		if (this.saveResultsToFile && (this.searchTermResultsLocation == null || this.searchTermResultsLocation.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityRunSearchTermReportOperation.Prerequisites.ResultsLocationMissing"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// No features are required; each call returns a new empty set.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
