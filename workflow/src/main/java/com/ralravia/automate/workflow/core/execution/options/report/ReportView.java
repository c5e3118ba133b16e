/*
 * Holds one report layout: a vertical grouping, an optional second vertical grouping, a horizontal
 * grouping, a processing stage, a summarize mode and a custom worksheet template. Form annotations
 * show or enable each setting according to the value of another field. Settings arrive either
 * field by field or as three loose string maps passed to the long constructor. normalize parses
 * those maps into the typed start, end, exclude, name, profile and sort fields and then drops
 * them, so a view built from maps needs normalize before its typed fields are read. copy transfers
 * the typed fields between instances, and toString renders them as a localized one-line summary
 * through the shared message bundle.
 */
package com.ralravia.automate.workflow.core.execution.options.report;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortOrder;

import java.io.Serializable;
import java.util.Map;

/**
 * The annotation groups the template checkbox and the worksheet name field into one form row named
 * customTemplateRow.
 */
@FormFieldRow(name = "customTemplateRow", children = {"useCustomViewTemplate", "templateWorksheetName"})
public class ReportView implements Serializable {
	// Message lookup used by toString, taken from the WorkflowText bundle; being transient, it is
	// left out of the serialized state.
	transient protected InternationalizationUtils iu = InternationalizationUtils
			.getInstance("WorkflowText");
	
	// Primary row grouping and the only axis whose allowed list includes METADATA; choosing
	// METADATA disables the second vertical axis, the horizontal axis and summarizeBy through
	// their enableOn conditions.
	@FormField(allowedValues = { "BATCH_LOAD_DATE", "CASE_NAME", "EVIDENCE_CONTAINER", "PROCESSING_STAGE", "CUSTODIAN",
			"TAG", "TOP_LEVEL_YEAR", "TOP_LEVEL_YEAR_MONTH", "TOP_LEVEL_MONTH", "TOP_LEVEL_DAY", "ITEM_YEAR", "ITEM_YEAR_MONTH",
			"ITEM_MONTH", "ITEM_DAY", "CATEGORY", "FILE_EXTENSION", "KIND", "TYPE", "TYPE_FILE_EXTENSION", "IMAGE_WIDTH", "IMAGE_HEIGHT", "IRREGULAR", "ITEMSET",
			"ITEMSET_ORIGINALS", "ITEMSET_DUPLICATES", "ITEMSET_ORIGINALS_DUPLICATES", "PRODUCTION_SET", "EXCLUSION", "METADATA", "NAMED_ENTITY_TYPE", "NAMED_ENTITY_VALUE", "NAMED_ENTITY_TYPE_AND_VALUE", "LANGUAGE", "ALL_DOMAINS", "SENDER_DOMAINS", "RECIPIENT_DOMAINS" })
	public ReportViewFieldType verticalFieldType;
	
	// Raw settings for the primary vertical axis, keyed by NAME, START, END, EXCLUDE,
	// METADATA_PROFILE and SORT_ORDER; only the long constructor sets it, and normalize consumes
	// it and sets it to null.
	private Map<String, String> verticalFieldProperties;
	
	// Shown only for the two yearly types; normalize fills it from the START entry parsed as an
	// int, so "2019" gives 2019.
	@FormField(visibleOn={
			@OnField(name="verticalFieldType", value={"TOP_LEVEL_YEAR", "ITEM_YEAR"})
	})
	public Integer verticalStartYear;
	
	@FormField(visibleOn={
			@OnField(name="verticalFieldType", value={"TOP_LEVEL_YEAR", "ITEM_YEAR"})
			}) 
	public Integer verticalEndYear;

	// Month-range bounds are kept as the raw START and END strings, with choices supplied by the
	// YEAR_MONTH dynamic list rather than a fixed list.
	@FormField(visibleOn={
			@OnField(name="verticalFieldType", value={"TOP_LEVEL_YEAR_MONTH", "ITEM_YEAR_MONTH"})
	},	componentType=FieldComponentType.DROPDOWN, allowedValuesDynamicType=DynamicValuesType.YEAR_MONTH) 	
	public String verticalStartMonthYear;

