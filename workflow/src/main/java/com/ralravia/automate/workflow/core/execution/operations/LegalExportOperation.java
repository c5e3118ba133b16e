/*
 * Holds the settings for exporting items from a Nuix case in a legal export format, and checks
 * them before the operation runs. Class annotations group the fields into rows and groups for the
 * form. The getDisplay methods mirror the toggle fields that show or hide dependent inputs.
 * normalize restores a missing export mode, and getPrerequisites gathers one message per unmet
 * condition. The remaining overrides return fixed utilization values.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.export.LegalExportType;
import com.ralravia.automate.workflow.core.execution.options.legalexport.ExportMode;
import com.ralravia.automate.workflow.core.execution.options.legalexport.ExportScheme;
import com.ralravia.automate.workflow.core.execution.options.legalexport.MailType;

import java.util.List;

/**
 * Represents Legal Export operation which is used for
 * Exporting items from the case.
 */
@FormFieldRows({
		@FormFieldRow(name = "mailTypeRow", children = { "mailTypeEnabled", "mailType" }),
		@FormFieldRow(name = "exportSchemeRow", children = { "exportSchemeEnabled", "exportScheme" }),
		@FormFieldRow(name = "exportSplitRow", children = { "exportSplit", "exportSplitAt", "exportConsolidateSplits" }),
		@FormFieldRow(name = "tagFailedItemsRow", children = { "tagFailedItems", "failedItemTagName", "untagSuccessfulItems" }) })
@FormFieldGroups({
		@FormFieldGroup(name = "RingtailMappingFileGroup", children = "metadataMappingFile", visibleOn = @OnField(name = "legalExportType", value = "RINGTAIL")),
		@FormFieldGroup(name = "RelativityMappingFileGroup", children = "relativityMappingLocation", visibleOn = @OnField(name = "legalExportType", value = "RELATIVITY")),
		@FormFieldGroup(name = "fileTypesGroup", children = { "exportFileTypeNative", "exportFileTypeText", "exportFileTypePdf", "exportFileTypeImage", "exportFileTypeXhtmlReport", "exportFileTypeThumbnail" })
})
@OperationMetadata(alias = OperationAlias.LEGAL_EXPORT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
		@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
		@OperationTag(name = "Category", value = { "EXPORT", "PRODUCTION" }) })
