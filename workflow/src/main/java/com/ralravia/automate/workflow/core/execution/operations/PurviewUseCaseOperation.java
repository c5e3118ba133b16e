/*
 * Declares the form and validation for a workflow operation that selects a Purview eDiscovery case
 * by ID, name or name pattern. It can also create the case when a name lookup finds nothing. The
 * implementation subclass reads these fields after evaluating parameters in the identifier,
 * external ID and description. The prerequisites add a single check that an identifier was
 * entered.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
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
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;

import java.util.List;

/**
 * Places the identifier type selector and the identifier text on one form row.
 */
@FormFieldRow(name = "caseIdentifierRow", children = {"caseIdentifierType", "caseIdentifier"})
@OperationMetadata(
        alias = OperationAlias.SET_PURVIEW_CASE,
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
                value = "CONFIGURATION"
        )
})
@OperationLicenseModule(
        module = ModuleType.PURVIEW_COLLECTIONS
)
public class PurviewUseCaseOperation extends PurviewOperation {

    @FormField
    @ExcludeFromPrintableOptions
    public PurviewIdentifierType caseIdentifierType = PurviewIdentifierType.NAME;

    // Read according to caseIdentifierType; it may contain parameters that are evaluated only at
    // run time.
    @FormField
    public String caseIdentifier = "";

    // Enabled only when caseIdentifierType is NAME. The implementation checks the type again, so a
    // stored true value never causes creation for ID or NAME_REGEX lookups.
    @FormField(
            enableOn = {
                    @OnField(
                            name = "caseIdentifierType",
                            value = "NAME"
                    )
            }
    )
    public boolean createCaseIfNotExists = false;

    // Used only when a new case is created, and enabled only while createCaseIfNotExists is on; it
    // is optional.
    @FormField(
            required = false,
            enableOn = {
                    @OnField(
                            name = "createCaseIfNotExists"
                    )
            }
    )
    @ExcludeFromPrintableOptions
    public String caseExternalId = "";

    // Optional multi-line description for a newly created case, enabled under the same condition
    // as the external ID.
    @FormField(
            componentType = FieldComponentType.TEXTAREA,
            required = false,
            enableOn = {
                    @OnField(
                            name = "createCaseIfNotExists"
                    )
            }
    )
    @ExcludeFromPrintableOptions
    public String caseDescription = "";

    @Override
    public String getOperationName() {
        return iu.getString("PurviewUseCaseOperation.Property.Name");
    }

    // A null, empty or whitespace-only identifier adds one message; for example "  " trims to
    // empty. The check is skipped entirely when enableFieldOverwrite is true.
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        //Get prereqs from super-class
        List<String> prerequisites = super.getPrerequisites(activity);

        //Check that caseIdentifier is populated for when 'Enable Field Overwrite' is disabled
        if (!this.enableFieldOverwrite && (this.caseIdentifier == null || this.caseIdentifier.trim().isEmpty()))
            prerequisites.add(iu.getString("PurviewUseCaseOperation.Prerequisites.CaseIdentifierRequired"));

        return prerequisites;
    }
}
