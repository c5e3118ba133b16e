/*
 * Declares the form and the defaults for an operation that turns Markdown into a .docx report. The
 * Markdown comes either from text typed into the form or, per item, from each item's text or from
 * one custom metadata field. The annotations drive the form: visibleOn shows fields only for the
 * matching contentLocation, and enableOn ties each tag name and untag flag to its tagging
 * checkbox. The constructor starts in custom-text mode with all tagging options on, and
 * getPrerequisites adds a check that the report path is not blank.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;

import java.util.List;

@OperationMetadata(alias = OperationAlias.MARKDOWN_REPORT, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
		@OperationTag(name = "Platform", value = {"NUIX_AUTOMATE", "GEN_AI"}),
		@OperationTag(name = "Category", value = "REPORTING")
})
@OperationLicenseModule(module = ModuleType.GEN_AI_EXPERIMENTAL)
@FormFieldRows({
		// Each row places a tagging checkbox before its tag name and untag flag, the same fields
		// whose enableOn points back at that checkbox.
		@FormFieldRow(name = "tagAnalyzedItemsRow", children = {"tagAnalyzedItems", "analyzedItemsTagName", "untagUnanalyzedItems"}),
		@FormFieldRow(name = "tagFailedItemsRow", children = {"tagFailedItems", "failedItemTagName", "untagSuccessfulItems"})
})
public class MarkdownReportOperation extends Operation {

	// The form offers only these three SourceTextLocation values. CUSTOM_TEXT uses the content
	// field as the report body, while the other two read from items.
	@FormField(allowedValues={"TEXT","CUSTOM_METADATA","CUSTOM_TEXT"})
	public SourceTextLocation contentLocation;

	@FormField(visibleOn=@OnField(name="contentLocation", value = "CUSTOM_METADATA"))
	public String metadataFieldName;

	// This field is optional and is shown only for the two item-based sources. The implementation
	// passes it to searchUnsorted to pick the items that each get a report.
	@FormField(required = false, visibleOn=@OnField(name="contentLocation", value = {"CUSTOM_METADATA","TEXT"}))
	public String scope;

	// The field is edited in a Markdown script pane. Placeholders such as {case_name} in it are
	// evaluated before the report is built.
	@FormField(componentType = FieldComponentType.SCRIPT_PANE, scriptLanguage = "markdown", visibleOn=@OnField(name="contentLocation", value = "CUSTOM_TEXT"))
	public String content;

	@FormField(required = false)
	public String customReportTemplatePath;

	// The default path uses placeholders resolved at run time. In per-item modes it is also
	// evaluated against each item. It must not be blank, as getPrerequisites checks.
	@FormField
	public String reportLocation = "{case_folder}/Reports/{case_name} - Custom Report {date_time}.docx";


	//  Tagging options
	@FormField(visibleOn=@OnField(name="contentLocation", value = {"CUSTOM_METADATA","TEXT"}))
	@ExcludeFromPrintableOptions
	public boolean tagAnalyzedItems;

	// Tagging fields are excluded from the printable options and appear only for item-based
	// sources, since custom text has no items to tag.
	@FormField(enableOn = @OnField(name = "tagAnalyzedItems"), visibleOn=@OnField(name="contentLocation", value = {"CUSTOM_METADATA","TEXT"}))
	@ExcludeFromPrintableOptions
	public String analyzedItemsTagName;

	@FormField(enableOn = @OnField(name = "tagAnalyzedItems"), visibleOn=@OnField(name="contentLocation", value = {"CUSTOM_METADATA","TEXT"}))
	@ExcludeFromPrintableOptions
	public boolean untagUnanalyzedItems;

	@FormField(visibleOn=@OnField(name="contentLocation", value = {"CUSTOM_METADATA","TEXT"}))
	@ExcludeFromPrintableOptions
	public boolean tagFailedItems;

	@FormField(enableOn = @OnField(name = "tagFailedItems"), visibleOn=@OnField(name="contentLocation", value = {"CUSTOM_METADATA","TEXT"}))
	@ExcludeFromPrintableOptions
	public String failedItemTagName;

	@FormField(enableOn = @OnField(name = "tagFailedItems"), visibleOn=@OnField(name="contentLocation", value = {"CUSTOM_METADATA","TEXT"}))
	@ExcludeFromPrintableOptions
	public boolean untagSuccessfulItems;

	// This mirrors the visibleOn rule of metadataFieldName. Because equals is called on
	// contentLocation, the field must not be null.
	public boolean getDisplayMetadataFieldName() {
		return contentLocation.equals(SourceTextLocation.CUSTOM_METADATA);
	}

	// This returns true for both item-based sources, matching the visibleOn rule of scope.
	public boolean getDisplayScope() {
		return contentLocation.equals(SourceTextLocation.CUSTOM_METADATA) || contentLocation.equals(SourceTextLocation.TEXT);
	}

	public MarkdownReportOperation() {
		// The default body is a skeleton of headings with a case-name placeholder, which fits the
		// CUSTOM_TEXT default set below.
		content = "# Case {case_name} Report\n\n## Introduction\nThis report describes ...\n\n## Analysis of Provided Content\nThe data analyzed does contains ...\n\n## Conclusion\nIn conclusion, based on the data analyzed document, ...";

		contentLocation = SourceTextLocation.CUSTOM_TEXT;
		tagAnalyzedItems = true;
		analyzedItemsTagName = "Automate|Analyzed Items|GenAI";
		untagUnanalyzedItems = true;
		tagFailedItems = true;
		failedItemTagName = "Automate|Failed Items|GenAI";
		untagSuccessfulItems = true;
		// With requiresCase false, custom-text mode can run without a case. The item-based modes
		// still search the case.
		requiresCase = false;
	}

	@Override
	public String getOperationName() {
		return iu.getString("MarkdownReportOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(final PrerequisitesActivity activity) {
		final List<String> prerequisites = super.getPrerequisites(activity);

		// trim means a path made only of spaces also fails. A null reportLocation would throw here
		// instead of adding a message. The message key comes from ProcessingReportOperation.
		if (reportLocation.trim().length() == 0) {
			prerequisites.add(iu.getString("ProcessingReportOperation.Prerequisites.ReportLocationMustBeSpecified"));
		}
		return prerequisites;
	}
}
