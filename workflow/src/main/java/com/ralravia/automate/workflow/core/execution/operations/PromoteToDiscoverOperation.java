/*
 * Holds the settings for exporting items and loading them into a Discover case, together with
 * metadata about the operation. The @FormField annotations, and the row and group annotations on
 * the class, define how each setting appears on the form and which other field enables it or makes
 * it visible. The constructor sets most defaults, and several of them contain {placeholder}
 * tokens. getPrerequisites scans the workflow's operations that come before this one and adds a
 * message for each required operation that is missing. The class itself does no export or copying.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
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
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.legalexport.ExportScheme;
import com.ralravia.automate.workflow.core.execution.options.legalexport.MailType;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.AdditionalField;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.DiscoverDateFormat;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.DocumentIdType;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.LevelStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row puts a toggle next to the fields it enables. Rows and groups are referenced by name,
 * for example documentIdPrefixRow inside strategyGroup and discoverDateFormatRow inside
 * customImportSettingsGroup.
 */
@FormFieldRows({
		// Configure metadata profile
		@FormFieldRow(name = "metadataProfileRow", children = { "metadataProfileEnabled", "metadataProfile" }),
		
		// Configure mail type format
		@FormFieldRow(name = "mailTypeRow", children = { "mailTypeEnabled", "mailType" }),
		
		// Configure the export scheme
		@FormFieldRow(name = "exportSchemeRow", children = { "exportSchemeEnabled", "exportScheme" }),
		
		// Select failed items behavior
		@FormFieldRow(name = "tagFailedItemsRow", children = { "tagFailedItems", "failedItemTagName", "untagSuccessfulItems" }),
		
		// Number of retries for failed exports
		@FormFieldRow(name = "retryFailedExportsRow", children = { "retryFailedExports", "retryFailedExportsCount" }),
		
		// Discover date format
		@FormFieldRow(name = "discoverDateFormatRow", children = { "useDiscoverDateFormat", "discoverDateFormat" }),
		
		// sequential doc-id prefix
		@FormFieldRow(name = "documentIdPrefixRow", children = { "useDocumentIdPrefix", "documentIdPrefix" }, visibleOn = @OnField(name="documentIdType", value="DISCOVER_SEQUENTIAL")),
})
@FormFieldGroups({
		// Document and folder strategies
		@FormFieldGroup(name = "strategyGroup", children = { "documentIdType", "documentIdPrefixRow", "abortExistingDocId", "levelStrategy", "level", "documentsPerLevel"}),
		
		// Select content type
		@FormFieldGroup(name = "contentGroup", children = { "contentNative", "contentText" }),
	
		// Select page type
		@FormFieldGroup(name = "pageGroup", children = { "pagePdf", "pageNativeAllDocuments", "pageNativeSlipSheet", "imagingProfile", "productionProfile" }),
	
		// Additional custom import settings
		@FormFieldGroup(name = "customImportSettingsGroup", children = { "runIndexingInDiscover",
				"runDeduplicationInDiscover", "overwriteExistingFilesInDiscover", "updateGroupCodingInDiscover", "discoverDateFormatRow",
				"useAdditionalImportOptions", "additionalImportOptions", "description"
		}),
})
@OperationMetadata(alias = OperationAlias.PROMOTE_TO_DISCOVER, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({ 
	@OperationTag(name = "Platform", value = { "NUIX_ENGINE", "NUIX_DISCOVER" }),
	@OperationTag(name = "Category", value = { "EXPORT", "LOAD" }) 
})
@OperationParameter(label = "queryRetrieveFailedItems", parameter = "tag:\"{last_failed_items_tag_name}\"")
@OperationLicenseModule(module = ModuleType.DISCOVER_REVIEW)
public class PromoteToDiscoverOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PromoteToDiscoverOperation.class);
	// Defaults to a placeholder token rather than a literal production set name.
	@FormField
	public String productionSetName = "{last_production_set_name}";

	@FormField
	public Boolean exportStandardMetadata;
	
	@FormField
	public Boolean metadataProfileEnabled = false;
	
	// Can be edited only while metadataProfileEnabled is true, and its choices come from the
	// metadata profiles list.
	@FormField(componentType = FieldComponentType.NUIX_PROFILE, allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES, enableOn = @OnField(name="metadataProfileEnabled"))
	@ExcludeFromPrintableOptions
	public String metadataProfile = "Default";
	
	@FormField
	@ExcludeFromPrintableOptions
	public Boolean mailTypeEnabled = false;
	
	@FormField(enableOn = @OnField(name="mailTypeEnabled"))
	@ExcludeFromPrintableOptions
	public MailType mailType = MailType.NATIVE;

	@FormField
	@ExcludeFromPrintableOptions
	public Boolean exportSchemeEnabled = true;

	@FormField(enableOn = @OnField(name="exportSchemeEnabled"))
	@ExcludeFromPrintableOptions
	public ExportScheme exportScheme = ExportScheme.SEPARATE_ATTACHMENTS_FROM_EMAILS;

	// Controls the form: PRODUCTION_SET shows abortExistingDocId, and DISCOVER_SEQUENTIAL shows
	// the prefix toggle and prefix row. The constructor sets the default to PRODUCTION_SET.
	@FormField
	public DocumentIdType documentIdType;
	
	@FormField(visibleOn = @OnField(name="documentIdType", value="PRODUCTION_SET"))
	public boolean abortExistingDocId;
	
	@FormField(visibleOn = @OnField(name="documentIdType", value="DISCOVER_SEQUENTIAL"))
	public boolean useDocumentIdPrefix;
	
	// Not required, and can be edited only while useDocumentIdPrefix is true. The constructor sets
	// it to "DOC".
	@FormField(enableOn = @OnField(name="useDocumentIdPrefix"), required = false)
	public String documentIdPrefix;
	
	@FormField
	public LevelStrategy levelStrategy;

	@FormField(visibleOn = @OnField(name="levelStrategy", value="FOLDER"))
	public String level;

	// Visible only with the FOLDER level strategy, with a minimum of 10. The constructor sets it
	// to 1000.
	@FormField(min = 10, visibleOn = @OnField(name="levelStrategy", value="FOLDER"))
	public int documentsPerLevel;

	// These three flags have no @FormField, so the form does not show them, and the constructor
	// leaves them false.
	public boolean exportFileTypeNative;
	public boolean exportFileTypeText;
	public boolean exportFileTypePdf;
	
	@FormField
	public boolean contentNative;
	
	@FormField
	public boolean contentText;
	
	@FormField
	public boolean pagePdf;

	@FormField
	public boolean pageNativeAllDocuments;

	// Its visibility depends on pagePdf and on pageNativeAllDocuments being false.
	@FormField(visibleOn = {@OnField(name="pagePdf"), @OnField(name="pageNativeAllDocuments", value="false")})
	public boolean pageNativeSlipSheet;

	@FormField(componentType = FieldComponentType.NUIX_PROFILE, allowedValuesDynamicType = DynamicValuesType.PRODUCTION_PROFILES, required = false, visibleOn = @OnField(name="pagePdf"))
	public String productionProfile;

	@FormField(componentType = FieldComponentType.NUIX_PROFILE, allowedValuesDynamicType = DynamicValuesType.IMAGING_PROFILES, required = false, visibleOn = @OnField(name="pagePdf"))
	public String imagingProfile;
	
	@FormField
	public boolean runIndexingInDiscover = true;
	
	@FormField
	public boolean runDeduplicationInDiscover = false;
	
	@FormField
	public boolean updateGroupCodingInDiscover = false;
	
	@FormField
	public boolean overwriteExistingFilesInDiscover = false;
	
	@FormField
	public boolean useDiscoverDateFormat = false;
	
	// Used only while useDiscoverDateFormat is true, and defaults to DAY_MONTH.
	@FormField(enableOn = @OnField(name="useDiscoverDateFormat"), required = false)
	public DiscoverDateFormat discoverDateFormat = DiscoverDateFormat.DAY_MONTH;

	@FormField
	public boolean useAdditionalImportOptions;
	
	@FormField(visibleOn = @OnField(name="useAdditionalImportOptions"), required = false)
	@ExcludeFromPrintableOptions
	public List<AdditionalField> additionalImportOptions;
	
	// The default text includes a {workflow_name} placeholder.
	@FormField(componentType = FieldComponentType.TEXTAREA, required = false)
	public String description = "Documents import job created by Automate workflow {workflow_name}";
	
	@FormField
	public String exportFolder;
	
	// Minimum 1, shown with an "items" label. The constructor sets it to 10000.
	@FormField(min = 1, positionLabel = @PositionLabel(right = "items"))
	public int exportSplitAt;
	
	@FormField
	public boolean waitForDiscoverJobToFinish;
	
	@FormField
	public Boolean retryFailedExports;
	
	// Can be edited only while retryFailedExports is true, with a minimum of 1. The constructor
	// sets it to 3.
	@FormField(enableOn = @OnField(name="retryFailedExports"), min = 1, positionLabel = @PositionLabel(right = "times"))
	public int retryFailedExportsCount;
	
	@FormField
	public Boolean tagFailedItems;
	
	@FormField(enableOn = @OnField(name="tagFailedItems"))
	@ExcludeFromPrintableOptions
	public String failedItemTagName;
	
	@FormField(enableOn = @OnField(name="tagFailedItems"))
	@ExcludeFromPrintableOptions
	public Boolean untagSuccessfulItems;
	
	// These getters unbox Boolean fields, so a field set to null would throw NullPointerException
	// here.
	public boolean getDisplayMetadataProfile() {
		return metadataProfileEnabled;
	}
	
	public boolean getDisplayMailType() {
		return mailTypeEnabled;
	}

	public boolean getDisplayExportScheme() {
		return exportSchemeEnabled;
	}
	
	public boolean getDisplayAdditionalImportOptions() {
		return useAdditionalImportOptions;
	}

	// Both failed-item getters read tagFailedItems, which matches the enableOn condition of the
	// two fields they expose.
	public boolean getDisplayFailedItemTagName() {
		return tagFailedItems;
	}
	
	public boolean getDisplayUntagSuccessfulItems() {
		return tagFailedItems;
	}
	
	// The defaults here override nothing set elsewhere in this class. Text values such as level,
	// exportFolder and failedItemTagName carry {placeholder} tokens.
	public PromoteToDiscoverOperation() {
		useAdditionalImportOptions = false;
		additionalImportOptions = new ArrayList<AdditionalField>();
		documentIdType = DocumentIdType.PRODUCTION_SET;
		useDocumentIdPrefix = false;
		documentIdPrefix = "DOC";
		levelStrategy = LevelStrategy.PRODUCTION_SET;
		level = "Imports/{last_production_set_name}";
		documentsPerLevel = 1000;
		contentNative = true;
		contentText = false;
		pagePdf = true;
		pageNativeAllDocuments = true;
		pageNativeSlipSheet = false;
		exportSplitAt = 10000;
		imagingProfile = "";
		exportFolder = "{case_folder}/Export/{export_production_set_name}_{date_time}";
		waitForDiscoverJobToFinish = false;
		tagFailedItems = true;
		failedItemTagName = "Automate|Failed Items|Promote to Discover|{export_production_set_name}";
		untagSuccessfulItems = true;
		exportStandardMetadata = true;
		retryFailedExports = true;
		retryFailedExportsCount = 3;
	}

	@Override
	public String getOperationName() {
		return iu.getString("PromoteToDiscoverOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.PROMOTE_TO_DISCOVER;
	}
	
	// Scans operations in workflow order and stops at the first UseDiscoverCaseOperation or at
	// this operation, whichever comes first. A connection operation is detected only if it comes
	// before both. [Configure, UseCase, Promote] adds no messages, while [UseCase, Configure,
	// Promote] stops at UseCase and adds the missing-connection message.
	@Override
	public List<String> getPrerequisites (PrerequisitesActivity activity) {
		// Messages are appended to the superclass's list, so inherited prerequisites are kept.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		boolean detectedUseCaseOperation = false;
		boolean detectedConfigureDiscoverConnectionOperation = false;
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof UseDiscoverCaseOperation) {
				detectedUseCaseOperation = true;
				break;
			}
			
			if (o instanceof ConfigureDiscoverConnectionOperation) {
				detectedConfigureDiscoverConnectionOperation = true;
			}
			
			if (o == this) { // only concerned about operations prior to our own
				break;
			}
		}
		
		if (!detectedConfigureDiscoverConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureDiscoverConnectionOperation.Prerequisites.Missing"));
		}
		
		if (!detectedUseCaseOperation) {
			prerequisites.add(iu.getString("PromoteToDiscoverOperation.Prerequisites.MissingDiscoverCaseOperation"));
		}
		
		return prerequisites;
	}
	
	@Override
	public String getUtilizationScopeQuery() {
		return null;
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.LEGAL_EXPORT;
	}
	
	@Override
	public String getProcessingJobGuid() {
		return null;
	}
	

	@Override
	public Activity getActivity() {
		return Activity.EXPORT;
	}

	@Override
	public Integer getWorkerMemory() {
		return null;
	}

	@Override
	public Integer getAddedWorkerCount() {
		return null;
	}

}
