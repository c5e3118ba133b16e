/*
 * Declares the options of the generate-duplicate-fields operation and how its form presents them.
 * Class annotations group fields into sections and paired rows, and field annotations show or
 * enable options based on other fields. The class annotations also register the
 * {last_metadata_export_file} and {last_export_folder} parameters the operation can supply to
 * later steps. The constructor sets defaults, including a CSV path with placeholders, and
 * getPrerequisites checks the current values and returns a localized message for each problem it
 * finds.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldHelper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.DeduplicateBy;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.EvaluationMethod;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.ResultsOutput;
import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicationMethod;

import java.text.SimpleDateFormat;
import java.util.List;

import org.joda.time.format.DateTimeFormat;

/**
 * Group children name fields or rows declared here; e.g. fieldItemDatesRow is a row from
 * FormFieldRows that pairs the date flag with its format.
 */
@FormFieldGroups({
	@FormFieldGroup(name="originalFieldsGroup", children={"originalFieldGuid","originalFieldDocIds"}),
	@FormFieldGroup(name="duplicateFieldsGroup", children={"fieldCustodians","fieldItemNames","fieldItemDatesRow","fieldPathsRow","fieldTags",
		"fieldSubTagsRow","fieldGuids","fieldParentGuids","fieldTopLevelParentGuids","fieldDocIds","fieldLowestFamilyDocId","fieldMetadataProfileRow"}),
	@FormFieldGroup(name="outputResultsGroup", children={"saveToCsvRow","resultsOutputCustomMetadata", "appendToPreviousMetadata"})
})
@FormFieldRows({
	// Each row places a controlling option beside the value it enables, such as resultsOutputCsv
	// beside resultsCsvPath.
	@FormFieldRow(name="fieldItemDatesRow", children={"fieldItemDates","fieldItemDatesFormat"}),
	@FormFieldRow(name="fieldPathsRow", children={"fieldPaths", "omitEvidenceNameFromPaths"}),
	@FormFieldRow(name="fieldSubTagsRow", children={"fieldSubTags","fieldSubTagsPrefix"}),
	@FormFieldRow(name="fieldMetadataProfileRow", children={"fieldMetadataProfile","fieldMetadataProfileName"}),
	@FormFieldRow(name="saveToCsvRow", children={"resultsOutputCsv","resultsCsvPath"})
})
@OperationMetadata(
		alias = OperationAlias.GENERATE_DUPLICATE_FIELDS,
		mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
		@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
		@OperationTag(name = "Category", value = "DEDUPLICATION")})
