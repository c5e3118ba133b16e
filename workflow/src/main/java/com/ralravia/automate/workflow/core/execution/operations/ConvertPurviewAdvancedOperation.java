/*
 * Holds the settings for converting a Microsoft Purview export laid out as report zips, item CSVs,
 * item zips and PST zips into an output location, but contains no conversion steps of its own. The
 * constructor fills every form field with a default: file-name regexes, flags, and the CSV header
 * names the item and conversation metadata are read from. The class annotations arrange those
 * fields into groups and rows and tie some of them to a toggle field. normalize runs after the
 * base class's normalization and pins inputPathColumn to "Compound path". The overrides supply a
 * display name, an alias, an empty feature set and the non-worker operation type.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The alias here and the one returned by getOperationAlias are the same constant, so a change to
 * one must be made to the other.
 */
@OperationMetadata(
		alias = OperationAlias.CONVERT_PURVIEW_ADVANCED,
		mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
		// Tag names and values are plain strings, so a typo is not caught when the code compiles.
		@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
		@OperationTag(name = "Category", value = "MANAGEMENT")
})
@FormFieldGroups({
		// The child strings spell field names of this class, so renaming a field means renaming it
		// here too. This group has no visibleOn, unlike the two groups below, which only show when
		// showAdditionalOptions is true. inputPathColumn is in neither group, because it is not a
		// form field in this variant.
		@FormFieldGroup(name = "exportOptionsGroup",
				children = {
						"purviewReportZipRegex",
						"purviewReportItemsRegex",
						"purviewItemsZipRegex",
						"purviewPstZipRegex",
						"convertEmailsToEmlRfc5322",
						"detachRegularAttachments",
						"stubModernAttachments"
				}),
		@FormFieldGroup(name = "itemOptionsGroup",
				visibleOn = @OnField(name = "showAdditionalOptions"),
				children = {
						"docIdColumn",
						"immutableIdColumn",
						"familyIdColumn",
						"modernParentIdColumn",
						"pathColumn",
						"nativeFileColumn",
						"fileClassColumn",
						"itemClassColumn",
						"dateColumn",
						"officeDateLastModified",
						"parentIdColumn",
						"fileExtensionColumn",
						"nativeExtensionColumn",
						"locationColumn",
						"locationNameColumn",
						"custodianColumn",
						"normalizeCustodianColumnToEmail",
						"documentCreatedDateColumn",
						"documentLastModifiedDateColumn",
						"hashColumn",
						"reduceNoise",
						"noiseExtensions"
				}),
		@FormFieldGroup(name = "conversationOptionsGroup",
				visibleOn = @OnField(name = "showAdditionalOptions"),
				children = {
						"conversationIdColumn",
						"conversationTypeColumn",
						"internetMessageId",
						"senderColumn",
						"subjectColumn",
						"recipientsColumn",
						"recipientCountColumn",
						"teamNameColumn",
						"channelNameColumn",
						"messageKindColumn"
				})
})
@FormFieldRows({
		// Each row pairs a toggle with the field that depends on it, and the dependent field
		// carries an enableOn naming the toggle.
		@FormFieldRow(name = "writeErrorRow",
				children = {"writeErrorLog", "errorLogFileLocation"}),
		@FormFieldRow(name = "exportSplitRow",
				children = {"exportSplit", "exportSplitAt"}),
})

@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS_ADVANCED)
public class ConvertPurviewAdvancedOperation extends Operation {
	
	// exportSplit is a boxed Boolean, so this unboxes it and throws NullPointerException if it was
	// set to null; the constructor starts it at false.
	public boolean getDisplayExportSplitAt() { return exportSplit; }

	//----------------------------------------------------------------------------------------------------------------------------------
	// Form Properties
	//----------------------------------------------------------------------------------------------------------------------------------
	@FormField
	public String purviewExportLocation = "";

	// The backslashes are Java escapes, so the value is the Windows path C:\Data\Purview.
	@FormField
	public String resultingNliLocation = "C:\\Data\\Purview";

	// The pattern is assigned in the constructor rather than here, as are the other three regexes
	// below.
	@FormField
	public String purviewReportZipRegex;

	@FormField
	public String purviewReportItemsRegex;

