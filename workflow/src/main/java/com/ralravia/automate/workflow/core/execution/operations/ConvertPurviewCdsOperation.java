/*
 * Holds the settings for converting a Purview export that arrives as numbered zip parts plus a
 * load-file CSV; the class itself performs no conversion. The constructor gives each form field a
 * default, and the item and conversation columns default to underscore-style headers such as
 * "File_ID". The class annotations arrange fields into groups and rows, and some fields only show
 * or enable when a toggle is set. Unlike the Advanced variant, inputPathColumn is a visible,
 * editable form field, and normalize is not overridden, so nothing resets it. The overrides return
 * the display name, an alias, an empty feature set and the non-worker operation type.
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
 * The alias here matches the one getOperationAlias returns; both must change together.
 */
@OperationMetadata(
		alias = OperationAlias.CONVERT_PURVIEW_CDS,
		mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
		// The tags are free-form strings, so a misspelling is not caught when the code compiles.
		@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
		@OperationTag(name = "Category", value = "MANAGEMENT")
})
@FormFieldGroups({
		// The child strings are this class's field names, so a rename must be repeated here. This
		// group has no visibleOn and shows regardless of showAdditionalOptions.
		@FormFieldGroup(name = "exportOptionsGroup",
				children = {
						"purviewZipRegex",
						"purviewLoadfileRegex",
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
						"inputPathColumn",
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
		// Each row pairs a toggle with the field it enables through enableOn.
		@FormFieldRow(name = "writeErrorRow",
				children = {"writeErrorLog", "errorLogFileLocation"}),
		@FormFieldRow(name = "exportSplitRow",
				children = {"exportSplit", "exportSplitAt"}),
})

@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS_ADVANCED)
public class ConvertPurviewCdsOperation extends Operation {
	
	// Unboxes the Boolean exportSplit, so a null value throws NullPointerException here; the
	// constructor starts it at false.
	public boolean getDisplayExportSplitAt() { return exportSplit; }

	//----------------------------------------------------------------------------------------------------------------------------------
	// Form Properties
	//----------------------------------------------------------------------------------------------------------------------------------
	@FormField
	public String purviewExportLocation = "";

	// The escaped backslashes give the Windows path C:\Data\Purview.
	@FormField
	public String resultingNliLocation = "C:\\Data\\Purview";

	// The default zip-part pattern is assigned in the constructor.
	@FormField
	public String purviewZipRegex;

	@FormField
	public String purviewLoadfileRegex;

	@FormField
	public boolean convertEmailsToEmlRfc5322;

	@FormField
	public boolean detachRegularAttachments;

	@FormField
	public boolean stubModernAttachments;

	// Defaults to true, and it is listed in no group or row.
	@FormField
	public boolean ignoreMissingNativeFiles;

	@FormField
	public boolean writeErrorLog;

	@FormField(
			enableOn = @OnField(name = "writeErrorLog")
	)
	public String errorLogFileLocation;

	// A boxed Boolean, unlike the other flags, so it may be null.
	@FormField
	public Boolean exportSplit;

	// min = 1 bounds the form entry; the default of 10000 is within it.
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

	// Unlike the Advanced variant, this is a form field listed in itemOptionsGroup. Its default,
	// "Input_path", differs from pathColumn's "Compound_path".
	@FormField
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

	// Only editable while reduceNoise is true; the entries carry a leading dot.
	@FormField(
			enableOn = @OnField(name = "reduceNoise")
	)
	public List<String> noiseExtensions;

	//----------------------------------------------------------------------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------------------------------------------------------------------
	public ConvertPurviewCdsOperation(){
		// requiresCase is inherited from Operation, and this variant clears it.
		requiresCase = false;
		// The pattern needs digits, then "of", then digits before .zip. For example,
		// Export1of3.zip matches as a whole name, but Export.zip does not, because it has no part
		// numbers.
		purviewZipRegex = ".*\\d+of\\d+\\.zip";
		// The greedy .* lets any suffix follow the fixed prefix before .csv. For example,
		// Export_Loadfile_2.csv matches as a whole name.
		purviewLoadfileRegex = "Export_Loadfile.*\\.csv";
		convertEmailsToEmlRfc5322 = false;
		detachRegularAttachments = false;
		// By default modern attachments are stubbed and regular attachments are not detached.
		stubModernAttachments = true;
		ignoreMissingNativeFiles = true;
		writeErrorLog = false;
		// The default log path sits in the default output folder.
		errorLogFileLocation = "C:\\Data\\Purview\\errors.csv";

		showAdditionalOptions = false;
		// The headers use underscores, such as "File_ID", where the Advanced variant uses spaces.
		docIdColumn = "File_ID";
		immutableIdColumn = "Immutable_ID";
		familyIdColumn = "Family_ID";
		parentIdColumn = "Parent_ID";
		hashColumn = "Native_SHA_256";
		reduceNoise = true;
		modernParentIdColumn = "ModernAttachment_ParentId";
		pathColumn = "Compound_path";
		nativeFileColumn = "Export_native_path";
		// This default is a different header from pathColumn's "Compound_path".
		inputPathColumn = "Input_path";
		fileClassColumn = "File_class";
		itemClassColumn = "Item_class";
		dateColumn = "Date";
		officeDateLastModified = "O365_date_modified";
		fileExtensionColumn = "Original_file_extension";
		nativeExtensionColumn = "Native_extension";
		// Each instance gets its own list, so one operation's edits do not reach another's. It
		// holds 16 Office extensions.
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
		// The default names two headers separated by a pipe, "Conversation_ID" and
		// "ClientConversationId".
		conversationIdColumn = "Conversation_ID|ClientConversationId";
		conversationTypeColumn = "ConversationType";
		senderColumn = "Email_sender";
		subjectColumn = "Email_subject";
		recipientsColumn = "Email_recipients";
		recipientCountColumn = "Recipient_count";
		teamNameColumn = "TeamName";
		channelNameColumn = "Channel_Name";
		locationColumn = "Location";
		locationNameColumn = "Location_name";
		custodianColumn = "Custodian";
		normalizeCustodianColumnToEmail = false;
		messageKindColumn = "Message_kind";
		documentCreatedDateColumn = "Doc_date_created";
		// Unlike the Advanced default, this is a single header name.
		documentLastModifiedDateColumn = "Doc_date_modified";

		exportSplit = false;
		// Only used when exportSplit is true.
		exportSplitAt = 10000;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// Overrides
	//----------------------------------------------------------------------------------------------------------------------------------
	@Override
	public String getOperationName() {
		// The key embeds this class's simple name and must exist in the string resources.
		return iu.getString("ConvertPurviewCdsOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() { return OperationAlias.CONVERT_PURVIEW_CDS; }

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set on each call, so no features are required and callers cannot
		// affect each other.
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
		// Only fileClassColumn has an accessor pair; the other fields are public and are used
		// directly.
		return fileClassColumn;
	}

	public void setFileClassColumn(String fileClassColumn) {
		this.fileClassColumn = fileClassColumn;
	}
}
