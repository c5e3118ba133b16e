package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.addevidencerepository.CustodianMode;
import com.ralravia.automate.workflow.core.execution.options.addevidencerepository.EvidenceNameMode;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adds an evidence repository to the working Nuix case. See {@link Operation operation} for details.
 * 
 */
@FormFieldRow(
	name = "evidenceNamingRow",
	children =  { "evidenceNameUsePrefix", "evidenceNamePrefix" }
)
@OperationMetadata(
	alias         = OperationAlias.ADD_EVIDENCE_REPOSITORY,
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
@OperationLicenseModule(
	module = ModuleType.WORKFLOW_ENGINE
)
public class AddEvidenceRepositoryOperation extends Operation {
	
	// This logger is declared but not used in this class.
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddEvidenceRepositoryOperation.class);
	
	// FIELDS
	
	/** 
	 * Absolute directory path with the desired parent container data.
	 * (Example for "Evidence2 - 2012-12-31" of source path "C:\Evidences\" source directory location in the repository
	 * "C:\Evidences\Evidence2 - 2012-12-31\1\ftkdata\ftki_index")
	 */
	@FormField
	public String source = "";

	/**
	 * Item selection method applied when selecting custodian items.
	 * <p>
	 * <b style="color: #369; font-size: 1.1em;">Available Custodian Mode Settings:</b>
	 * <ul>
	 * <li>
	 * {@link CustodianMode#NO_CUSTODIANS No Custodians} - Specifies that no custodian metadata should be assigned to items 
	 * on load. (Values for Custodian Level is not requried/disabled.)
	 * </li>
	 * <li>
	 * {@link CustodianMode#CUSTODIAN_PER_FILE Custodian Per File} - Specifies that individual files and directories are to be 
	 * tagged with individual custodians, disregarding their location in the input directory structure, on load.  (Values for Custodian 
	 * Level is not requried/disabled.)
	 * </li>
	 * <li>
	 * {@link CustodianMode#CUSTODIAN_AT_LEVEL Custodian At Level} - Specifies that items are to be tagged with a custodian based on 
	 * their position in the input directory structure, on load.  (Values for Custodian Level is required 
	 * and enabled.)
	 * </li>
	 * </ul>
	 */
	@FormField(
		componentType = FieldComponentType.RADIO_BUTTON
	)
	@ExcludeFromPrintableOptions
	public CustodianMode custodianMode;

	/**
	 * Number of directory levels down at which items are assigned a custodian.
	 */
	@FormField(
		min           = 1.0,
	    enableOn      = @OnField(
			name  = "custodianMode",
	    	value = "CUSTODIAN_AT_LEVEL"
		)
	)
	@ExcludeFromPrintableOptions
	public int custodianLevel;

	/**
	 * Naming scheme of evidence. Defaults to naming from content.
	 */
	@FormField(
		componentType = FieldComponentType.RADIO_BUTTON
	)
	public EvidenceNameMode evidenceNameMode;
	
	/**
	 * Determines whether an optional Prefix String is to be applied to each evidence name.
	 */
	@FormField
	public boolean evidenceNameUsePrefix;
	
	/**
	 * Optional Evidence Name Prefix String.
	 */
	@FormField(
		enableOn = @OnField(
			name = "evidenceNameUsePrefix"
		)
	)
	public String evidenceNamePrefix;
	
	/**
	 * Time Zone setting for source data. Default is current system timezone.
	 */
	@FormField(
		componentType            = FieldComponentType.DROPDOWN,
		allowedValuesDynamicType = DynamicValuesType.TIMEZONE_IDS
	)
	public String timeZoneId;
	
	/**
	 * Character encoding setting for source files. Default is UTF-8.
	 */
	@FormField(
		componentType            = FieldComponentType.DROPDOWN,
		allowedValuesDynamicType = DynamicValuesType.CHARSETS
	)
	public String sourceEncoding;
	
	/**
	 * Language of source files. Default is current system locale language.
	 */
	@FormField(
		componentType            = FieldComponentType.DROPDOWN,
		allowedValuesDynamicType = DynamicValuesType.ISO_LANGUAGES
	)
	public String sourceLanguageLocale;
	
	/**
	 * Local Country for source files. Default is current system locale country.
	 */
	@FormField(
		componentType            = FieldComponentType.DROPDOWN,
		allowedValuesDynamicType = DynamicValuesType.ISO_COUNTRIES
	)
	public String sourceLocalCountry;
	
	
	// OPERATION OVERRIDES
	@Override
	public String getOperationName(){
		return iu.getString("AddEvidenceRepositoryOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// Unlike AddEvidenceOperation, this check accepts null and counts a blank path as missing.
		if(source == null || source.trim().length() == 0){
			prerequisites.add(iu.getString("AddEvidenceRepositoryOperation.Prerequisites.RepositoryPathMustBeSpecified"));
		}

		return prerequisites;
	}

	/**
	 * No-Arg Constructor.
	 */
	public AddEvidenceRepositoryOperation() {
		// The encoding defaults to UTF-8 here, not the system charset; the time zone and locale
		// still come from the JVM.
		this.sourceEncoding = "UTF-8";
		this.timeZoneId = TimeZone.getDefault().getID();
		this.custodianMode = CustodianMode.NO_CUSTODIANS;
		this.evidenceNameMode = EvidenceNameMode.FROM_CONTENT;
		// Used only when custodianMode is CUSTODIAN_AT_LEVEL; the form keeps it at 1 or more.
		this.custodianLevel = 2;
		this.evidenceNameUsePrefix = false;
		// The prefix text comes from localized strings, so the default follows the UI language.
		this.evidenceNamePrefix = iu.getString("AddEvidenceRepositoryOperation.Property.Evidence");
		this.sourceLanguageLocale = Locale.getDefault().getLanguage();
		this.sourceLocalCountry = Locale.getDefault().getCountry();
	}
}
