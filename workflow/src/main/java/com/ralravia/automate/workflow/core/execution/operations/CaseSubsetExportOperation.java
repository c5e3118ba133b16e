/*
 * Declares the settings for exporting items from the open case into a new subset case. The form
 * annotations place the fields in four sections: the exported case, the exported items, text
 * processing and annotations. The ten copy flags sit in a two-column row inside the annotation
 * section. Field initializers and the constructor supply the defaults, and the implementation
 * subclass reads these public fields when the operation runs. getPrerequisites adds a version
 * check only for interactive or unattended runs that export binaries.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.casesubsetexport.AnalysisLanguage;

import java.util.List;

/**
 * Each child entry names a field of this class, except the annotation group, whose single child is
 * the two-column row declared just below.
 */
@FormFieldGroups(
        {
                @FormFieldGroup(
                        name = "exportedCaseSettingsGroup",
                        children = {"name", "exportFolder", "investigator", "description", "evidenceStoreCount"}
                ),
                @FormFieldGroup(
                        name = "exportedItemSettingsGroup",
                        children = {"includeFamilies", "exportBinary", "maximumBinarySize"}
                ),
                @FormFieldGroup(
                        name = "textProcessingSettingsGroup",
                        children = {"analysisLanguage", "stopWords", "stemming", "enableExactQueries"}
                ),
                @FormFieldGroup(
                        name = "annotationSettingsGroup",
                        children = {"annotationSettingsRow"}
                )
        }
)
@FormFieldRow(
        name = "annotationSettingsRow",
        numberOfColumns = 2,
        children = {"copyTags", "copyComments", "copyCustodians", "copyItemSets", "copyClassifiers", "copyProductionSets", "copyGraphDatabase", "copyClusters", "copyCustomMetadata", "copyMarkupSets"}
)
@OperationMetadata(alias = OperationAlias.CASE_SUBSET_EXPORT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        // Tags mark the engine platform, and the operation is listed under both the export and
        // management categories.
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = {"EXPORT", "MANAGEMENT"})
})
@OperationParameter(label = "queryRetrieveExportFolder", parameter = "{last_export_folder}")
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class CaseSubsetExportOperation extends Operation {

    // Search query that selects the items to export. It belongs to no form group and is optional
    // on the form, and its default is the query flag:audited.
    @FormField(required = false)
    public String scope = "flag:audited";

    @FormField
    public String name;

    // The {case_folder} placeholder stays literal here and is expanded by evalParameters only when
    // the operation starts.
    @FormField
    public String exportFolder = "{case_folder}/Export/Case Subset";

    @FormField
    public String investigator;

    @FormField(required = false)
    public String description;

    // The form refuses values below 1, and the value is passed to the exporter unchanged as the
    // evidenceStoreCount option.
    @FormField(min = 1, positionLabel = @PositionLabel(bottom = "evidenceStoreCountMessage"))
    public int evidenceStoreCount = 1;

    @FormField
    public Boolean includeFamilies = false;

    @FormField
    public Boolean exportBinary;

    // Tells the form whether to show the maximum binary size, which follows exportBinary directly.
    public boolean getDisplayMaximumBinarySize() {
        return exportBinary;
    }

    // The value is held in bytes and shown divided by 1,000,000 with an MB label, so the
    // 250,000,000 default appears as 250. It is editable only while exportBinary is on.
    @FormField(divisor = 1000000, enableOn = @OnField(name = "exportBinary"), positionLabel = @PositionLabel(right = "MB"))
    public long maximumBinarySize;

    /*region Processing parameters*/
    /**
     * Processing Settings
     */

    @FormField
    public AnalysisLanguage analysisLanguage;

    // The processing flags are sent to the exporter together in a nested processingSettings map,
    // not as top-level options.
    @FormField
    public Boolean stopWords;

    @FormField
    public Boolean stemming;

    @FormField
    public Boolean enableExactQueries;

    /*endregion*/

    /*region Annotations parameters*/
    /**
     * Annotation Settings
     */

    @FormField
    public Boolean copyTags = true;

    // Each copy flag defaults to on and is passed to the exporter under an option key of the same
    // name.
    @FormField
    public Boolean copyComments = true;

    @FormField
    public Boolean copyCustodians = true;

    @FormField
    public Boolean copyItemSets = true;

    @FormField
    public Boolean copyClassifiers = true;

    @FormField
    public Boolean copyProductionSets = true;

    @FormField
    public Boolean copyGraphDatabase = true;

    @FormField
    public Boolean copyClusters = true;

    @FormField
    public Boolean copyCustomMetadata = true;

    @FormField
    public Boolean copyMarkupSets = true;

    /*endregion*/

    public CaseSubsetExportOperation() {
        // Defaults set here override or supplement the initializers. Placeholders such as
        // {case_name} in the case name are expanded only at start.
        copyGraphDatabase = true;
        exportBinary = false;
        // 250e6 cast to long gives 250,000,000 bytes.
        maximumBinarySize = (long) 250e6;
        analysisLanguage = AnalysisLanguage.EN;
        stopWords  = false;
        stemming = false;
        enableExactQueries = true;
        name = "{case_name} Subset";
        description = "";
        // The investigator defaults to the operating-system account name from the standard
        // user.name property.
        investigator = System.getProperty("user.name");
    }

    @Override
    public String getOperationName() {
        // The display name comes from the localized string resources held in iu.
        return iu.getString("CaseSubsetExportOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.CASE_SUBSET_EXPORT;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // The check applies only to runs with binary export on, and exportBinary is unboxed here.
        if((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && (exportBinary)) {
            Version requiredNuixVersion = new Version("7.6.0");
            // A connected Nuix version that compares below 7.6.0, such as 7.4.0, adds a message
            // naming both the required and the current version.
            if (executionContext.nuixVersion.compareTo(requiredNuixVersion) < 0) {
                prerequisites.add(iu.getFormattedString("CaseSubsetExportOperation.Prerequisites.RequiredVersion", requiredNuixVersion.toString(), executionContext.nuixVersion.toString()));
            }
        }

        return prerequisites;
    }

    @Override
    public OperationType getOperationType() {
        // Classifies the operation as an export of the OTHER_EXPORT kind.
        return OperationType.OTHER_EXPORT;
    }
}
