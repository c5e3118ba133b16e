/*
 * Holds the settings for an ARM restore job in Relativity and checks them before the workflow
 * runs. The settings are the archive path, the priority, wait, lock and notification flags, and a
 * set of optional identifiers for the matter, resource pool, database server, cache location, file
 * repository, analytics servers, dtSearch location and existing target database. Each optional
 * identifier pairs a boolean toggle with a type field and a value field; the form enables both
 * fields from the toggle, and the getDisplay getters decide whether they are shown.
 * getPrerequisites reads the workflow's operations up to this one, then checks that every toggled
 * identifier has a non-blank value, and returns one message for each problem found.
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
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmPriority;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each row puts a toggle beside the type and value fields it controls, so the child names must
 * match the field names below exactly. The last row has only a toggle and a plain database name,
 * with no identifier type.
 */
@FormFieldRows({
	@FormFieldRow(name = "matterIdentifierRow", children = {"useMatterIdentifier", "matterIdentifierType", "matterIdentifier"}),
	@FormFieldRow(name = "resourcePoolIdentifierRow", children = {"useResourcePoolIdentifier", "resourcePoolIdentifierType", "resourcePoolIdentifier"}),
	@FormFieldRow(name = "databaseServerIdentifierRow", children = {"useDatabaseIdentifier", "databaseServerIdentifierType", "databaseServerIdentifier"}),
	@FormFieldRow(name = "cacheLocationIdentifierRow", children = {"useCacheLocationIdentifier", "cacheLocationIdentifierType", "cacheLocationIdentifier"}),
	@FormFieldRow(name = "fileRepositoryIdentifierRow", children = {"useFileRepositoryIdentifier", "fileRepositoryIdentifierType", "fileRepositoryIdentifier"}),
	@FormFieldRow(name = "structuredAnalyticsRow", children = {"hasStructuredAnalytics", "structuredAnalyticsServerIdentifierType", "structuredAnalyticsServerIdentifier"}),
	@FormFieldRow(name = "conceptualAnalyticsRow", children = {"hasConceptualAnalytics", "conceptualAnalyticsServerIdentifierType", "conceptualAnalyticsServerIdentifier"}),
	@FormFieldRow(name = "dtSearchLocationRow", children = {"hasDtSearchLocation", "dtSearchLocationIdentifierType", "dtSearchLocationIdentifier"}),
	@FormFieldRow(name = "existingTargetDatabaseRow", children = {"backupDoesNotContainDatabaseBackup", "existingTargetDatabase"})
})

@FormFieldGroup(name = "advancedOptionsGroup", children = {"referenceFilesAsArchiveLinks", "updateRepositoryFilePaths", "updateLinkedFilePaths", "autoMapUsers", "autoMapGroups"})

@OperationMetadata(
		alias = OperationAlias.RELATIVITY_CREATE_ARM_RESTORE, 
		mode = ExecutionMode.AUTOMATE_NATIVE)

@OperationTags({
	// Tags are plain name and value strings that classify the operation by platform and category.
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = "MANAGEMENT")
})

@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)

public class CreateArmRestoreOperation extends RelativityOperation{
	
	// Defaults to an empty string in the constructor; getPrerequisites does not check it, so an
	// empty path passes validation.
	@FormField
	public String archivePath;

	// Starts at MEDIUM when the constructor runs.
	@FormField
	public ArmPriority priority;
	
	// Set to true in the constructor, unlike the lock and notification flags, which start false.
	@FormField
	public boolean waitForCompletion;
	
	@FormField
	public boolean lockUiJobActions;
	
	@FormField
	public boolean notifyJobCreator;
	
	@FormField
	public boolean notifyJobExecutor;
	
	// When this is false, getPrerequisites requires a RelativitySetMatterOperation earlier in the
	// workflow instead of a matter given here.
	@FormField
	public boolean useMatterIdentifier;
	
