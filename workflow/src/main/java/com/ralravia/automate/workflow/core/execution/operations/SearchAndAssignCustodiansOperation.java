/*
 * Describes the settings for assigning custodians from search results. Each search pairs a
 * custodian name with a query, taken either from the inline searches table or from a file named in
 * searchesFileName. The useSearchesFile flag drives both the radio group that chooses the active
 * input and the getDisplay getters. getPrerequisites rejects file mode when no file name is given.
 * The subclass SearchAndAssignCustodiansOperationImplementation reads these fields when the
 * operation runs.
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
 * A value of false activates the searches table and true activates searchesFileName, matching the
 * enableOn conditions on those two fields.
 */
@FormFieldRadioButtonGroup(name="useSearchesRadioButtonGroup", radioButton = "useSearchesFile", values = {
	@RadioButtonValue(value = "false", component = "searches"),
	@RadioButtonValue(value = "true", component = "searchesFileName"),
})
@OperationMetadata(
	alias= OperationAlias.SEARCH_AND_ASSIGN_CUSTODIAN,
	mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
	@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
	@OperationTag(name = "Category", value = { "CUSTODIAN", "SEARCH"}),
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class SearchAndAssignCustodiansOperation extends Operation{

	// An optional query that the implementation evaluates once and joins to every custodian query;
	// the default is an empty string.
	@FormField(required = false)
	public String scope = "";

	@FormField
	public boolean useSearchesFile;
	@FormField(enableOn = @OnField(name = "useSearchesFile", value = "false"), columnFields = {
		@FormFieldColumn(label = "custodianName"),
		@FormFieldColumn(label = "query"),
	})
	public List<Object[]> searches = new ArrayList<>();
	@FormField(enableOn = @OnField(name = "useSearchesFile"))
	public String searchesFileName;

	public boolean getDisplaySearches() {
		return !useSearchesFile;
	}

	public boolean getDisplaySearchesFileName() {
		return useSearchesFile;
	}
	
	// Seeds two sample rows in the order the implementation reads them: index 0 is the custodian
	// name and index 1 is the query.
	public SearchAndAssignCustodiansOperation(){
		searches.add(new String[]{"Smith, John", "path-name:\"jsmith.pst\""});
		searches.add(new String[]{"Johnson, Emma", "path-guid:5468e8ff-7641-42de-984d-35d921b136fe"});
		this.useSearchesFile = false;
		this.searchesFileName = null;
	}
	@Override
	public String getOperationName() {
		return iu.getString("SearchAndAssignCustodiansOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.SEARCH_AND_ASSIGN_CUSTODIAN;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		// Only file mode is checked: a null, empty or whitespace-only name such as "  " adds the
		// message, while an empty inline table adds nothing here.
		if(useSearchesFile && (searchesFileName == null || searchesFileName.trim().length() == 0)){
			prerequisites.add(iu.getString("SearchAndAssignCustodiansOperation.Prerequisites.SearchesFileMustBeSpecified"));
		}
		return prerequisites;
	}
}