	@FormField(visibleOn={
			@OnField(name="verticalFieldType", value={"TOP_LEVEL_YEAR_MONTH", "ITEM_YEAR_MONTH"})
	},	componentType=FieldComponentType.DROPDOWN, allowedValuesDynamicType=DynamicValuesType.YEAR_MONTH) 
	public String verticalEndMonthYear;
	
	// Shared by yearly and monthly types; normalize turns an absent EXCLUDE entry into "NONE"
	// before converting it with ExcludeDates.fromString.
	@FormField(visibleOn={
			@OnField(name="verticalFieldType", value={"TOP_LEVEL_YEAR", "ITEM_YEAR", "TOP_LEVEL_YEAR_MONTH", "ITEM_YEAR_MONTH"})
	})
	public ExcludeDates verticalExcludeDates;
	
	// Not required and shown only for TAG, though normalize copies the NAME entry here whatever
	// the field type is.
	@FormField(required=false, visibleOn = {
			@OnField(name="verticalFieldType", value= "TAG")
	})
	public String verticalName;
	
	// Metadata profile and sort order exist only on the primary vertical axis; the second vertical
	// and horizontal axes have no counterparts.
	@FormField(componentType = FieldComponentType.NUIX_PROFILE, allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES, visibleOn = {
			@OnField(name = "verticalFieldType", value = "METADATA")
	})
	public String verticalMetadataProfile;
	
	@FormField(allowedValues = { "NONE", "TOP_LEVEL_ITEM_DATE", "TOP_LEVEL_ITEMS_DESCENDING", "POSITION" }, visibleOn = @OnField(name = "verticalFieldType", value = "METADATA"))
	public SortOrder verticalSortOrder;
	