@OperationLicenseModule(module = ModuleType.WORKFLOW_LEGAL)
public class LegalExportOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalExportOperation.class);

	/** Production set name, used unless exporting any production set */
	@FormField(visibleOn = @OnField(name = "exportMode", comparisonOperator = ComparisonOperator.NOT_EQUAL, value = "ANY_PRODUCTION_SET"))
	public String productionSetName = "{last_production_set_name}";

	// Defaults to PRODUCTION_SET in the constructor, and normalize restores that value whenever it
	// is null.
	@FormField
	public ExportMode exportMode;

	// May be empty by default, but getPrerequisites requires it to be non-blank when exportMode is
	// ANY_PRODUCTION_SET.
	@FormField(required = false)
	public String scope = "";

	/**
	 * Legal export format.
	 */
	@FormField
	public LegalExportType legalExportType = LegalExportType.CONCORDANCE;

	/**
	 * Profile Name used to control what fields to include in export and how to name them
	 */
	@FormField(
			componentType = FieldComponentType.NUIX_PROFILE,
			allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES)
	public String metadataProfile;

	/**
	 * Use scripting logic to control how we handle mail items? Options are driven
	 * by Nuix export.
	 */
	@FormField
	@ExcludeFromPrintableOptions
	public Boolean mailTypeEnabled = false;
	// Editable only while mailTypeEnabled is checked, and left out of the printable option list.
	@FormField(
			enableOn = @OnField(name = "mailTypeEnabled"))
	@ExcludeFromPrintableOptions
	public MailType mailType = MailType.NATIVE;

	/**
	 * What to do with attachments for mail items? Options are driven by Nuix export.
	 */
	@FormField
	@ExcludeFromPrintableOptions
	public Boolean exportSchemeEnabled = false;
	// Editable only while exportSchemeEnabled is checked; its default keeps attachments on the
	// emails.
	@FormField(
			enableOn = @OnField(name = "exportSchemeEnabled"))
	@ExcludeFromPrintableOptions
	public ExportScheme exportScheme = ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS;

		/* Display conditions for form fields that depend on other fields. */
	public boolean getDisplayMailType(){ return mailTypeEnabled; }
	// Like getDisplayMailType, these methods unbox a Boolean field, so each field needs a value;
	// the initializers and the constructor give every one of them a value.
	public boolean getDisplayExportScheme(){ return exportSchemeEnabled; }
	// Both split sub-options are shown only while exportSplit is on, which matches the
	// exportSplitRow layout.
	public boolean getDisplayExportSplitAt(){ return exportSplit; }
	public boolean getDisplayExportConsolidateSplits(){ return exportSplit; }
	// The failed-item tag name and the untag option are shown only while tagFailedItems is on.
	public boolean getDisplayFailedItemTagName(){ return tagFailedItems; }
	public boolean getDisplayUntagSuccessfulItems(){ return tagFailedItems; }


	/**
	 * Metadata mapping file used for Ringtail exports
	 */
	@FormField
	public String metadataMappingFile;

	// Shown in RelativityMappingFileGroup only when legalExportType is RELATIVITY; nothing in this
	// class gives it a default.
	@FormField
	public String relativityMappingLocation;

	// These six flags form fileTypesGroup; only native files and text are exported by default.
	@FormField
	public Boolean exportFileTypeNative = true;
	@FormField
	public Boolean exportFileTypeText = true;
	@FormField
	public Boolean exportFileTypePdf = false;
	@FormField
	public Boolean exportFileTypeImage = false;
	@FormField
	public Boolean exportFileTypeXhtmlReport = false;
	@FormField
	public Boolean exportFileTypeThumbnail = false;

	/** How is imaging handled */
	@FormField(
			componentType = FieldComponentType.NUIX_PROFILE,
			allowedValuesDynamicType = DynamicValuesType.IMAGING_PROFILES,
			required = false)
	public String imagingProfile;

	// Optional; a non-empty value triggers the Nuix 7.2.0 check in getPrerequisites when the
	// operation runs.
	@FormField(
			componentType = FieldComponentType.NUIX_PROFILE,
			allowedValuesDynamicType = DynamicValuesType.PRODUCTION_PROFILES,
			required = false)
	public String productionProfile;

	/**
	 * Output folder for generated export
	 */
	@FormField
	public String exportFolder;

	/**
	 * Should we split the export into multiple output subdirectories,
	 * by default with a maximum of 100,000 items per export
	 */
	@FormField

	public Boolean exportSplit = true;
	// Requires at least 1 item and defaults to 100000 items per output subdirectory; it is
	// editable only while exportSplit is on.
	@FormField(min=1, enableOn = @OnField(name = "exportSplit"), positionLabel = @PositionLabel(right = "items"))
	@ExcludeFromPrintableOptions
	public int exportSplitAt = 100000;

	/**
	 * Should we merge the multiple previous export sessions into a single folder?
	 */
	@FormField(
			enableOn = @OnField(name = "exportSplit"))
	@ExcludeFromPrintableOptions
	public Boolean exportConsolidateSplits = false;

	/**
	 * Do we tag failed items during export?
	 */
	@FormField
	public Boolean tagFailedItems;

	/**
	 * Tag Name for failed items
	 */
	@FormField(
			enableOn = @OnField(name = "tagFailedItems"))
	@ExcludeFromPrintableOptions
	public String failedItemTagName;

	/**
	 * Should we remove failed items tag from successfully exported items?
	 */
	@FormField(
			enableOn = @OnField(name = "tagFailedItems"))
	@ExcludeFromPrintableOptions
	public Boolean untagSuccessfulItems;

	/**
	 * Instantiates a new legal export operation.
	 */
	public LegalExportOperation() {
		// Brace tokens such as {case_folder} and {export_production_set_name} are stored as
		// written; this class never expands them.
		exportFolder = "{case_folder}/Export/{export_production_set_name}";

		metadataProfile = "Default";
		// Empty profile names mean none is chosen; getPrerequisites tests for length > 0, so empty
		// values skip the version check.
		imagingProfile = "";
		productionProfile = "";

		// Must be replaced with a non-blank path when the export type is RINGTAIL, or
		// getPrerequisites reports a missing mapping.
		metadataMappingFile = "";

		tagFailedItems = true;
		failedItemTagName = "Automate|Failed Items|Legal Export|{export_production_set_name}";
		untagSuccessfulItems = true;
		exportMode = ExportMode.PRODUCTION_SET;
	}

	@Override
	public String getOperationName() {
		return iu.getString("LegalExportOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.LEGAL_EXPORT;
	}

	@Override
	public void normalize(){
		// The parent is normalized first; afterwards a null exportMode, for example from a saved
		// workflow without one, becomes PRODUCTION_SET.
		super.normalize();
		if(exportMode == null) {
			exportMode = ExportMode.PRODUCTION_SET;
		}
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Adds this operation's messages to the parent's list, one per unmet condition.
		List<String> prerequisites = super.getPrerequisites(activity);

		//Only check these cases when actually about to run the operation
		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
			if (imagingProfile != null && imagingProfile.length() > 0) {
				Version requiredNuixVersion = new Version("7.2.0");
				// A negative result means the running Nuix is older than 7.2.0, and the
				// imaging-profile message is added.
				int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
				if (requiredVersionSatisfied < 0) {
					prerequisites.add(iu.getString("LegalExportOperation.Prerequisites.CannotUseImagingProfile"));
				}
			}

			if (productionProfile != null && productionProfile.length() > 0) {
				Version requiredNuixVersion = new Version("7.2.0");
				int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
				if (requiredVersionSatisfied < 0) {
					prerequisites.add(iu.getString("LegalExportOperation.Prerequisites.CannotUseProductionProfile"));
				}
			}
		}

		if (legalExportType == LegalExportType.RELATIVITY) {
			boolean detectedConfigureRelativityConnectionOperation = false;
			boolean detectedSetRelativityWorkspaceOperation = false;

			// Walks the workflow in order and stops at this operation, so only operations placed
			// before it count. For example, in [connect, export, set workspace] the workspace
			// message is still added.
			for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
				Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
				if (o instanceof ConfigureRelativityConnectionOperation) {
					detectedConfigureRelativityConnectionOperation = true;
				}

				if (o instanceof RelativitySetWorkspaceOperation) {
					detectedSetRelativityWorkspaceOperation = true;
				}

				if (o == this) {
					break;
				}
			}

			if (!detectedConfigureRelativityConnectionOperation) {
				prerequisites
						.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
			}
			if (!detectedSetRelativityWorkspaceOperation) {
				prerequisites
						.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
			}
		}

		// This check applies to every export mode, even when the name field is hidden.
		if (productionSetName.startsWith("production-set:")) {
			prerequisites.add(iu.getString("LegalExportOperation.Prerequisites.ProductionSetCannotStart"));
		}

		// Ringtail exports need a non-blank metadata mapping file.
		if (legalExportType.equals(LegalExportType.RINGTAIL)
				&& metadataMappingFile.trim().length() == 0) {
			prerequisites
					.add(iu.getString("LegalExportOperation.Prerequisites.RingtailMetadataMapping"));
		}

		// Splitting is allowed only in the two production-set modes. Because exportSplit defaults
		// to true, any other mode needs splitting turned off to pass this check.
		if (exportMode != ExportMode.PRODUCTION_SET && exportMode != ExportMode.ANY_PRODUCTION_SET
				&& exportSplit) {
			prerequisites
					.add(iu.getString("LegalExportOperation.Prerequisites.CannotUseBoth"));
		}

		// Every mode except ANY_PRODUCTION_SET needs a production set name, while
		// ANY_PRODUCTION_SET needs a scope instead.
		if (exportMode != ExportMode.ANY_PRODUCTION_SET && productionSetName.trim().length() == 0) {
			prerequisites
					.add(iu.getString("LegalExportOperation.Prerequisites.ProductionSetNameMustBeSpecified"));
		}

		if (exportMode == ExportMode.ANY_PRODUCTION_SET && scope.trim().length() == 0) {
			prerequisites
					.add(iu.getString("LegalExportOperation.Prerequisites.ScopeMustBeSpecified"));
		}

		return prerequisites;
	}

	// These utilization overrides report OperationType.LEGAL_EXPORT and Activity.EXPORT, and
	// return null for the scope query, job GUID, worker memory and added worker count.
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
