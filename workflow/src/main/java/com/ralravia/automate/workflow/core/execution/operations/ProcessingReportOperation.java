/*
 * Defines a reporting step for workflows: where the report is written, an optional custom
 * template, a table of processing stages (name, search query, size method, overview flag) and a
 * table of named report views built on `ReportView`. The constructor seeds six default stages and
 * thirteen default views, makes the view names unique and short enough, then calls `normalize()`.
 * `normalize()` rewrites older saved shapes into the current one: it pads stage rows to four
 * columns, splits composite vertical field types into two fields, clears the single stage when an
 * axis is the processing stage, and derives a template worksheet name when none is set.
 * `getPrerequisites` adds a message when the report location is blank.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.gson.annotations.JsonAdapter;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldHelper;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.report.ExcludeDates;
import com.ralravia.automate.workflow.core.execution.options.report.ReportView;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewFieldType;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewSummarizeBy;
import com.ralravia.automate.workflow.core.execution.options.report.SizeMethod;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.execution.serialization.ReportProcessingStagesAdapter;
import com.ralravia.automate.workflow.core.execution.serialization.ReportViewsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@OperationMetadata(
		alias = OperationAlias.REPORT,
		mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
	@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
	@OperationTag(name = "Category", value = "REPORTING")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ProcessingReportOperation extends Operation {
	
	// Default output path with placeholders in braces. Because the field is transient, Gson leaves
	// it out of serialized data; its only use is being copied into `reportLocation` by the
	// constructor.
	protected final transient String defaultReportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
	
	// The constructor sets it to an empty string rather than leaving it null.
	@FormField(required = false)
	public String scope;

	// Optional path of a custom report template; empty after construction.
	@FormField(
			required = false
			)
	public String customReportTemplatePath;
	
	// `getPrerequisites` calls `trim()` on this value, so it must not be null when prerequisites
	// are checked. The constructor fills it from `defaultReportLocation`.
	@FormField
	public String reportLocation;
	
	// Each row is {stageName, query, computeSizeByMethod, excludeFromOverview}, in the order of
	// the column annotations. `normalize()` pads three-column rows to four, so code reading index
	// 3 can rely on it once `normalize()` has run.
	@JsonAdapter(ReportProcessingStagesAdapter.class)
	@FormField(
			columnFields = {
					@FormFieldColumn(label = "stageName"), //String
					@FormFieldColumn(label = "query", required = false), //String,
					@FormFieldColumn(label = "computeSizeByMethod",
							componentType = FieldComponentType.DROPDOWN, //SizeMethod
							enumClass = SizeMethod.class
							),
					@FormFieldColumn(label = "excludeFromOverview",
							componentType = FieldComponentType.CHECKBOX //Boolean
							)
			})
	public List<Object[]> processingStages;
	
	// Each row is {viewName, ReportView}. `normalize()` casts index 1 to `ReportView` without a
	// check, so every row needs a `ReportView` there. The defaults name a view's stage with the
	// same key used for the stage rows, so the stage strings match.
	@JsonAdapter(ReportViewsAdapter.class)
	@FormField(
			componentType = FieldComponentType.OBJECT_LIST,
			columnFields = {
					@FormFieldColumn(label = "viewName"),
					@FormFieldColumn(
							label = "options",
							fieldClass = ReportView.class
							)
			})
	public List<Object[]> reportViews;
	
	// Rows with a single locations column. It starts empty and, unlike the other lists, is
	// initialised at its declaration rather than in the constructor.
	@FormField(
			required = false,
			columnFields = {@FormFieldColumn(label = "locations")},
			helpers = @FormFieldHelper(location = "#_processing-report-multiple-cases")
			)
	public List<Object[]> additionalCasesLocations = new ArrayList<>();
	// The assignments below must come before the final `normalize()` call, because `normalize()`
	// iterates `processingStages` and `reportViews` and would fail on null lists.
	public ProcessingReportOperation() {
		super();
		reportLocation = defaultReportLocation;
		scope="";
		
		// Processing stages
		processingStages = new ArrayList<>();
		// Six default stages. Each row already has four columns with `excludeFromOverview` set to
		// false, so the padding in `normalize()` copies them unchanged.
		processingStages.add(new Object[] { iu.getString("ProcessingReportOperation.ProcessingStage.SourceData"), "flag:physical_file", SizeMethod.FILE_SISE, false });
		processingStages.add(new Object[] { iu.getString("ProcessingReportOperation.ProcessingStage.Extracted"), "flag:( NOT physical_file OR audited )", SizeMethod.AUDITED_SIZE, false });
		processingStages.add(new Object[] { iu.getString("ProcessingReportOperation.ProcessingStage.Material"), "flag:audited", SizeMethod.AUDITED_SIZE, false });
		processingStages.add(new Object[] { iu.getString("ProcessingReportOperation.ProcessingStage.PostExclusions"), "flag:audited has-exclusion:0", SizeMethod.AUDITED_SIZE, false });
		processingStages.add(new Object[] { iu.getString("ProcessingReportOperation.ProcessingStage.PostDeduplication"), "is-item-original:1", SizeMethod.AUDITED_SIZE, false});
		processingStages.add(new Object[] { iu.getString("ProcessingReportOperation.ProcessingStage.Export"), "has-production-set:1", SizeMethod.AUDITED_ATTACHMENTS_2X, false });
		
		// Report Views
		reportViews = new ArrayList<>();
		// This view gives no single stage (null) because its horizontal axis is PROCESSING_STAGE.
		// `normalize()` enforces that pairing anyway by clearing the stage.
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.ProcessingOverview"), // view name
				new ReportView(
						null, // processing stage
						ReportViewFieldType.EVIDENCE_CONTAINER, // vertical field type
						new HashMap<String, String>(), // vertical field type properties
						ReportViewFieldType.NONE, // vertical field type 2
						new HashMap<String, String>(), // vertical field type 2 properties
						ReportViewFieldType.PROCESSING_STAGE, // horizontal field type
						new HashMap<String, String>(), // horizontal field type properties
						ReportViewSummarizeBy.COUNT_AND_SIZE, // summarize by
						false,
						TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART.toString()
						) }); // report view
		
		// Year-axis properties: a 2010 to 2030 range and an exclusion mode stored by enum name.
		// The same map object is passed to both year views below.
		Map<String,String> yearProperties = new HashMap<String,String>();
		yearProperties.put("Start", "2010");
		yearProperties.put("End", "2030");
		yearProperties.put("Exclude", ExcludeDates.EDGE_DATES_WITH_NO_VALUES.name());
		
		// After `normalize()` runs, `verticalFieldType2` stays NONE here, because CUSTODIAN is not
		// one of the composite types that gets split.
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.MaterialItemsByCustodian"),
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.CATEGORY, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART_PIE.toString()) }); // report view
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.ExportItemsByCustodian"), 
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.CATEGORY, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART_PIE.toString()) }); // report view
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.MaterialItemsByYear"), 
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.TOP_LEVEL_YEAR, yearProperties, ReportViewSummarizeBy.COUNT, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString()) }); // report view
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.ExportItemsByYear"), 
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.TOP_LEVEL_YEAR, yearProperties, ReportViewSummarizeBy.COUNT, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString()) }); // report view
		// Views with a horizontal axis of NONE pass null as the horizontal properties map. Their
		// composite vertical types, such as KIND_AND_TYPE, are split into KIND plus TYPE by the
		// `normalize()` call at the end of the constructor.
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.MaterialItemsByType"), 
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.KIND_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString()) }); // report view
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.ExportItemsByType"), 
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.KIND_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString()) }); // report view
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.MaterialItemsByExtension"),
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.KIND_AND_FILE_EXTENSION, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString()) }); // report view
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.ExportItemsByExtension"), 
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.KIND_AND_FILE_EXTENSION, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString()) }); // report view
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.MaterialImagesByDimensions"), 
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.IMAGE_HEIGHT, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.IMAGE_WIDTH, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString()) }); // report view
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.ExportImagesByDimensions"), 
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.IMAGE_HEIGHT, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.IMAGE_WIDTH, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString()) }); // report view
		// Irregular items use no stage and put PROCESSING_STAGE on the horizontal axis;
		// `normalize()` turns IRREGULAR_AND_TYPE into IRREGULAR plus TYPE.
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.IrregularItems"), 
				new ReportView(null, ReportViewFieldType.IRREGULAR_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.PROCESSING_STAGE, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString()) }); // report view
		// Its stage key matches the Material stage row above; EXCLUSION_AND_TYPE is later split
		// into EXCLUSION plus TYPE.
		reportViews.add(new Object[] { 
				iu.getString("ProcessingReportOperation.Report.ExclusionByType"),
				new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.EXCLUSION_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString()) }); // report view
		
		// The boolean result is ignored here. A default name that comes back empty becomes "Custom
		// view", and duplicate names or names longer than 31 characters are rewritten in place.
		validateNamesUnique(reportViews, "Custom view");
		
		customReportTemplatePath = "";
		// Sets the inherited flag to false for this operation.
		modifiesNuixCase = false;
		// Runs the same conversion applied to loaded data, so the defaults above leave the
		// constructor in normalized form, e.g. KIND_AND_FILE_EXTENSION becomes KIND plus
		// FILE_EXTENSION.
		normalize();
	}
	
	/***
	 * Checks if all views names (processing stages in case of simple processing report) 
	 * have unique valid names. In case of any invalid names a set of default names will 
	 * be assigned to the list. 
	 * @param operationData may be list of report views or processing stages
	 * @param defaultTitle is any basic report name this may be "Processing Stage" or "Custom View"
	 */
	public boolean validateNamesUnique(List<Object[]> operationData, String defaultTitle) {
		// The result stays true only if no name was filled in, shortened or suffixed. Rows are
		// edited in place, so callers see the corrected names even when the result is false.
		boolean originalDataValid = true;
		Set<String> usedProcessingStagesNames = new HashSet<>();
		for(Object[] reportViewDetails : operationData) {
			// Index 0 of every row must be non-null because `toString()` is called on it.
			String name = reportViewDetails[0].toString();
			if(name.length() == 0) {
				name = defaultTitle;
				originalDataValid = false;
				reportViewDetails[0] = name;
			}
			String correctedName = "";
			int maxNameLength = 31;
			// Names are cut to their first 31 characters and then trimmed; a 40-character name
			// keeps its first 31. A name with leading or trailing spaces also counts as changed,
			// because trimming makes it differ from the stored one.
			correctedName = name.substring(0,Math.min(name.length(),maxNameLength)).trim();
			// On a clash a numeric suffix is appended. For example, three views named "Material"
			// become "Material", "Material 2" and "Material 3". The prefix is shortened by the
			// suffix's digit count plus one for the space, so with counter 2 at most 29 characters
			// of the name remain and the result stays within 31.
			if(usedProcessingStagesNames.contains(correctedName) || name.length() == 0) {
				int counter = 2;
				while (true) {
					correctedName = name.substring(0,Math.min(name.length(),maxNameLength-(String.valueOf(counter).length()+1))) + " " + counter;
					if(!usedProcessingStagesNames.contains(correctedName)) {
						break;
					}
					counter++;
				}
			}
			// The corrected name is recorded, not the original, so later rows are compared against
			// what was actually written into the rows.
			usedProcessingStagesNames.add(correctedName);
			// Compares against the possibly defaulted name, so a row that only received the
			// default title keeps it unless it also had to be suffixed.
			if(!correctedName.equals(name)) {
				originalDataValid = false;
				reportViewDetails[0] = correctedName;
			}
		}
		return originalDataValid;
	}
	
	@Override
	public String getOperationName() {
		// Display name is looked up by its key.
		return iu.getString("ProcessingReportOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() {
		// Same alias as the one given in the class metadata annotation.
		return OperationAlias.REPORT;
	}
	
	// Maps old Workflow components to current structure
	@Override
	public void normalize() {
		// Base normalization runs first, before this class rewrites its own fields.
		super.normalize();
		
		// Pad stages saved without the exclude-from-overview column
		List<Object[]> normalizedProcessingStages = new ArrayList<>();
		// Rows need at least three elements because the first three are copied unconditionally. A
		// three-element row gets false for `excludeFromOverview`, a longer row keeps its fourth
		// value, and anything past the fourth is dropped. The rebuilt list then replaces the
		// field.
		for(Object[] processingStage : processingStages) {
			Object[] normalizedStage = new Object[4];
			System.arraycopy(processingStage, 0, normalizedStage, 0, 3);
			if(processingStage.length == 3) {
				normalizedStage[3] = false;
			} else {
				normalizedStage[3] = processingStage[3];
			}
			normalizedProcessingStages.add(normalizedStage);
		}
		processingStages = normalizedProcessingStages;
		
		for(Object[] reportViewDetails : reportViews) {
			// Every row's second element is cast directly, and `ReportView.normalize()` runs
			// before the null defaults and mappings below.
			ReportView reportView = (ReportView)reportViewDetails[1];
			reportView.normalize();
			
			// Null axes become NONE. This lets the template selection below treat a view with no
			// horizontal axis as a single-axis view.
			if(reportView.verticalFieldType2 == null) {
				reportView.verticalFieldType2 = ReportViewFieldType.NONE;
			}
			
			if(reportView.horizontalFieldType == null) {
				reportView.horizontalFieldType = ReportViewFieldType.NONE;
			}
			
			// Map case name evidence container to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER) {
				// Each mapping sets `verticalFieldType2` regardless of what it held. The new
				// vertical value never matches a later check, so at most one of these mappings
				// applies to a view.
				reportView.verticalFieldType = ReportViewFieldType.CASE_NAME;
				reportView.verticalFieldType2 = ReportViewFieldType.EVIDENCE_CONTAINER;
			}
			
			// Map evidence container custodian to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN) {
				reportView.verticalFieldType = ReportViewFieldType.EVIDENCE_CONTAINER;
				reportView.verticalFieldType2 = ReportViewFieldType.CUSTODIAN;
			}
			
			// Map vertical field from "Year and Month" to separate enum
			if(reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
				reportView.verticalFieldType = ReportViewFieldType.TOP_LEVEL_YEAR_MONTH;
			}
			
			// Map vertical field from "Kind and Type" to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.KIND_AND_TYPE) {
				reportView.verticalFieldType = ReportViewFieldType.KIND;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE;
			}
			
			// Map vertical field from "Kind and File Extension" to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.KIND_AND_FILE_EXTENSION) {
				reportView.verticalFieldType = ReportViewFieldType.KIND;
				reportView.verticalFieldType2 = ReportViewFieldType.FILE_EXTENSION;
			}
			
			// Map vertical field from "Kind and Type & File Extension" to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.KIND_AND_TYPE_FILE_EXTENSION) {
				reportView.verticalFieldType = ReportViewFieldType.KIND;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE_FILE_EXTENSION;
			}
			
			// Map vertical field from "Irregular and Type" to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE) {
				reportView.verticalFieldType = ReportViewFieldType.IRREGULAR;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE;
			}
			
			// Map vertical field from "Irregular and Type & File Extension" to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE_FILE_EXTENSION) {
				reportView.verticalFieldType = ReportViewFieldType.IRREGULAR;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE_FILE_EXTENSION;
			}
			
			// Map vertical field from "Itemset Originals and Duplicates" to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
				reportView.verticalFieldType = ReportViewFieldType.ITEMSET;
				reportView.verticalFieldType2 = ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES;
			}
			
			// Map vertical field from "Exclusion and Type" to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE) {
				reportView.verticalFieldType = ReportViewFieldType.EXCLUSION;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE;
			}
			
			// Map vertical field from "Exclusion and Type & File Extension" to separate values
			if(reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE_FILE_EXTENSION) {
				reportView.verticalFieldType = ReportViewFieldType.EXCLUSION;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE_FILE_EXTENSION;
			}
			
			// If either axis is the processing stage, no single processing stage can be specified
			if(reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE
				|| (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE)) {
				// Checked after the mappings and before template selection. For example, a view
				// with a vertical PROCESSING_STAGE axis and stage "Material" ends up with a null
				// stage.
				reportView.processingStage = null;
			}
			
			// Convert to template worksheet name
			if((reportView.useCustomViewTemplate == false) && ((reportView.templateWorksheetName == null) || (reportView.templateWorksheetName.equals("")))) {
				
				// Selection runs only when the view does not use a custom template and has no
				// template name yet, so stored names are kept. For example, horizontal NONE with
				// COUNT gives TEMPLATE_SINGLE_COUNT_CHART, and horizontal CATEGORY with SIZE and a
				// non-stage vertical axis gives TEMPLATE_2D_SIZE_CHART. A `summarizeBy` outside
				// the three listed values leaves the name unset.
				if(reportView.horizontalFieldType == ReportViewFieldType.NONE) {
					if(reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
						reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_CHART.toString();
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
						reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_SINGLE_SIZE_CHART.toString();
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE_CHART.toString();
					}
				} else {
					if(reportView.verticalFieldType != ReportViewFieldType.PROCESSING_STAGE) {
						if(reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString();
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
							reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_2D_SIZE_CHART.toString();
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART.toString();
						}
					} else {
						// Processing stage on the vertical axis uses templates without charts
						if(reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_2D_COUNT.toString();
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
							reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_2D_SIZE.toString();
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE.toString();
						}
					}
				}
				
				// Metadata fields use a special template
				if(reportView.verticalFieldType == ReportViewFieldType.METADATA) {
					// Checked last inside the same condition, so METADATA on the vertical axis
					// replaces whichever template was picked above.
					reportView.templateWorksheetName = TemplateWorksheetName.TEMPLATE_METADATA.toString();
				}
			}
		}
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Starts from the base class's list and appends to it.
		List<String> prereqs = super.getPrerequisites(activity);
		
		// A location of only whitespace counts as missing.
		if(reportLocation.trim().length() == 0) {
			prereqs.add(iu.getString("ProcessingReportOperation.Prerequisites.ReportLocationMustBeSpecified"));
		}
		
		// Returns the base list, with at most one extra message added here.
		return prereqs;
	}
}