	// Shows the type field only while the matter toggle is on, which matches its enableOn
	// condition.
	public boolean getDisplayMatterIdentifierType() { return useMatterIdentifier; }
	// The type is limited to the three listed values and starts as NAME; like every identifier
	// field here, it is left out of the printable options.
	@FormField(
			enableOn = @OnField(name = "useMatterIdentifier"), 
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType matterIdentifierType;
	
	public boolean getDisplayMatterIdentifier() { return useMatterIdentifier; }
	@FormField(enableOn = @OnField(name="useMatterIdentifier"))	
	@ExcludeFromPrintableOptions
	public String matterIdentifier;
	
	@FormField
	public boolean useResourcePoolIdentifier;
	
	public boolean getDisplayResourcePoolIdentifierType() { return useResourcePoolIdentifier; }
	@FormField(
			enableOn = @OnField(name="useResourcePoolIdentifier"),
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType resourcePoolIdentifierType;
	
	public boolean getDisplayResourcePoolIdentifier() { return useResourcePoolIdentifier; }
	@FormField(enableOn = @OnField(name="useResourcePoolIdentifier"))
	@ExcludeFromPrintableOptions
	public String resourcePoolIdentifier;
	
	@FormField
	public boolean useDatabaseIdentifier;
	
	// Shown only when both the resource pool toggle and the database toggle are on, but enabled by
	// the database toggle alone. For example, with useDatabaseIdentifier true and
	// useResourcePoolIdentifier false, the field is hidden, yet getPrerequisites still reports it
	// as missing while it is blank.
	public boolean getDisplayDatabaseServerIdentifierType() { return useResourcePoolIdentifier && useDatabaseIdentifier; }
	@FormField(
			enableOn = @OnField(name="useDatabaseIdentifier"), 
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType databaseServerIdentifierType;
	
	public boolean getDisplayDatabaseServerIdentifier() { return useResourcePoolIdentifier && useDatabaseIdentifier; }
	@FormField(enableOn = @OnField(name="useDatabaseIdentifier"))	
	@ExcludeFromPrintableOptions
	public String databaseServerIdentifier;
	
	@FormField
	public boolean useCacheLocationIdentifier;
	
	// Uses the same two-toggle rule as the database server fields: hidden unless the resource pool
	// toggle is also on.
	public boolean getDisplayCacheLocationIdentifierType() { return useResourcePoolIdentifier && useCacheLocationIdentifier; }
	@FormField(
			enableOn = @OnField(name="useCacheLocationIdentifier"),
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType cacheLocationIdentifierType;
	
	public boolean getDisplayCacheLocationIdentifier() { return useResourcePoolIdentifier && useCacheLocationIdentifier; }
	@FormField(enableOn = @OnField(name="useCacheLocationIdentifier"))	
	@ExcludeFromPrintableOptions
	public String cacheLocationIdentifier;
	
	@FormField
	public boolean useFileRepositoryIdentifier;
	
	// Also tied to the resource pool toggle, like the cache location and database server getters.
	public boolean getDisplayFileRepositoryIdentifierType() { return useResourcePoolIdentifier && useFileRepositoryIdentifier; }
	@FormField(
			enableOn = @OnField(name="useFileRepositoryIdentifier"),
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType fileRepositoryIdentifierType;
	
	public boolean getDisplayFileRepositoryIdentifier() { return useResourcePoolIdentifier && useFileRepositoryIdentifier;	}
	@FormField(enableOn = @OnField(name="useFileRepositoryIdentifier"))
	@ExcludeFromPrintableOptions
	public String fileRepositoryIdentifier;
	
	// This field and the next four make up the advanced options group declared on the class.
	@FormField
	public boolean referenceFilesAsArchiveLinks;
	
	@FormField
	public boolean updateRepositoryFilePaths;
	
	@FormField
	public boolean updateLinkedFilePaths;
	
	@FormField
	public boolean autoMapUsers;
	
	@FormField
	public boolean autoMapGroups;
	
	// Unlike the use flags above, this toggle is not linked to the resource pool; its fields show
	// and enable from this flag alone.
	@FormField
	public boolean hasStructuredAnalytics;
	
	public boolean getDisplayStructuredAnalyticsServerIdentifierType() { return hasStructuredAnalytics; }
	@FormField(
			enableOn = @OnField(name="hasStructuredAnalytics"),
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType structuredAnalyticsServerIdentifierType;
	
	public boolean getDisplayStructuredAnalyticsServerIdentifier() { return hasStructuredAnalytics; }
	@FormField(enableOn = @OnField(name="hasStructuredAnalytics"))	
	@ExcludeFromPrintableOptions
	public String structuredAnalyticsServerIdentifier;
	
	@FormField
	public boolean hasConceptualAnalytics;
	
	public boolean getDisplayConceptualAnalyticsServerIdentifierType() { return hasConceptualAnalytics; }
	@FormField(
			enableOn = @OnField(name="hasConceptualAnalytics"),
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType conceptualAnalyticsServerIdentifierType;
	
	public boolean getDisplayConceptualAnalyticsServerIdentifier() { return hasConceptualAnalytics; }
	@FormField(enableOn = @OnField(name="hasConceptualAnalytics"))	
	@ExcludeFromPrintableOptions
	public String conceptualAnalyticsServerIdentifier;
	
	@FormField
	public boolean hasDtSearchLocation;
	
	public boolean getDisplayDtSearchLocationIdentifierType() { return hasDtSearchLocation; }
	@FormField(
			enableOn = @OnField(name="hasDtSearchLocation"),
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType dtSearchLocationIdentifierType;
	
	public boolean getDisplayDtSearchLocationIdentifier() { return  hasDtSearchLocation; }
	@FormField(enableOn = @OnField(name="hasDtSearchLocation"))
	@ExcludeFromPrintableOptions
	public String dtSearchLocationIdentifier;
	
	// When true, the existing target database name becomes visible and must be non-blank to pass
	// getPrerequisites.
	@FormField
	public boolean backupDoesNotContainDatabaseBackup;
	
	public boolean getDisplayExistingTargetDatabase() { return backupDoesNotContainDatabaseBackup; }
	@FormField(enableOn = @OnField(name="backupDoesNotContainDatabaseBackup"))
	@ExcludeFromPrintableOptions	
	public String existingTargetDatabase;
	
	// Sets every form field's default value. requiresCase is inherited and set to false here.
	// Every identifier string starts empty and every identifier type starts as NAME, so turning a
	// toggle on without typing a value always triggers a prerequisite message.
	public CreateArmRestoreOperation() {
		requiresCase = false;
		waitForCompletion = true;
		archivePath = "";
		existingTargetDatabase = "";
		priority = ArmPriority.MEDIUM;
		lockUiJobActions = false;
		notifyJobCreator = false;
		notifyJobExecutor = false;
		backupDoesNotContainDatabaseBackup = false;
		
		databaseServerIdentifier = "";
		resourcePoolIdentifier = "";
		matterIdentifier = "";
		cacheLocationIdentifier = "";
		fileRepositoryIdentifier = "";
		structuredAnalyticsServerIdentifier = "";
		conceptualAnalyticsServerIdentifier = "";
		dtSearchLocationIdentifier = "";
		
		useDatabaseIdentifier = false;
		useResourcePoolIdentifier = false;
		useMatterIdentifier = false;
		useCacheLocationIdentifier = false;
		useFileRepositoryIdentifier = false;
		
		databaseServerIdentifierType = RelativityIdentifierType.NAME;
		resourcePoolIdentifierType = RelativityIdentifierType.NAME;
		matterIdentifierType = RelativityIdentifierType.NAME;
		cacheLocationIdentifierType = RelativityIdentifierType.NAME;
		fileRepositoryIdentifierType = RelativityIdentifierType.NAME;
		structuredAnalyticsServerIdentifierType = RelativityIdentifierType.NAME;
		conceptualAnalyticsServerIdentifierType = RelativityIdentifierType.NAME;
		dtSearchLocationIdentifierType = RelativityIdentifierType.NAME;
		
		hasStructuredAnalytics = false;
		hasConceptualAnalytics = false;
		hasDtSearchLocation = false;
		referenceFilesAsArchiveLinks = false;
		// These four advanced options default to true, while referenceFilesAsArchiveLinks defaults
		// to false.
		updateRepositoryFilePaths = true;
		updateLinkedFilePaths = true;
		autoMapUsers = true;
		autoMapGroups = true;
	}
	
	@Override
	public String getOperationName() {
		// Reads the display name from the localized string table through iu using a fixed key.
		return iu.getString("RelativityCreateArmRestoreOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity){
		List<String> prerequisites = super.getPrerequisites(activity);
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityMatterOperation = false;
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			
			if(o instanceof RelativitySetMatterOperation) {
				detectedSetRelativityMatterOperation = true;
			}
			
			if(o == this) { break; }
		}
		
		// A Relativity connection must be configured by an earlier operation, whatever the other
		// settings are.
		if(detectedConfigureRelativityConnectionOperation == false) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		// The matter can come either from this operation's own identifier or from an earlier set
		// matter operation. The message is added only when neither is present.
		if(useMatterIdentifier == false && detectedSetRelativityMatterOperation == false) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingSetMatter"));
		}
		
		// Each check below follows the same pattern: when the toggle is on, a null value or one
		// that is empty after trim counts as missing. For example, "  " trims to "" and adds the
		// message.
		if(useDatabaseIdentifier && (databaseServerIdentifier == null || databaseServerIdentifier.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingDatabaseServer"));
		}
		
		if(useResourcePoolIdentifier && (resourcePoolIdentifier == null || resourcePoolIdentifier.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingResourcePool"));
		}
		
		// This is the other half of the matter rule: with the toggle on, the earlier set matter
		// check is skipped, so the value itself must be non-blank.
		if(useMatterIdentifier && (matterIdentifier == null || matterIdentifier.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingMatter"));
		}
		
		if(useCacheLocationIdentifier && (cacheLocationIdentifier == null || cacheLocationIdentifier.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingCacheLocation"));
		}
		
		if(useFileRepositoryIdentifier && (fileRepositoryIdentifier == null || fileRepositoryIdentifier.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingFileRepository"));
		}
		
		if(hasStructuredAnalytics && (structuredAnalyticsServerIdentifier == null || structuredAnalyticsServerIdentifier.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingStructuredAnalyticsServer"));
		}
		
		if(hasConceptualAnalytics && (conceptualAnalyticsServerIdentifier == null || conceptualAnalyticsServerIdentifier.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingConceptualAnalyticsServer"));
		}
		
		if(hasDtSearchLocation && (dtSearchLocationIdentifier == null || dtSearchLocationIdentifier.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingDtSearch"));
		}
		
		// Applies only when the archive has no database backup, in which case the restore needs
		// the name of an existing target database.
		if(backupDoesNotContainDatabaseBackup && (existingTargetDatabase == null || existingTargetDatabase.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateArmRestoreOperation.Prerequisites.MissingExistingTargetDatabase"));
		}
		
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
