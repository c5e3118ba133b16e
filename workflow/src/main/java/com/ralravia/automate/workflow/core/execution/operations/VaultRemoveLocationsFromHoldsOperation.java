/*
 * Declares a Google Vault operation that removes locations from holds. Its form takes the
 * locations as all locations, a file path or typed values, and takes hold identifiers unless
 * removeFromAllHolds is set. The constructor fills the locations and identifiers with parameter
 * placeholders. getPrerequisites checks only the fields that the chosen options enable, and skips
 * those checks when enableFieldOverwrite is set. It always requires a VaultSetMatterOperation in
 * the workflow.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.general.ObjectIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.vault.HoldLocationsInputType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each radio value is tied to the component it enables: FILE enables holdLocationsFilePath, VALUES
 * enables holdLocations, and ALL_LOCATIONS enables neither.
 */
@FormFieldRadioButtonGroup(
        name = "holdLocationsInputTypeRadioButtonGroup",
        radioButton = "holdLocationsInputType",
        values = {
                @RadioButtonValue("ALL_LOCATIONS"),
                @RadioButtonValue(
                        component = "holdLocationsFilePath",
                        value = "FILE"
                ),
                @RadioButtonValue(
                        component = "holdLocations",
                        value = "VALUES"
                )
        }
)
@FormFieldGroup(
        name = "holdIdentifiersGroup",
        styled = false,
        children = {
                "removeFromAllHolds",
                "holdIdentifierType",
                "holdIdentifiers"
        }
)
@OperationMetadata(
        alias = OperationAlias.VAULT_REMOVE_LOCATIONS_FROM_HOLDS,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "GOOGLE_VAULT"),
        @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.GOOGLE_HOLD)
public class VaultRemoveLocationsFromHoldsOperation extends VaultOperation {
    @FormField
    protected HoldLocationsInputType holdLocationsInputType;
    // Read only for the FILE input type; getPrerequisites trims it, so a path of only spaces
    // counts as missing.
    @FormField(enableOn = @OnField(name = "holdLocationsInputType", value = "FILE"))
    protected String holdLocationsFilePath;
    @FormField(keepLabel = true, enableOn = @OnField(name = "holdLocationsInputType", value = "VALUES"))
    protected Set<String> holdLocations;
    @FormField
    protected boolean removeFromAllHolds;
    // Applies only while removeFromAllHolds is false; it is left out of printable options, while
    // holdIdentifiers below is not.
    @FormField(enableOn = @OnField(name = "removeFromAllHolds", value = "false"))
    @ExcludeFromPrintableOptions
    protected ObjectIdentifierType holdIdentifierType;
    @FormField(enableOn = @OnField(name = "removeFromAllHolds", value = "false"))
    protected Set<String> holdIdentifiers;

    // True only for FILE; VALUES, ALL_LOCATIONS and null all give false.
    public boolean getDisplayHoldLocationsFilePath() {
        return holdLocationsInputType == HoldLocationsInputType.FILE;
    }

    // With these defaults a new operation uses VALUES with one placeholder location and ID
    // matching with one placeholder identifier. Both sets are non-empty, so the default form
    // passes the field checks in getPrerequisites.
    public VaultRemoveLocationsFromHoldsOperation() {
        holdLocationsInputType = HoldLocationsInputType.VALUES;
        holdLocations = new HashSet<>();
        holdLocations.add("{vault_hold_locations}");
        holdIdentifierType = ObjectIdentifierType.ID;
        holdIdentifiers = new HashSet<>();
        holdIdentifiers.add("{vault_hold_ids}");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // The list from the superclass is extended in place. Failures are added as localized
        // messages rather than thrown, and the matter-operation check at the end runs even when
        // enableFieldOverwrite skips the field checks.
        List<String> prerequisites = super.getPrerequisites(activity);

        // Do not perform additional checks if field values should be overwritten
        if (!enableFieldOverwrite) {
            // Ensure hold locations are set if the option is set to values
            if (holdLocationsInputType == HoldLocationsInputType.VALUES && (holdLocations == null || holdLocations.isEmpty())) {
                // ALL_LOCATIONS needs neither values nor a path, so it passes both location
                // checks.
                prerequisites.add(iu.getString("VaultRemoveLocationsFromHoldsOperation.Prerequisites.HoldLocationsRequired"));
            }

            // Ensure hold locations file path is set if the option is set to file
            if (holdLocationsInputType == HoldLocationsInputType.FILE && (holdLocationsFilePath == null || holdLocationsFilePath.trim().isEmpty())) {
                prerequisites.add(iu.getString("VaultRemoveLocationsFromHoldsOperation.Prerequisites.HoldLocationsFilePathRequired"));
            }

            // Ensure hold identifier type and hold identifiers are set if not removing locations from all holds
            if (!removeFromAllHolds) {
                // A null type, a null set or an empty set each add the same single message, for
                // example an empty holdIdentifiers with type ID.
                if (holdIdentifierType == null || holdIdentifiers == null || holdIdentifiers.isEmpty()) {
                    prerequisites.add(iu.getString("VaultRemoveLocationsFromHoldsOperation.Prerequisites.HoldIdentifiersRequired"));
                }
            }
        }

        // Ensure there is a VaultSetMatterOperation in the workflow
        prerequisites.addAll(getMissingRequiredOperations(VaultSetMatterOperation.class));

        // The result may mix superclass messages with the ones added here; an empty list means no
        // check failed.
        return prerequisites;
    }
}
