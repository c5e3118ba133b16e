/*
 * Declares the settings, form layout and validation for exporting the results of a Purview
 * eDiscovery search; PurviewExportSearchOperationImplementation performs the run. The search is
 * found by an identifier type and value. The boolean fields choose which kinds of items and which
 * extra content go into the export, and emailExportFormat picks how mail is packaged. The class
 * annotations arrange the form into one identifier row and two option groups, tag the operation as
 * a Purview export, and require the PURVIEW_COLLECTIONS_ADVANCED licence module.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.purview.SearchExportEmailFormat;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;

import java.util.List;

@FormFieldRow(name = "searchIdentifierRow", children = {"searchIdentifierType", "searchIdentifier"})
@FormFieldGroups(value = {
        @FormFieldGroup(
                name = "includeItemsGroup",
                children = {"includeSearchHits", "includePartiallyIndexedFromResponsiveLocations", "includePartiallyIndexedFromNonResponsiveLocations"}
        ),
        @FormFieldGroup(
                name = "additionalOptionsGroup",
                children = {"collectTeamsAndYammerConversations", "collectCloudAttachments", "collectAllDocumentVersions", "collectSubfolderContents", "collectListAttachments"}
        )
})
@OperationMetadata(
        alias = OperationAlias.PURVIEW_EXPORT_SEARCH,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags(
        value = {
                @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
                @OperationTag(name = "Category", value = "EXPORT")
        }
)
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS_ADVANCED)
public class PurviewExportSearchOperation extends PurviewOperation {

    @ExcludeFromPrintableOptions
    @FormField
    public PurviewIdentifierType searchIdentifierType = PurviewIdentifierType.ID;

    // Defaults to this placeholder text, which is evaluated against the execution context when the
    // run starts.
    @FormField
    public String searchIdentifier = "{purview_search_id}";

    @FormField
    public String exportName;

    @ExcludeFromPrintableOptions
    @FormField(componentType = FieldComponentType.TEXTAREA, required = false)
    public String exportDescription;

    // Only search hits are included by default. At least one of the three include flags must be
    // true, or the prerequisites fail.
    @FormField
    public boolean includeSearchHits = true;

    // Either partially indexed flag adds the partiallyIndexed criterion at run time, and each also
    // adds its own location.
    @FormField
    public boolean includePartiallyIndexedFromResponsiveLocations;

    @FormField
    public boolean includePartiallyIndexedFromNonResponsiveLocations;

    // The five collect flags feed the additional options; leaving all of them off sends "none".
    @FormField
    public boolean collectTeamsAndYammerConversations;

    @FormField
    public boolean collectCloudAttachments;

    @FormField
    public boolean collectAllDocumentVersions;

    @FormField
    public boolean collectSubfolderContents;

    @FormField
    public boolean collectListAttachments;

    // Defaults to PST; a null value is reported by the prerequisites.
    @FormField(componentType = FieldComponentType.RADIO_BUTTON)
    public SearchExportEmailFormat emailExportFormat = SearchExportEmailFormat.PST;

    @FormField
    public boolean waitForCompletion = true;

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // All field checks are skipped when enableFieldOverwrite is true, but the
        // required-operation check below still runs.
        if (!enableFieldOverwrite) {
            if (searchIdentifierType == null || searchIdentifier == null || searchIdentifier.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewExportSearchOperation.Prerequisites.SearchIdentifierRequired"));
            }
            if (exportName == null || exportName.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewExportSearchOperation.Prerequisites.ExportNameRequired"));
            }
            // Fails only when all three include flags are false, the case in which the export
            // criteria built at run time would be an empty string.
            if (!includeSearchHits && !includePartiallyIndexedFromResponsiveLocations && !includePartiallyIndexedFromNonResponsiveLocations) {
                prerequisites.add(iu.getString("PurviewExportSearchOperation.Prerequisites.MissingExportItemsToInclude"));
            }
            if (emailExportFormat == null) {
                prerequisites.add(iu.getString("PurviewExportSearchOperation.Prerequisites.ExportFormatRequired"));
            }
        }

        // Added whatever the value of enableFieldOverwrite, after the base class's messages and
        // any field messages.
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

        return prerequisites;
    }

}