@OperationParameters({
		// Labels the built-in parameters offered to later steps; the custodians implementation
		// publishes {last_metadata_export_file} with the absolute CSV path.
		@OperationParameter(label = "queryRetrieveCsvFile", parameter = "{last_metadata_export_file}"),
		@OperationParameter(label = "lastExportFolder", parameter = "{last_export_folder}")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class GenerateDuplicateFieldsOperation extends Operation
{
    // The logger is named after the implementation class, not this one.
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDuplicateFieldsOperationImplementation.class);

	// Not required, so it may be blank; defaults to audited items.
	@FormField(required = false)
	public String searchScope = "flag:audited";

	// Defaults to items in any production set, the same query the custodians implementation uses
	// for its count.
	@FormField
	public String updateItemsScope = "has-production-set:1";

	@FormField
	public EvaluationMethod evaluationMethod;
	
	// Shown only when evaluationMethod is MEMORY_INTENSIVE, which is the constructor default, so
	// it is visible at first.
	@FormField(visibleOn = @OnField(
			name = "evaluationMethod",
			value = "MEMORY_INTENSIVE"
	))
	public DeduplicateBy deduplicateBy = DeduplicateBy.FAMILY;

	@FormField(visibleOn = @OnField(
			name = "evaluationMethod",
			value = "MEMORY_INTENSIVE"
	))
	public DeduplicationMethod deduplicationMethod = DeduplicationMethod.MD5;
	
	// The custodians implementation removes the item's own custodian for ALTERNATE and adds it for
	// ALL.
	@FormField
	public FieldsInclusiveness fieldsInclusiveness = FieldsInclusiveness.ALTERNATE;
	
	// Joins several values within one field; the constructor sets "; ".
	@FormField
	public String separator;
	
	// min=1 applies in the form, and getPrerequisites rejects zero or negative values as well.
	@FormField(min=1)
	public int maxFieldsLength;

	// At least one of originalFieldGuid and originalFieldDocIds must be true or getPrerequisites
	// reports an error; both default to true.
	@FormField
	public boolean originalFieldGuid;

	@FormField
	public boolean originalFieldDocIds;

	@FormField
	public boolean fieldCustodians;

	@FormField
	public boolean fieldItemNames;

	@FormField
	public boolean fieldItemDates;

	// Editable only when fieldItemDates is on; getPrerequisites validates it as a Joda-Time
	// pattern.
	@FormField(
		enableOn = @OnField(name = "fieldItemDates"),
		positionLabel = @PositionLabel(left="format"),
		helpers = @FormFieldHelper(location = "#_generate_duplicate_fields")
	)
	public String fieldItemDatesFormat;

	@FormField
	public boolean fieldPaths;

	@FormField(
			enableOn = @OnField(name = "fieldPaths")
	)
	public boolean omitEvidenceNameFromPaths;

	@FormField
	public boolean fieldTags;

	@FormField
	public boolean fieldSubTags;

	// Left out of the printable options, and editable only when fieldSubTags is on.
	@FormField(enableOn = @OnField(name="fieldSubTags"),
			   positionLabel = @PositionLabel(left="prefix")
	)
	@ExcludeFromPrintableOptions
	public String fieldSubTagsPrefix;

	@FormField
	public boolean fieldGuids = false;

	@FormField
	public boolean fieldParentGuids;

	@FormField
	public boolean fieldTopLevelParentGuids;
	
	@FormField
	public boolean fieldDocIds = false;
	
	@FormField
	public boolean fieldLowestFamilyDocId = false;
	
	@FormField
	public boolean fieldMetadataProfile;

	// Chosen from metadata profiles offered dynamically; enabled by fieldMetadataProfile and
	// defaulting to empty.
	@FormField(
		componentType = FieldComponentType.NUIX_PROFILE,
		allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES,
		enableOn = @OnField(name="fieldMetadataProfile")
	)
	@ExcludeFromPrintableOptions
	public String fieldMetadataProfileName;
	
	@FormField
	public boolean resultsOutputCsv;
	
	// May contain placeholders; must be non-blank whenever resultsOutputCsv is on.
	@FormField(enableOn = @OnField(name="resultsOutputCsv"))
	public String resultsCsvPath;

	@FormField
	public boolean resultsOutputCustomMetadata;

	@FormField(enableOn = @OnField(name="resultsOutputCustomMetadata"))
	public boolean appendToPreviousMetadata;

	// Each returns the flag that controls the matching dependent option, so that option counts as
	// displayable only while its controller is on.
	public boolean getDisplayFieldItemDatesFormat() { return fieldItemDates; }
	public boolean getDisplayOmitEvidenceNameFromPaths() { return fieldPaths; }
	public boolean getDisplayFieldMetadataProfileName() { return fieldMetadataProfile; }

	// Not a form field; the constructor leaves it null.
	public ResultsOutput resultsOutput;
	
	public GenerateDuplicateFieldsOperation()
	{
		this.fieldCustodians = true;
		this.fieldItemNames = false;
		this.fieldItemDates = false;
		// The localized pattern of a default SimpleDateFormat, so it varies with the JVM's default
		// locale.
		this.fieldItemDatesFormat = new SimpleDateFormat().toLocalizedPattern();
		this.fieldPaths = false;
		this.omitEvidenceNameFromPaths = false;
		this.fieldTags = false;
		this.fieldSubTags = false;
		this.fieldParentGuids = false;
		this.fieldTopLevelParentGuids = false;
		this.fieldMetadataProfile = false;
		this.fieldMetadataProfileName = "";
		this.fieldSubTagsPrefix = "";
		// Defaults applied here override the field initialisers above only where both set a value;
		// e.g. separator becomes "; " and maxFieldsLength 10000.
		this.separator = "; ";
		this.maxFieldsLength = 10000;
		this.originalFieldGuid = true;
		this.originalFieldDocIds = true;
		
		this.resultsOutputCsv = true;
		this.resultsOutputCustomMetadata = false;
		this.resultsOutput = null;
		// The {case_folder} and {date_time} placeholders stay unresolved until run time.
		this.resultsCsvPath = "{case_folder}/Export/Duplicate Fields {date_time}.csv";
		this.appendToPreviousMetadata = false;
		
		// Makes deduplicateBy and deduplicationMethod visible by default.
		evaluationMethod = EvaluationMethod.MEMORY_INTENSIVE;
	}

	@Override
	public String getOperationName()
	{
		return iu.getString("GenerateDuplicateFieldsOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() 
	{ 
		return OperationAlias.GENERATE_DUPLICATE_FIELDS; 
	}
	
	@SuppressWarnings("Duplicates")
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		// Starts from the base class list and appends one localized message per failed check.
		List<String> prerequisites = super.getPrerequisites(activity);

        // Rows need an identifying column, so at least one original field must be chosen.
        if (!this.originalFieldGuid && !this.originalFieldDocIds)
        {
            prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.AtLeastOneOriginalFieldMustBeSelected"));
        }
		
		// Validate field format if date extraction selected
		if(this.fieldItemDates && this.fieldItemDatesFormat.trim().length() > 0 && !this.fieldItemDatesFormat.startsWith("{"))
		{
			// The check runs only for non-blank formats that do not start with "{"; e.g.
			// "yyyy-MM-dd" is parsed, "{fmt}" is not.
			try
			{
				// Only the parse matters; an invalid pattern throws IllegalArgumentException,
				// which is caught below.
				DateTimeFormat.forPattern(this.fieldItemDatesFormat);
			}
			catch (IllegalArgumentException e) 
			{
				// The message reports the problem and leaves the format unchanged.
				prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.InvalidDateFormatPattern"));
			}
		}
		
		// Require at least one selected output method
		if(!this.resultsOutputCsv && !this.resultsOutputCustomMetadata)
		{
			// With neither CSV nor custom metadata chosen the operation would produce no output.
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.NoOutputMethodSelected"));
		}
		
		// If CSV selected, require path to be specified
		if(this.resultsOutputCsv && this.resultsCsvPath.trim().length() == 0)
		{
			// trim() means a path of only spaces counts as missing.
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.OutputCSVMustBeSelected"));
		}
		
		//Require Max Field Length Limit to be positive
		if(this.maxFieldsLength <= 0)
		{
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.MaxFieldLengthMustBeGreaterThanZero"));
		}
		
		// Every failed check adds its own message, so several problems are reported together.
		return prerequisites;
	}
}
