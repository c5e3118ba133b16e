/*
 * Declares the form settings for an operation that strips named entities from case items selected
 * by a search query. The scope query, the ALL or SPECIFIC choice and the table of entity type
 * names are public form fields. The implementation subclass reads them when the operation starts,
 * and uses the table only when SPECIFIC is chosen. The constructor fills the table with 58 default
 * type names, so a SPECIFIC run starts from the full list.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.general.ToInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the operation under the REMOVE_ENTITIES alias for the AUTOMATE_NUIX execution mode;
 * getOperationAlias below returns the same alias.
 */
@OperationMetadata(alias = OperationAlias.REMOVE_ENTITIES, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        // Places the operation on the Nuix engine platform and in the ENTITY category.
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "ENTITY")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)

public class RemoveEntitiesOperation extends Operation{
    // Not required; the default query matches items carrying any named entity. It may contain
    // parameters, which the implementation evaluates before searching.
    @FormField(required = false)
    public String scope = "named-entities:*";

    // ALL removes every entity type found on each item; SPECIFIC removes only the types listed in
    // entityType.
    @FormField
    public ToInclude entitiesToRemove = ToInclude.ALL;

    // True only when SPECIFIC is selected, the same condition under which the visibleOn rule shows
    // the entityType table.
    public boolean getDisplayEntityType() { return entitiesToRemove.equals(ToInclude.SPECIFIC); }
    // Each row is an Object array whose first element is the type name, matching the single type
    // column; the implementation reads only index 0 and converts it with toString.
    @FormField(
        visibleOn = {
            @OnField(name = "entitiesToRemove", value = "SPECIFIC")
        },
        columnFields = {
            @FormFieldColumn(label = "type")
        }
    )
    public List<Object[]> entityType = new ArrayList<>();

    // Every default row is a one-element String array, and the rows are added in alphabetical
    // order, so a new instance lists 58 types.
    public RemoveEntitiesOperation() {
        entityType.add(new String[]{"Address"});
        entityType.add(new String[]{"Australian Business Number"});
        entityType.add(new String[]{"Australian Company Number"});
        entityType.add(new String[]{"Bank Account Number"});
        entityType.add(new String[]{"Bank State Branch"});

        entityType.add(new String[]{"BTC Address"});
        entityType.add(new String[]{"CIK"});
        entityType.add(new String[]{"Company Registration Number"});
        entityType.add(new String[]{"Credit Card Information"});
        entityType.add(new String[]{"Credit Card Number"});

        entityType.add(new String[]{"CVV"});
        entityType.add(new String[]{"Date"});
        entityType.add(new String[]{"Date of Birth"});
        entityType.add(new String[]{"Donation"});
        entityType.add(new String[]{"Drivers License"});

        entityType.add(new String[]{"Drivers License - AU"});
        entityType.add(new String[]{"Drivers License - US"});
        entityType.add(new String[]{"Email Address"});
        entityType.add(new String[]{"Expiration Date"});
        entityType.add(new String[]{"Facility Phone Number"});

        entityType.add(new String[]{"Fax Number"});
        entityType.add(new String[]{"General ID"});
        entityType.add(new String[]{"Health Insurance Policy Number"});
        entityType.add(new String[]{"IBAN"});
        entityType.add(new String[]{"Immicard Number"});

        entityType.add(new String[]{"Individual Healthcare Identifier"});
        entityType.add(new String[]{"Investment of Money"});
        entityType.add(new String[]{"IP Address"});
        entityType.add(new String[]{"Issue Date"});
        entityType.add(new String[]{"Last 4 Digits of Bank Account"});

        entityType.add(new String[]{"Last 4 Digits of CC Number"});
        entityType.add(new String[]{"Last 4 Digits of SSN"});
        entityType.add(new String[]{"License Number"});
        entityType.add(new String[]{"Medicare Number"});
        entityType.add(new String[]{"Monetary Value"});

        entityType.add(new String[]{"Money Transfer"});
        entityType.add(new String[]{"Month"});
        entityType.add(new String[]{"Mothers Maiden Name"});
        entityType.add(new String[]{"National Insurance Number"});
        entityType.add(new String[]{"NHS Number"});

        entityType.add(new String[]{"Passport Number"});
        entityType.add(new String[]{"Password"});
        entityType.add(new String[]{"Person"});
        entityType.add(new String[]{"Person Full Address"});
        entityType.add(new String[]{"Person Phone Number"});

        entityType.add(new String[]{"Phone Number"});
        entityType.add(new String[]{"PIN Number"});
        entityType.add(new String[]{"Routing Number"});
        entityType.add(new String[]{"Social Security Number"});
        entityType.add(new String[]{"Sort Code"});

        entityType.add(new String[]{"SWIFT Code BIC"});
        entityType.add(new String[]{"Tax File Number"});
        entityType.add(new String[]{"Tax ID Number"});
        entityType.add(new String[]{"Username"});
        entityType.add(new String[]{"UTR Number"});

        entityType.add(new String[]{"VAT Number"});
        entityType.add(new String[]{"Year"});
        entityType.add(new String[]{"ZIP Code"});
    }

    @Override
    public String getOperationName() {
        // The display name comes from the resource key RemoveEntitiesOperation.Property.Name.
        return iu.getString("RemoveEntitiesOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.REMOVE_ENTITIES;
    }
}