	@FormField
	public String purviewItemsZipRegex;

	@FormField
	public String purviewPstZipRegex;

	@FormField
	public boolean convertEmailsToEmlRfc5322;

	@FormField
	public boolean detachRegularAttachments;

	@FormField
	public boolean stubModernAttachments;

	// This flag defaults to true in the constructor, and it appears in no group or row.
	@FormField
	public boolean ignoreMissingNativeFiles;

	@FormField
	public boolean writeErrorLog;

	@FormField(
			enableOn = @OnField(name = "writeErrorLog")
	)
	public String errorLogFileLocation;

	// Unlike the other flags this is a boxed Boolean, so it can hold null.
	@FormField
	public Boolean exportSplit;

	// min = 1 bounds the form input and the label reads "items"; the constructor's 10000 satisfies
	// that minimum.
	@ExcludeFromPrintableOptions
	@FormField(
			enableOn = @OnField(name = "exportSplit"),
			min = 1,
			positionLabel = @PositionLabel(right = "items")
	)
	public int exportSplitAt;



	// Item level metadata columns
	@FormField
	public boolean showAdditionalOptions;

	@FormField
	public String docIdColumn;

	@FormField
	public String immutableIdColumn;

	@FormField
	public String familyIdColumn;

	@FormField
	public String parentIdColumn;

	@FormField
	public String modernParentIdColumn;

	@FormField
	public String pathColumn;

	// A plain field with no @FormField, so the form does not offer it. The constructor sets it and
	// normalize resets it to the same value.
	public String inputPathColumn;

	@FormField
	public String nativeFileColumn;

	@FormField
	public String fileClassColumn;

	@FormField
	public String itemClassColumn;

	@FormField
	public String dateColumn;

	@FormField
	public String officeDateLastModified;

	@FormField
	public String fileExtensionColumn;

	@FormField
	public String nativeExtensionColumn;

	// Item level conversation extensions
	@FormField
	public String conversationIdColumn;

	@FormField
	public String conversationTypeColumn;

	// Despite the name, it holds a column header like the fields ending in Column. Only this
	// variant has it.
	@FormField
	public String internetMessageId;

	@FormField
	public String senderColumn;

	@FormField
	public String subjectColumn;

	@FormField
	public String recipientsColumn;

	@FormField
	public String recipientCountColumn;

	@FormField
	public String teamNameColumn;

	@FormField
	public String channelNameColumn;

	@FormField
	public String locationColumn;

	@FormField
	public String locationNameColumn;

	@FormField
	public String custodianColumn;

	@FormField
	public boolean normalizeCustodianColumnToEmail;

	@FormField
	public String messageKindColumn;

	@FormField
	public String documentCreatedDateColumn;

	@FormField
	public String documentLastModifiedDateColumn;

	@FormField
	public String hashColumn;

	@FormField
	public boolean reduceNoise;

	// Only editable while reduceNoise is on. The list holds extensions with a leading dot, in
	// lower case.
	@FormField(
			enableOn = @OnField(name = "reduceNoise")
	)
	public List<String> noiseExtensions;