	// Second row grouping, enabled only while the primary axis is not METADATA. Its list starts
	// with NONE, which toString treats as no second axis, and it omits PROCESSING_STAGE and
	// METADATA.
	@FormField(allowedValues = { "NONE", "BATCH_LOAD_DATE", "CASE_NAME", "EVIDENCE_CONTAINER", "CUSTODIAN", "TAG",
			"TOP_LEVEL_YEAR",  "TOP_LEVEL_YEAR_MONTH", "TOP_LEVEL_MONTH", "TOP_LEVEL_DAY", "ITEM_YEAR",  "ITEM_YEAR_MONTH",
			"ITEM_MONTH", "ITEM_DAY", "CATEGORY", "FILE_EXTENSION", "KIND", "TYPE", "TYPE_FILE_EXTENSION", "IMAGE_WIDTH", "IMAGE_HEIGHT", "IRREGULAR", "ITEMSET",
			"ITEMSET_ORIGINALS", "ITEMSET_DUPLICATES", "ITEMSET_ORIGINALS_DUPLICATES",  "PRODUCTION_SET", "EXCLUSION", "NAMED_ENTITY_TYPE", "NAMED_ENTITY_VALUE", "NAMED_ENTITY_TYPE_AND_VALUE", "LANGUAGE", "ALL_DOMAINS", "SENDER_DOMAINS", "RECIPIENT_DOMAINS" }, enableOn={
			@OnField(name="verticalFieldType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value="METADATA"),
	})
	public ReportViewFieldType verticalFieldType2;
	
	// Raw settings for the second vertical axis; normalize reads only start, end, exclude and name
	// from it.
	private Map<String, String> verticalFieldProperties2;
	
	@FormField(visibleOn={
			@OnField(name="verticalFieldType2", value={"TOP_LEVEL_YEAR", "ITEM_YEAR"})
	})
	public Integer vertical2StartYear;
	
	@FormField(visibleOn={
			@OnField(name="verticalFieldType2", value={"TOP_LEVEL_YEAR", "ITEM_YEAR"})
			}) 
	public Integer vertical2EndYear;

	@FormField(visibleOn={
			@OnField(name="verticalFieldType2", value={"TOP_LEVEL_YEAR_MONTH", "ITEM_YEAR_MONTH"})
	},	componentType=FieldComponentType.DROPDOWN, allowedValuesDynamicType=DynamicValuesType.YEAR_MONTH) 	
	public String vertical2StartMonthYear;

	@FormField(visibleOn={
			@OnField(name="verticalFieldType2", value={"TOP_LEVEL_YEAR_MONTH", "ITEM_YEAR_MONTH"})
	},	componentType=FieldComponentType.DROPDOWN, allowedValuesDynamicType=DynamicValuesType.YEAR_MONTH) 
	public String vertical2EndMonthYear;
	
	@FormField(visibleOn={
			@OnField(name="verticalFieldType2", value={"TOP_LEVEL_YEAR", "ITEM_YEAR", "TOP_LEVEL_YEAR_MONTH", "ITEM_YEAR_MONTH"})
	})
	public ExcludeDates vertical2ExcludeDates;

	@FormField(visibleOn = {
			@OnField(name="verticalFieldType2", value= "TAG")
	})
	public String vertical2Name;
	
	// Column grouping. Besides the single types it allows combined ones such as KIND_AND_TYPE,
	// which the vertical lists do not offer, and it is enabled under the same non-METADATA rule as
	// the second vertical axis.
	@FormField(allowedValues = { "NONE", "BATCH_LOAD_DATE", "CASE_NAME", "EVIDENCE_CONTAINER", "PROCESSING_STAGE", "CUSTODIAN", 
			"TAG", "TOP_LEVEL_YEAR", "TOP_LEVEL_YEAR_MONTH", "TOP_LEVEL_MONTH", "TOP_LEVEL_DAY", "ITEM_YEAR","ITEM_YEAR_MONTH",
			"ITEM_MONTH", "ITEM_DAY", "CATEGORY", "FILE_EXTENSION", "KIND", "TYPE", "TYPE_FILE_EXTENSION", "IMAGE_WIDTH", "IMAGE_HEIGHT", "IRREGULAR", "ITEMSET",
			"ITEMSET_ORIGINALS", "ITEMSET_DUPLICATES", "ITEMSET_ORIGINALS_DUPLICATES", "PRODUCTION_SET", "EXCLUSION",  
			 "NAMED_ENTITY_TYPE", "NAMED_ENTITY_VALUE", "NAMED_ENTITY_TYPE_AND_VALUE", "LANGUAGE", "ALL_DOMAINS", "SENDER_DOMAINS", "RECIPIENT_DOMAINS", "CASE_NAME_EVIDENCE_CONTAINER","EVIDENCE_CONTAINER_CUSTODIAN", "TOP_LEVEL_YEAR_AND_MONTH",
			 "KIND_AND_TYPE","KIND_AND_FILE_EXTENSION", "KIND_AND_TYPE_FILE_EXTENSION", "IRREGULAR_AND_TYPE", "ITEMSET_ORIGINALS_AND_DUPLICATES", "EXCLUSION_AND_TYPE", "EXCLUSION_AND_TYPE_FILE_EXTENSION" }, enableOn={
				@OnField(name="verticalFieldType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value="METADATA"),
		})
	public ReportViewFieldType horizontalFieldType;
	
	// Raw settings for the horizontal axis, handled by normalize in the same way as the second
	// vertical map.
	private Map<String, String> horizontalFieldProperties;
	
	@FormField(visibleOn={
			@OnField(name="horizontalFieldType", value={"TOP_LEVEL_YEAR", "ITEM_YEAR"})
	})
	public Integer horizontalStartYear;
	
	@FormField(visibleOn={
			@OnField(name="horizontalFieldType", value={"TOP_LEVEL_YEAR", "ITEM_YEAR"})
			}) 
	public Integer horizontalEndYear;

	@FormField(visibleOn={
			@OnField(name="horizontalFieldType", value={"TOP_LEVEL_YEAR_MONTH", "ITEM_YEAR_MONTH"})
	},	componentType=FieldComponentType.DROPDOWN, allowedValuesDynamicType=DynamicValuesType.YEAR_MONTH) 	
	public String horizontalStartMonthYear;

	@FormField(visibleOn={
			@OnField(name="horizontalFieldType", value={"TOP_LEVEL_YEAR_MONTH", "ITEM_YEAR_MONTH"})
	},	componentType=FieldComponentType.DROPDOWN, allowedValuesDynamicType=DynamicValuesType.YEAR_MONTH) 
	public String horizontalEndMonthYear;
	
	@FormField(visibleOn={
			@OnField(name="horizontalFieldType", value={"TOP_LEVEL_YEAR","ITEM_YEAR", "TOP_LEVEL_YEAR_MONTH", "ITEM_YEAR_MONTH"})
	})
	public ExcludeDates horizontalExcludeDates;
	
	@FormField(visibleOn = {
			@OnField(name="horizontalFieldType", value= "TAG")
	})
	public String horizontalName;
	
	// The visibility conditions compare both the vertical and the horizontal type against
	// PROCESSING_STAGE with NOT_EQUAL; when this field is set, toString puts it at the front of
	// the summary.
	@FormField(visibleOn = {
			@OnField(name = "verticalFieldType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value = "PROCESSING_STAGE"),
			@OnField(name = "horizontalFieldType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value = "PROCESSING_STAGE", skipStatePropagation = true)
	})
	public String processingStage;

	@FormField(enableOn = {
			@OnField(name = "verticalFieldType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value = "METADATA")
	})
	public ReportViewSummarizeBy summarizeBy;
	
	// The size unit matters only for SIZE and COUNT_AND_SIZE, the same two modes for which
	// toString prints it; the no-argument and long constructors start it at GiB.
	@FormField(enableOn = {
			@OnField(name = "summarizeBy", comparisonOperator = ComparisonOperator.EQUAL, value = { "SIZE",
					"COUNT_AND_SIZE" })
	})
	public SizeUnit sizeUnit;
	
	@FormField
	public boolean useCustomViewTemplate;
	
	// Enabled by the checkbox above; the OnField names that field but gives no value to compare.
	@FormField(
		enableOn = @OnField(name = "useCustomViewTemplate")
	)
	public String templateWorksheetName;
	
	// Not serialized, and not set by copy or normalize; no method shown here reads or writes them.
	public transient Map<ReportViewProperty, Object> verticalFieldComputedProperties;
	public transient Map<ReportViewProperty, Object> verticalFieldComputedProperties2;
	public transient Map<ReportViewProperty, Object> horizontalFieldComputedProperties;

	// Keys of the raw property maps that normalize reads.
	public static final String NAME = "Name";
	public static final String START = "Start";
	public static final String END = "End";
	public static final String EXCLUDE = "Exclude";
	public static final String METADATA_PROFILE = "Profile";
	public static final String SORT_ORDER = "Sort order";
	
	// Defaults sizeUnit to GiB; every other field starts at null or false.
	public ReportView() {
		sizeUnit = SizeUnit.GiB;
	}

	// Delegates to copy, so the raw maps and computed maps stay null and sizeUnit takes the
	// source's value, null included.
	public ReportView(ReportView original) {
		copy(original);
	}

	// Stores the three maps by reference without parsing them, so the year, month, name, profile
	// and sort fields stay null until normalize runs. normalize may also add an EXCLUDE entry to a
	// map passed in here before it drops the map.
	public ReportView(String processingStage, ReportViewFieldType verticalFieldType, Map<String,String> verticalFieldProperties, ReportViewFieldType verticalFieldType2,
			Map<String,String> verticalFieldProperties2, ReportViewFieldType horizontalFieldType, Map<String,String> horizontalFieldProperties, ReportViewSummarizeBy summarizeBy, boolean useCustomViewTemplate, String templateWorksheetName) {
		super();
		this.processingStage = processingStage;
		this.verticalFieldType = verticalFieldType;
		this.verticalFieldProperties = verticalFieldProperties;
		this.verticalFieldType2 = verticalFieldType2;
		this.verticalFieldProperties2 = verticalFieldProperties2;
		this.horizontalFieldType = horizontalFieldType;
		this.horizontalFieldProperties = horizontalFieldProperties;
		this.summarizeBy = summarizeBy;
		this.sizeUnit = SizeUnit.GiB;
		this.useCustomViewTemplate = useCustomViewTemplate;
		this.templateWorksheetName = templateWorksheetName;
	}


	@Override
	public String toString() {
		// Builds the summary by appending localized fragments; each property list is a
		// comma-joined "Label:value" string wrapped by the ReportView.Properties message.
		String result = "";
		
		if(processingStage != null) {
			result += iu.getFormattedString("ReportView.By",processingStage)+" ";
		}
		String properties = "";
		// The primary axis is printed whenever it is set, NONE included, unlike the second and
		// horizontal axes below.
		if (verticalFieldType != null) {
			result += verticalFieldType.toString();
			if(verticalStartYear != null) {
				// The separator is added only once properties is non-empty, so a start of 2018 and
				// an end of 2020 give "Start:2018, End:2020".
				properties += (properties.length() > 0 ? ", " : "") + "Start:"+ verticalStartYear;
			}
			if(verticalEndYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "End:"+ verticalEndYear;
			}
			if(verticalStartMonthYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Start:"+ verticalStartMonthYear;
			}
			if(verticalEndMonthYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "End:"+ verticalEndMonthYear;
			}
			if(verticalExcludeDates != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Exclude:"+ verticalExcludeDates;
			}
			if(verticalName != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Name:"+ verticalName;
			}
			if (verticalMetadataProfile != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Profile:"+ verticalMetadataProfile;
			}
			if (verticalSortOrder != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Sort Order:"+ verticalSortOrder;
			}
			// The list is wrapped only when at least one property was found, so an axis with no
			// settings shows just its type.
			if(properties.length() > 0) {
				result += " " + iu.getFormattedString("ReportView.Properties", properties);
			}
			
			
		}

		// NONE counts as absent here, so the And fragment appears only for a real second axis.
		if (verticalFieldType2 != null && verticalFieldType2 != ReportViewFieldType.NONE) {
			result += " " + iu.getFormattedString("ReportView.And",verticalFieldType2.toString());
			// Reset so that the primary axis's properties do not carry into this axis's list.
			properties = "";
			if(vertical2StartYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Start:"+ vertical2StartYear;
			}
			if(vertical2EndYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "End:"+ vertical2EndYear;
			}
			if(vertical2StartMonthYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Start:"+ vertical2StartMonthYear;
			}
			if(vertical2EndMonthYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "End:"+ vertical2EndMonthYear;
			}
			if(vertical2ExcludeDates != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Exclude:"+ vertical2ExcludeDates;
			}if(vertical2Name != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Name:"+ vertical2Name;
			}
			if(properties.length() > 0) {
				result += " " + iu.getFormattedString("ReportView.Properties", properties);
			}
		}

		if (horizontalFieldType != null && horizontalFieldType != ReportViewFieldType.NONE) {
			result += " " + iu.getFormattedString("ReportView.And",horizontalFieldType.toString());
			properties = "";
			if(horizontalStartYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Start:"+ horizontalStartYear;
			}
			if(horizontalEndYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "End:"+ horizontalEndYear;
			}
			if(horizontalStartMonthYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Start:"+ horizontalStartMonthYear;
			}
			if(horizontalEndMonthYear != null) {
				properties += (properties.length() > 0 ? ", " : "") + "End:"+ horizontalEndMonthYear;
			}
			if(horizontalExcludeDates != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Exclude:"+ horizontalExcludeDates;
			}if(horizontalName != null) {
				properties += (properties.length() > 0 ? ", " : "") + "Name:"+ horizontalName;
			}
			if(properties.length() > 0) {
				result += " " + iu.getFormattedString("ReportView.Properties", properties);
			}
		}
		if (summarizeBy != null) {
			result += " " + iu.getFormattedString("ReportView.SummarizedBy",summarizeBy.toString());
			// The unit is appended only for the two size modes, and this fragment ends with a
			// trailing space.
			if (summarizeBy == ReportViewSummarizeBy.SIZE || summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
				
				result += " " + iu.getString("ReportView.In") + " " + sizeUnit.toString() + " ";
			}
		}

		return result;
	}

	// Copies field by field: all typed axis settings plus summarize mode, size unit, processing
	// stage and template settings. The raw property maps and computed maps are not copied, so any
	// settings still held only in the source's maps are lost unless the source was normalized
	// first. Object fields such as the ExcludeDates values are assigned, so both instances refer
	// to the same objects.
	public void copy(ReportView source) {
		this.verticalFieldType = source.verticalFieldType;
		this.verticalStartYear = source.verticalStartYear;
		this.verticalEndYear = source.verticalEndYear;
		this.verticalStartMonthYear = source.verticalStartMonthYear;
		this.verticalEndMonthYear = source.verticalEndMonthYear;
		this.verticalExcludeDates = source.verticalExcludeDates;
		this.verticalName = source.verticalName;
		verticalMetadataProfile = source.verticalMetadataProfile;
		verticalSortOrder = source.verticalSortOrder;
		
		this.verticalFieldType2 = source.verticalFieldType2;
		this.vertical2StartYear = source.vertical2StartYear;
		this.vertical2EndYear = source.vertical2EndYear;
		this.vertical2StartMonthYear = source.vertical2StartMonthYear;
		this.vertical2EndMonthYear = source.vertical2EndMonthYear;
		this.vertical2ExcludeDates = source.vertical2ExcludeDates;
		this.vertical2Name = source.vertical2Name;

		this.horizontalFieldType = source.horizontalFieldType;
		this.horizontalStartYear = source.horizontalStartYear;
		this.horizontalEndYear = source.horizontalEndYear;
		this.horizontalStartMonthYear = source.horizontalStartMonthYear;
		this.horizontalEndMonthYear = source.horizontalEndMonthYear;
		this.horizontalExcludeDates = source.horizontalExcludeDates;
		this.horizontalName = source.horizontalName;		
		this.summarizeBy = source.summarizeBy;
		this.sizeUnit = source.sizeUnit;
		this.processingStage = source.processingStage;
		this.useCustomViewTemplate = source.useCustomViewTemplate;
		this.templateWorksheetName = source.templateWorksheetName;
	}

	// Parses each non-null raw map into the typed fields for its axis, then sets all three maps to
	// null, so a second call changes nothing. The branch depends on the axis type: yearly types
	// parse START and END as integers, monthly types keep them as strings, and any other type
	// skips start, end and exclude.
	public void normalize() {
		if(verticalFieldProperties != null) {
		
			if(verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || verticalFieldType == ReportViewFieldType.ITEM_YEAR) {
				if(verticalFieldProperties.get(START) != null) {
					// A non-numeric entry makes Integer.parseInt throw NumberFormatException,
					// which ends normalize before the maps are cleared.
					verticalStartYear = Integer.parseInt(verticalFieldProperties.get(START));
				}
				if(verticalFieldProperties.get(END) != null) {
					verticalEndYear = Integer.parseInt(verticalFieldProperties.get(END));
				}
				// Writes the default back into the map, so a map passed in without an EXCLUDE
				// entry gains one set to "NONE".
				if(verticalFieldProperties.get(EXCLUDE) == null) {
					verticalFieldProperties.put(EXCLUDE, "NONE");
				}
				verticalExcludeDates = ExcludeDates.fromString(verticalFieldProperties.get(EXCLUDE));
			}else if(verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || verticalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH) {
				// Assigned even when the entry is absent, so a missing START or END sets the bound
				// to null.
				verticalStartMonthYear = verticalFieldProperties.get(START);				
				verticalEndMonthYear = verticalFieldProperties.get(END);				
				if(verticalFieldProperties.get(EXCLUDE) == null) {
					verticalFieldProperties.put(EXCLUDE, "NONE");
				}
				verticalExcludeDates = ExcludeDates.fromString(verticalFieldProperties.get(EXCLUDE));
			}
			
			
			// Read for every field type, and overwritten with null when the map has no NAME entry.
			verticalName = verticalFieldProperties.get(NAME);
			verticalMetadataProfile = verticalFieldProperties.get(METADATA_PROFILE);
			// Unlike name and profile, sort order changes only when the entry is present, so an
			// earlier value survives a missing key.
			if (verticalFieldProperties.get(SORT_ORDER) != null) {
				verticalSortOrder = SortOrder.fromString(verticalFieldProperties.get(SORT_ORDER));
			}
		}
		

		// Same steps as the primary axis, but without profile or sort order.
		if (verticalFieldProperties2 != null) {
			if(verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR || verticalFieldType2 == ReportViewFieldType.ITEM_YEAR) {
				if(verticalFieldProperties2.get(START) != null) {
					vertical2StartYear = Integer.parseInt(verticalFieldProperties2.get(START));
				}
				if(verticalFieldProperties2.get(END) != null) {
					vertical2EndYear = Integer.parseInt(verticalFieldProperties2.get(END));
				}
				if(verticalFieldProperties2.get(EXCLUDE) == null) {
					verticalFieldProperties2.put(EXCLUDE, "NONE");
				}
				vertical2ExcludeDates = ExcludeDates.fromString(verticalFieldProperties2.get(EXCLUDE));			
			}else if(verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || verticalFieldType2 == ReportViewFieldType.ITEM_YEAR_MONTH) {
				vertical2StartMonthYear = verticalFieldProperties2.get(START);
				vertical2EndMonthYear = verticalFieldProperties2.get(END);				
				if(verticalFieldProperties2.get(EXCLUDE) == null) {
					verticalFieldProperties2.put(EXCLUDE, "NONE");
				}
				vertical2ExcludeDates = ExcludeDates.fromString(verticalFieldProperties2.get(EXCLUDE));	
			}
			
			vertical2Name = verticalFieldProperties2.get(NAME);
		}

		// Same steps as the second vertical axis, applied to the column grouping.
		if(horizontalFieldProperties != null) {
			if(horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || horizontalFieldType == ReportViewFieldType.ITEM_YEAR) {
				if(horizontalFieldProperties.get(START) != null) {
					horizontalStartYear = Integer.parseInt(horizontalFieldProperties.get(START));
				}
				if(horizontalFieldProperties.get(END) != null) {
					horizontalEndYear = Integer.parseInt(horizontalFieldProperties.get(END));
				}
				if(horizontalFieldProperties.get(EXCLUDE) == null) {
					horizontalFieldProperties.put(EXCLUDE, "NONE");
				}
				horizontalExcludeDates = ExcludeDates.fromString(horizontalFieldProperties.get(EXCLUDE));
			}else if(horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || horizontalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH) {
				horizontalStartMonthYear = horizontalFieldProperties.get(START);
				horizontalEndMonthYear = horizontalFieldProperties.get(END);				
				if(horizontalFieldProperties.get(EXCLUDE) == null) {
					horizontalFieldProperties.put(EXCLUDE, "NONE");
				}
				horizontalExcludeDates = ExcludeDates.fromString(horizontalFieldProperties.get(EXCLUDE));
			}
			
			horizontalName = horizontalFieldProperties.get(NAME);
		}
		
		// Clearing the maps marks them as consumed; from here on, the typed fields are the only
		// record of these settings.
		verticalFieldProperties = null;
		verticalFieldProperties2 = null;
		horizontalFieldProperties = null;
	}
	
}
