/*
 * Declares the settings for a workflow operation that updates a Purview eDiscovery case's
 * redundancy detection, topic modeling and OCR settings. These three settings objects are form
 * fields, and the implementation subclass reads them at run time. The prerequisites check requires
 * a PurviewUseCaseOperation earlier in the workflow.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryCaseOcrSettings;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryCaseRedundancyDetectionSettings;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryCaseTopicModelingSettings;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

/**
 * Alias, native execution mode, platform and category tags, and the PURVIEW_COLLECTIONS licence
 * module place this operation among the Purview management operations.
 */
@OperationMetadata(
        alias = OperationAlias.PURVIEW_UPDATE_CASE_SETTINGS,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        //PLATFORM
        @OperationTag(
                name = "Platform",
                value = "MICROSOFT_PURVIEW"
        ),

        //CATEGORY
        @OperationTag(
                name = "Category",
                value = "MANAGEMENT"
        )
})
@OperationLicenseModule(
        module = ModuleType.PURVIEW_COLLECTIONS
)
public class PurviewUpdateCaseSettingsOperation extends PurviewOperation {

    // Each settings field starts as a new default instance rather than null, so the implementation
    // can pass it straight into the request. All three are kept out of the printable options.
    @FormField
    @ExcludeFromPrintableOptions
    public EDiscoveryCaseRedundancyDetectionSettings redundancyDetection = new EDiscoveryCaseRedundancyDetectionSettings();

    @FormField
    @ExcludeFromPrintableOptions
    public EDiscoveryCaseTopicModelingSettings topicModeling = new EDiscoveryCaseTopicModelingSettings();

    @FormField
    @ExcludeFromPrintableOptions
    public EDiscoveryCaseOcrSettings ocr = new EDiscoveryCaseOcrSettings();

    @Override
    public String getOperationName() {
        // The display name comes from the localized resource key, not from a literal.
        return iu.getString("PurviewUpdateCaseSettingsOperation.Property.Name");
    }

    // Starts from the inherited prerequisite messages and adds whatever
    // getMissingRequiredOperations reports for PurviewUseCaseOperation. A workflow without that
    // operation before this one gets an extra entry.
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        //Get prereqs from super-class
        List<String> prerequisites = super.getPrerequisites(activity);

        //Check if required operations are in workflow before this one
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

        return prerequisites;
    }
}