	//----------------------------------------------------------------------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------------------------------------------------------------------
	public ConvertPurviewAdvancedOperation(){
		// requiresCase is inherited from Operation, and this variant clears it.
		requiresCase = false;
		// In the Java literal, \\. becomes the regex \. and matches a literal dot. The lazy .*?
		// has the same effect as .* when the pattern must match a whole name. For example,
		// Reports-001.zip matches as a whole name, but Reports-001.zip.bak does not.
		purviewReportZipRegex = "Reports-.*?\\.zip";
		// This pattern is greedy and ends in .csv. For example, Items_0.csv matches as a whole
		// name.
		purviewReportItemsRegex = "Items.*\\.csv";
		purviewItemsZipRegex = "Items.*?\\.zip";
		purviewPstZipRegex = "PSTs.*?\\.zip";
		convertEmailsToEmlRfc5322 = false;
		detachRegularAttachments = false;
		// By default modern attachments are stubbed and regular attachments stay attached.
		stubModernAttachments = true;
		ignoreMissingNativeFiles = true;
		writeErrorLog = false;
		// The default log lies in the same folder as the default resultingNliLocation.
		errorLogFileLocation = "C:\\Data\\Purview\\errors.csv";

		showAdditionalOptions = false;
		// These defaults are CSV header names written with spaces, for example "File ID". The CDS
		// variant uses underscore forms such as "File_ID".
		docIdColumn = "File ID";
		immutableIdColumn = "Immutable ID";
		familyIdColumn = "Family ID";
		parentIdColumn = "Parent ID";
		hashColumn = "Native SHA 256";
		reduceNoise = true;
		modernParentIdColumn = "Modern attachment parent ID";
		pathColumn = "Compound path";
		nativeFileColumn = "Target path";
		// The constructor sets this to the same header as pathColumn. normalize enforces that
		// value again later.
		inputPathColumn = "Compound path";
		fileClassColumn = "File class";
		itemClassColumn = "Item class";
		dateColumn = "Date";
		officeDateLastModified = "O365_date_modified";
		fileExtensionColumn = "Original file extension";
		nativeExtensionColumn = "File extension";
		// Each instance builds its own ArrayList, so edits to one operation's list do not reach
		// another's. The constructor adds 16 Office extensions.
		noiseExtensions = new ArrayList<>();
		noiseExtensions.add(".docx");
		noiseExtensions.add(".docm");
		noiseExtensions.add(".dotx");
		noiseExtensions.add(".dotm");
		noiseExtensions.add(".xlsx");
		noiseExtensions.add(".xlsm");
		noiseExtensions.add(".xltx");
		noiseExtensions.add(".xltm");
		noiseExtensions.add(".xlsb");
		noiseExtensions.add(".pptx");
		noiseExtensions.add(".pptm");
		noiseExtensions.add(".potx");
		noiseExtensions.add(".potm");
		noiseExtensions.add(".ppam");
		noiseExtensions.add(".ppsx");
		noiseExtensions.add(".ppsm");
		conversationIdColumn = "Client conversation ID";
		conversationTypeColumn = "Conversation type";
		senderColumn = "Sender";
		subjectColumn = "Subject/Title";
		recipientsColumn = "Email recipients";
		recipientCountColumn = "Recipient count";
		teamNameColumn = "Team name";
		channelNameColumn = "Teams channel";
		internetMessageId = "Internet message ID";
		locationColumn = "Workload";
		locationNameColumn = "Item source";
		custodianColumn = "Custodian";
		normalizeCustodianColumnToEmail = false;
		messageKindColumn = "Message kind";
		documentCreatedDateColumn = "Doc date created";
		// The default holds two header names separated by a pipe, "Doc date modified" and "Last
		// modified time".
		documentLastModifiedDateColumn = "Doc date modified|Last modified time";

		exportSplit = false;
		// Only used when exportSplit is true.
		exportSplitAt = 10000;
	}

	@Override
	public void normalize(){

		// The base class normalizes first, so the pin below has the last word on inputPathColumn.
		super.normalize();

		// The input path column is always the compound path for this export type
		if(!inputPathColumn.equals("Compound path")) {
			inputPathColumn = "Compound path";
		}
	}
	//----------------------------------------------------------------------------------------------------------------------------------
	// Overrides
	//----------------------------------------------------------------------------------------------------------------------------------
	@Override
	public String getOperationName() {
		// The resource key embeds this class's simple name and must exist wherever the names are
		// looked up.
		return iu.getString("ConvertPurviewAdvancedOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() { return OperationAlias.CONVERT_PURVIEW_ADVANCED; }

	@Override
	public Set<Feature> getRequiredFeatures() {
		// A new empty set on each call means no features are required, and a caller changing the
		// returned set affects nothing else.
		Set<Feature> features = new HashSet<>();
		return features;
	}

	@Override
	public OperationType getOperationType() {
		// Reported as a non-worker operation type.
		return OperationType.OTHER_NON_WORKER;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// Getters & Setters
	//----------------------------------------------------------------------------------------------------------------------------------

	public String getFileClassColumn() {
		// Only fileClassColumn has an accessor pair; the other settings are read and written as
		// public fields.
		return fileClassColumn;
	}

	public void setFileClassColumn(String fileClassColumn) {
		this.fileClassColumn = fileClassColumn;
	}
}
