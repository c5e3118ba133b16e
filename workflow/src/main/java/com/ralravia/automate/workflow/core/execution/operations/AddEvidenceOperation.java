package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldHelper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.DatasetMetadata;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.addevidence.LoadfileType;
import com.ralravia.automate.workflow.core.execution.options.addevidence.SourceScope;
import com.ralravia.automate.workflow.core.execution.options.addevidence.VaultLinkedExportIngestionMethod;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Adds evidence to the working Nuix case. See {@link Operation operation} for details.
 * 
 */
@OperationMetadata(
	alias         = OperationAlias.ADD_EVIDENCE,
	mode          = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags(
	{
		@OperationTag(
			name  = "Platform",
			value = "NUIX_ENGINE"
		),
		@OperationTag(
			name  = "Category",
			value = "LOAD"
		)
	}
)
@OperationParameters(
	{
		// Labelled queries let later operations find the items from the last load, by batch GUID
		// or by evidence GUID.
		@OperationParameter(
			label     = "queryRetrieveItemsAdded",
			parameter = "batch-load-guid:{last_batch_load_guid}"
		),
		@OperationParameter(
			label     = "alternativeQueryRetrieveItemsAdded",
			parameter = "(guid:{last_evidence_guid} OR path-guid:{last_evidence_guid})"
		),
		@OperationParameter(
			label     = "keywordRetrieveLastEvidenceName",
			parameter = "{last_evidence_name}"
		),
		@OperationParameter(
			parameter = "{vault_duplicate_families_tag_name}"
		)
	}
)
@FormFieldRow(
	name = "duplicateFamilyTagNameRow",
	children
	={"tagDuplicateFamilies", "duplicateFamilyTagName"},
	visibleOn = @OnField(name = "useLinkedFilePlaceholderForDuplicateFamilies")
)
@OperationLicenseModule(
	module = ModuleType.WORKFLOW_ENGINE
)
public class AddEvidenceOperation extends Operation implements DatasetOperation, RemoteWorkerBasedOperation {

	// FIELDS
	/**
	 * Origin of source data.
	 */
	@FormField(
		helpers = {
			@FormFieldHelper(location = "#_add_evidence_from_sharepoint", value = "SHAREPOINT"),
			@FormFieldHelper(location = "#_add_evidence_from_exchange", value = "EXCHANGE"),
			@FormFieldHelper(location = "#_add_evidence_from_ev", value = "ENTERPRISE_VAULT"),
			@FormFieldHelper(location = "#_add_evidence_from_s3", value = "S3"),
			@FormFieldHelper(location = "#_add_evidence_from_sql_server", value = "SQL_SERVER"),
			@FormFieldHelper(location = "#_add_evidence_from_oracle", value = "ORACLE"),
			@FormFieldHelper(location = "#_add_evidence_from_documentum", value = "DOCUMENTUM"),
			@FormFieldHelper(location = "#_add_evidence_from_dropbox", value = "DROPBOX"),
			@FormFieldHelper(location = "#_add_evidence_from_ssh", value = "SSH"),
			@FormFieldHelper(location = "#_add_evidence_from_historical_twitter", value = "HISTORICAL_TWITTER"),
			@FormFieldHelper(location = "#_add_evidence_from_microsoft_graph", value = "MICROSOFT_GRAPH"),
			@FormFieldHelper(location = "#_add_evidence_from_evidence_listing", value = "EVIDENCE_LISTING"),
			@FormFieldHelper(location = "#_add_evidence_from_google_vault_export", value = "GOOGLE_VAULT_EXPORT")
		}
	)
	public SourceScope sourceScope;

	/**
	 * Determines the method of handling linked/dynamic exports from Google Vault.
	 */
	@FormField(
			visibleOn = @OnField(name = "sourceScope", value = { "GOOGLE_VAULT_EXPORT" })
		)
	public VaultLinkedExportIngestionMethod linkedExportIngestionMethod;
	
	/**
	 * Limits the number of linked files ingested into a family.
	 */
	@FormField(
			visibleOn = @OnField(
					name = "linkedExportIngestionMethod",
					value = "ADD_AS_CHILD_ITEM"
				)
		)
	public int linkedFileAddAsFamilyItemLimit;

	/**
	 * Uses a placeholder for the linked files of duplicate families.
	 */
	@FormField(
			visibleOn = @OnField(
					name = "linkedExportIngestionMethod",
					value = "ADD_AS_CHILD_ITEM"
				)
	)
	@ExcludeFromPrintableOptions
	public boolean useLinkedFilePlaceholderForDuplicateFamilies;

	/**
	 * Whether duplicate families are tagged.
	 */
	@FormField
	public boolean tagDuplicateFamilies;
	
	/**
	 * Name of the tag applied to duplicate families.
	 */
	@FormField
	public String duplicateFamilyTagName;

	/**
	 * When enabled, associates Google Vault metadata with the items loaded from a Google Vault export.
	 * <dl class="group">
	 * <dt>Note:</dt><dd>Shown only when Source Scope is set to "Google Vault Export".</dd>
	 * </dl>
	 */
	@FormField(visibleOn = @OnField(name = "sourceScope", value = "GOOGLE_VAULT_EXPORT"))
	public boolean associateGoogleVaultMetadata;
	
	/**
	 * Fully qualified path to the local or network directory storage location.
	 */
	@FormField (
		visibleOn = @OnField(name = "sourceScope", value = {"PATH_ITEM", "PATH_CONTENTS", "PATH_CONTENTS_AS_SEPARATE_EVIDENCE", "EVIDENCE_LISTING", "DATASET", "LOADFILE", "GOOGLE_VAULT_EXPORT"})
	)
	public String source = "";

	/**
	 * Type of the loadfile.
	 */
	@FormField(
		visibleOn = @OnField(name = "sourceScope", value = "LOADFILE")
	)
	public LoadfileType loadfileType = LoadfileType.CSV;
	
	/**
	 * Name of the evidence to appear in the Nuix Case.
	 */
	@FormField(
		visibleOn = @OnField(name = "sourceScope", comparisonOperator = ComparisonOperator.NOT_EQUAL, value = {"PATH_CONTENTS_AS_SEPARATE_EVIDENCE", "EVIDENCE_LISTING", "DATASET", "GOOGLE_VAULT_EXPORT"})
	)
	public String evidenceName = "Evidence 1";
	
	/**
	 * Optional prefix for evidence names when path contents are added as separate evidence.
	 */
	@FormField (
			visibleOn = @OnField(name = "sourceScope", value = {"PATH_CONTENTS_AS_SEPARATE_EVIDENCE"}),
			required = false
	)
	public String evidenceNamePrefix;
	
	/**
	 * When the listing file contains paths only (single column), setting this True will use the "evidence name"
	 * specified as the upper level group with all adjacent content as sibling containers.  When False, the first
	 * row for each loaded evidence must specify a group (upper level evidence name) and container (sub-folder or 
	 * file) paths.
	 */
	@FormField(
		visibleOn = @OnField(name = "sourceScope", value = {"EVIDENCE_LISTING"})
	)
	@ExcludeFromPrintableOptions
	public boolean omitEvidenceFolderName;
	
	/**
	 * Time Zone setting for source data. Default is current system timezone.
	 */
	@FormField (
		componentType = FieldComponentType.DROPDOWN,
		allowedValuesDynamicType = DynamicValuesType.TIMEZONE_IDS
	)
	public String timeZoneId = null;

	/**
	 * Character encoding setting for source files such as loadfiles. Default is current system encoding.
	 */
	@FormField (
		componentType = FieldComponentType.DROPDOWN,
		allowedValuesDynamicType = DynamicValuesType.CHARSETS
	)
	public String sourceEncoding;
	
	/**
	 * Character encoding for .zip files. Default is current system encoding.
	 */
	@FormField (
		componentType = FieldComponentType.DROPDOWN,
		allowedValuesDynamicType = DynamicValuesType.CHARSETS
	)
	public String zipEncoding;
	
	/**
	 * Metadata import profile with the field mapping for loadfiles and other field-supported loading formats.
	 */
	@FormField(
		  required = false, 
		  componentType = FieldComponentType.NUIX_PROFILE,
		  allowedValuesDynamicType = DynamicValuesType.METADATA_IMPORT_PROFILES
		  )
	public String metadataImportProfile;
	
	/**
	 * When false, the evidence is not defined in advance and the operation needs Nuix Workstation.
	 */
	@ExcludeFromPrintableOptions
	public boolean predefined = true;

	@FormField(
			required = false, 
			columnFields = {
					@FormFieldColumn(
							label = "name"
					),
					@FormFieldColumn(
							label = "value"
					)
			}
	)
	@ExcludeFromPrintableOptions
	public List<Object[]> customMetadata;
	
	// OPERATION OVERRIDES
	@Override
	public String getOperationName(){
		return iu.getString("AddEvidenceOperation.Property.Name");
	}

	/**
	 * No-Arg Constructor.
	 */
	public AddEvidenceOperation() {
		this.sourceScope = SourceScope.PATH_ITEM;
		// Encodings and time zone default to the JVM's settings when the operation is built, so a
		// saved workflow carries the values of the machine that made it.
		this.sourceEncoding = Charset.defaultCharset().name();
		this.zipEncoding = Charset.defaultCharset().name();
		this.timeZoneId = TimeZone.getDefault().getID();
		this.customMetadata = new ArrayList<Object[]>();
		// These defaults apply only to Google Vault exports; the duplicate-family settings matter
		// only with ADD_AS_CHILD_ITEM.
		this.linkedExportIngestionMethod = VaultLinkedExportIngestionMethod.ADD_AS_EVIDENCE_WITH_PLACEHOLDERS;
		this.useLinkedFilePlaceholderForDuplicateFamilies = true;
		this.associateGoogleVaultMetadata = true;
		this.linkedFileAddAsFamilyItemLimit = 10;
		this.tagDuplicateFamilies = true;
		// A pipe-separated tag name, which Nuix reads as nested tags.
		this.duplicateFamilyTagName = "Automate|Google Vault|Duplicates";
	}
	
	@Override
	public void normalize() {
		// Call parent normalization
		super.normalize();

		// mapping to the old values
		Map<String,String> sourceEncodingMapping = new HashMap<String,String>();
		sourceEncodingMapping.put("ADOBE_STANDARD_ENCODING", "Adobe-Standard-Encoding");
		sourceEncodingMapping.put("WINDOWS_1252", "windows-1252");
		sourceEncodingMapping.put("CP_850", "IBM850");
		sourceEncodingMapping.put("UTF_8", "UTF-8");
		
		// Legacy enum-style names such as "UTF_8" become charset names such as "UTF-8"; any value
		// not in the map, including null or an already valid name, is left as it is.
		String normalizedEncoding = sourceEncodingMapping.get(sourceEncoding);
		
		// if we could find a value in the mapping, replace it
		if (normalizedEncoding != null) {
			sourceEncoding = normalizedEncoding;
		}
		
		List<Object[]> normalizedCustomMetatada = new ArrayList<Object[]>();

		// do not save an empty row, which contains an empty string and null object or only two empty strings
		if (customMetadata != null) {
			// A row is kept only if it has at least two cells and its name or value renders as
			// non-empty text; a row of one cell, two nulls or two empty strings is dropped.
			for(Object[] customMetadataItem : customMetadata) {
				if (customMetadataItem.length > 1 && (
						(customMetadataItem[0] != null && customMetadataItem[0].toString().length() > 0) || 
						(customMetadataItem[1] != null && customMetadataItem[1].toString().length() > 0))
				) {
					normalizedCustomMetatada.add(customMetadataItem);
				}
			}
		}
		// The field is always replaced by a new list, so after normalize it is never null even
		// when it was null before.
		customMetadata = normalizedCustomMetatada;

	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// If this is predefined check to ensure evidence source and names are specified
		if(predefined){
			// Source is trimmed without a null check, so this needs source to be non-null whenever
			// predefined is true; it starts as "" for that reason. DATASET is checked on its own,
			// next to the scopes that use a source path.
			if(source.trim().length() == 0 && (SourceScope.usesSourcePath(sourceScope) || sourceScope == SourceScope.DATASET)){
				prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.SourcePathRequired"));
			}

			// Same rule as source: evidenceName must be non-null here; it starts as "Evidence 1".
			if(evidenceName.trim().length() == 0 && SourceScope.usesEvidenceName(sourceScope)){
				prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.EvidenceNameRequired"));
			}
		}

		// If evidence being added is not predefined, this operation should only execute locally
		if((activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED) && !predefined){
			prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.PredefinedRequired"));
		}

		// Network scopes require a minimum Nuix version
		if(SourceScope.isNetworkScope(sourceScope)){
			// Microsoft Graph needs 9.0.0; every other network scope, and Graph when 9.0.0 is met
			// but 8.0.0 is not, is checked against 8.0.0. Only one message is ever added.
			if (sourceScope == SourceScope.MICROSOFT_GRAPH && !executionContext.versionGreaterOrEqualTo("9.0.0")) {
				prerequisites.add(iu.getFormattedString("AddEvidenceOperation.Prerequisites.SourceScopeRequiresNewerVersion", sourceScope, "9.0.0"));
			} else if (!executionContext.versionGreaterOrEqualTo("8.0.0")) {
				prerequisites.add(iu.getFormattedString("AddEvidenceOperation.Prerequisites.SourceScopeRequiresNewerVersion", sourceScope, "8.0.0"));
			}
		}

		return prerequisites;
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.LOAD;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<Feature>();
		// Predefined evidence needs only the Nuix engine; otherwise the Workstation UI has to be
		// there to define the evidence interactively.
		if(predefined){
			features.add(Feature.NUIX);
		}
		else {
			features.add(Feature.NUIX_WORKSTATION);
		}
		return features;
	}


	// Dataset metadata is not used by this operation, so the call does nothing.
	@Override
	public void setDatasetsMetadata(Map<String,DatasetMetadata> datasetsMetadata) {}
	
	@Override
	public String getProcessingJobGuid() {
		// Null here means no processing job GUID, worker memory or added worker count is reported
		// for this operation.
		return null;
	}
	
	@Override
	public Integer getWorkerMemory() {
		return null;
	}
	
	@Override
	public Integer getAddedWorkerCount(){
		return null;
	}
}
