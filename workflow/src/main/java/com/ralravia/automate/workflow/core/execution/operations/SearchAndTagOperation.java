/*
 * Holds the settings for a search-and-tag run: a scope query, tag and query pairs taken from the
 * inline table or from a keywords file, report options, search location flags, tag handling and
 * report output. The annotations arrange these fields into groups, a two-column row and a radio
 * group, and enableOn links tie each dependent field to its controlling flag. The constructor
 * fixes the defaults, and normalize derives a missing defaultNuixSearchLocations from the
 * individual location flags. getPrerequisites checks the keywords file name and that some search
 * location is chosen, and loadListFromFile swaps in pairs read from a file.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.searchandtag.RemoveTagsMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Children are given by field name, and optionsGroup holds the optionsRow row defined below rather
 * than fields directly.
 */
@FormFieldGroups({
	// optionsRow places its children in two columns in list order, so each pair in its list puts a
	// report option beside a search location flag.
	@FormFieldGroup(name = "optionsGroup", children = { "optionsRow"}),
	@FormFieldGroup(name = "tagsGroup", children = { "assignTags", "alwaysCreateTags", "tagPrefix", "removePreviousTags", "removePreviousMethod"}),
	@FormFieldGroup(name = "reportingGroup", children = { "writeReport", "reportLocation", "customReportTemplatePath"}),
})
@FormFieldRow(
	name="optionsRow",
	numberOfColumns = 2,
	children = {
		"identifyFamilies", "defaultNuixSearchLocations",
		"identifyDescendants", "searchContent",
		"identifyExclusiveHits", "searchProperties",
		"computeSize", "searchCommunications",
		"computeTotals", "searchNames",
		"breakdownByCustodian", "searchPathNames",
		"logResults", "searchEvidenceMetadata",
		"searchExcludedItems", "searchCustomMetadata",
	}
)
@FormFieldRadioButtonGroup(name="keywordsRadioButtonGroup", radioButton = "useKeywordsFile", values = {
	@RadioButtonValue(value = "false", component = "searches"),
	@RadioButtonValue(value = "true", component = "keywordsFileName"),
})
@OperationMetadata(
	alias= OperationAlias.SEARCH_AND_TAG,
	mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
	@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
	@OperationTag(name = "Category", value = {"SEARCH","TAG"})
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class SearchAndTagOperation extends Operation{

	// The constructor sets this to flag:audited, and required=false allows it to be left blank.
	@FormField(required=false)
	public String scope;

	// Report options
	@FormField
	public boolean identifyFamilies;
	// Declared as Boolean, so it can hold null, which normalize replaces with a value derived from
	// the individual location flags.
	@FormField
	public Boolean defaultNuixSearchLocations = true;
	@FormField
	public boolean identifyDescendants;
	// Each location flag of this kind is enabled only when defaultNuixSearchLocations is false and
	// is excluded from printable options.
	@FormField(enableOn = @OnField(name = "defaultNuixSearchLocations", value = "false"))
	@ExcludeFromPrintableOptions
	public boolean searchContent;
	@FormField
	public boolean identifyExclusiveHits;
	@FormField(enableOn = @OnField(name = "defaultNuixSearchLocations", value = "false"))
	@ExcludeFromPrintableOptions
	public boolean searchProperties;
	@FormField
	public boolean computeSize;
	@FormField(enableOn = @OnField(name = "defaultNuixSearchLocations", value = "false"))
	@ExcludeFromPrintableOptions
	public boolean searchCommunications;
	@FormField
	public boolean computeTotals;
	@FormField(enableOn = @OnField(name = "defaultNuixSearchLocations", value = "false"))
	@ExcludeFromPrintableOptions
	public boolean searchNames;
	@FormField
	public boolean breakdownByCustodian;
	@FormField(enableOn = @OnField(name = "defaultNuixSearchLocations", value = "false"))
	@ExcludeFromPrintableOptions
	public boolean searchPathNames;
	@FormField
	public boolean logResults;
	@FormField(enableOn = @OnField(name = "defaultNuixSearchLocations", value = "false"))
	@ExcludeFromPrintableOptions
	public boolean searchEvidenceMetadata;
	// Unlike the other location flags, this one is not tied to defaultNuixSearchLocations, starts
	// true and plays no part in the check in getPrerequisites.
	@FormField
	@ExcludeFromPrintableOptions
	public boolean searchExcludedItems = true;
	@FormField(enableOn = @OnField(name = "defaultNuixSearchLocations", value = "false"))
	@ExcludeFromPrintableOptions
	public boolean searchCustomMetadata;
	
	// Tag options
	@FormField
	public boolean assignTags;
	@FormField(enableOn = @OnField(name = "assignTags"))
	public boolean alwaysCreateTags;
	@FormField(required=false, enableOn = @OnField(name = "assignTags"))
	public String tagPrefix;
	@FormField(enableOn = @OnField(name = "assignTags"))
	public boolean removePreviousTags;
	// Enabled through removePreviousTags, which is itself enabled by assignTags; the constructor
	// sets RENAME.
	@FormField(enableOn = @OnField(name = "removePreviousTags"))
	@ExcludeFromPrintableOptions
	public RemoveTagsMethod removePreviousMethod;

	// Reporting Options
	@FormField
	public boolean writeReport;
	// The default path embeds braced placeholders for the case folder, the case name and the date
	// and time.
	@FormField(enableOn = @OnField(name = "writeReport"))
	public String reportLocation;
	@FormField(required=false, enableOn = @OnField(name = "writeReport"))
	public String customReportTemplatePath;

	// Search to perform
	@FormField
	public boolean useKeywordsFile;
	// Each row is an Object array holding the tag first and the query second, the same shape that
	// loadListFromFile produces.
	@FormField(enableOn = @OnField(name = "useKeywordsFile", value = "false"), columnFields = {
		@FormFieldColumn(label = "tag"),
		@FormFieldColumn(label = "query"),
	})
	public List<Object[]> searches;
	@FormField(enableOn = @OnField(name = "useKeywordsFile"))
	public String keywordsFileName;

	// Each of these getters unboxes defaultNuixSearchLocations, so it throws NullPointerException
	// while the Boolean is null; normalize fills it.
	public boolean getDisplaySearchContent() {
		return this.defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchProperties() {
		return this.defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchCommunications() {
		return this.defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchNames() {
		return this.defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchPathNames() {
		return this.defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchEvidenceMetadata() {
		return this.defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchCustomMetadata() {
		return this.defaultNuixSearchLocations;
	}

	public boolean getDisplaySearches() {
		return !this.useKeywordsFile;
	}

	public boolean getDisplayKeywordsFileName() {
		return this.useKeywordsFile;
	}
	
	// Sets six location flags to true and searchCommunications to false, turns tagging on with the
	// prefix Searches, and seeds two sample tag and query rows; the report is off by default.
	public SearchAndTagOperation(){
		this.searchContent = true;
		this.searchProperties = true;
		this.searchNames = true;
		this.searchCommunications = false;
		this.searchPathNames = true;
		this.searchEvidenceMetadata = true;
		this.searchCustomMetadata = true;

		this.scope = "flag:audited";
		this.identifyFamilies = false;
		this.identifyDescendants = false;
		this.identifyExclusiveHits = false;
		this.computeSize = false;
		this.computeTotals = false;
		this.assignTags = true;
		this.alwaysCreateTags = true;
		this.removePreviousTags = false;
		this.tagPrefix = "Searches";
		this.searches = new ArrayList<Object[]>();
		this.searches.add(new String[]{"KW 01", "Plan*"});
		this.searches.add(new String[]{"KW 02", "Non-Conform*"});
		this.useKeywordsFile = false;
		this.keywordsFileName = null;
		this.removePreviousMethod = RemoveTagsMethod.RENAME;

		this.writeReport = false;
		this.reportLocation = "{case_folder}/Reports/{case_name} - Search Report {date_time}.xlsx";
		this.customReportTemplatePath = "";
	}
	

	@Override
	public String getOperationName() {
		return iu.getString("SearchAndTagOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.SEARCH_AND_TAG;
	}

	@Override
	public void normalize() {
		super.normalize();
		if(this.defaultNuixSearchLocations == null) {
			if (searchContent && searchProperties && searchNames && searchPathNames && searchEvidenceMetadata && searchCustomMetadata) {
				this.defaultNuixSearchLocations = true;
			} else {
				this.defaultNuixSearchLocations = false;
			}
		}
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		// Keywords file mode with a null, empty or whitespace-only name adds a message; the inline
		// table is not checked.
		if(this.useKeywordsFile && (this.keywordsFileName == null || this.keywordsFileName.trim().length() == 0)){
			prerequisites.add(iu.getString("SearchAndTagOperation.Prerequisites.KeywordsFileMustBeSpecified"));
		}

		// True as soon as defaultNuixSearchLocations is true; otherwise one of the six listed
		// flags must be set. searchCommunications and searchExcludedItems do not count, so a run
		// with only communications selected still adds the message. Unboxing also requires the
		// Boolean to be non-null.
		boolean searchAnyOption = this.defaultNuixSearchLocations ||this.searchContent || this.searchProperties || this.searchNames || this.searchPathNames || this.searchEvidenceMetadata || this.searchCustomMetadata;
		if(searchAnyOption == false){
			prerequisites.add(iu.getString("SearchAndTagOperation.Prerequisites.NoSearchFieldSelected"));
		}
		return prerequisites;
	}

	public void loadListFromFile(File f) throws IOException{
		// Replaces searches with the rows read from the file, using tag and query as the two
		// column names.
		this.searches = FileUtils.loadTwoColumnDetectFormat(f, "searches", "tag", "query");
	}
}
