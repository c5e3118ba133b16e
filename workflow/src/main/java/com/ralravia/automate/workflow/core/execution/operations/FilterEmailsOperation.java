/*
 * Defines the Filter Emails operation's options: which message count to require, which address
 * fields to search, which addresses to match and which tag to apply. Radio-button groups tie each
 * count mode, and the any-or-at-least choice, to the int field that mode enables. Nested field
 * groups place the four address-field checkboxes inside the contains group. The constructor sets
 * defaults, and two getters derive singular or plural wording from the current flags and counts.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.filteremails.AddressType;

import java.util.ArrayList;
import java.util.List;

@FormFieldRadioButtonGroups({
        // countAtLeast, countExactly and countAtMost each carry their own int input, while
        // countAll and countNo need no number.
        @FormFieldRadioButtonGroup(name = "selectCountRadioButtonGroup", componentType = FieldComponentType.RADIO_BUTTON_CHECKBOX_GROUP, positionLabel = @PositionLabel(left = "where"), values = {
                @RadioButtonValue("countAll"),
                @RadioButtonValue(value = "countAtLeast", component = "countAtLeastValue"),
                @RadioButtonValue(value = "countExactly", component = "countExactlyValue"),
                @RadioButtonValue(value = "countAtMost", component = "countAtMostValue"),
                @RadioButtonValue("countNo"),
        }),
        @FormFieldRadioButtonGroup(name = "criteriaContainsAnyRadioButtonGroup", radioButton = "criteriaContainsAny", enableOn = @OnField(name = "criteriaContains"), values = {
                @RadioButtonValue("true"),
                @RadioButtonValue(value = "false", component = "criteriaContainsAtLeastValue"),
        })
})
@FormFieldGroups({
        // fieldsGroup is declared after containsGroup but is listed as its first child, so the
        // field checkboxes render nested and labelled "fields".
        @FormFieldGroup(name = "containsGroup", styled = false, children = {
                "fieldsGroup",
                "criteriaContains",
                "criteriaContainsAnyRadioButtonGroup",
                "addressesList",
                "listOrEmpty"
        }),
        @FormFieldGroup(name = "fieldsGroup", styled = false, children = {
                "fieldFrom",
                "fieldTo",
                "fieldCc",
                "fieldBcc"
        }, positionLabel = @PositionLabel(left = "fields"))
})
@OperationMetadata(alias = OperationAlias.FILTER_EMAIL, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = {
                "CULLING",
                "TAG"}
        )
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class FilterEmailsOperation extends Operation {

    @FormField(required = false)
    public String scope;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean countAll;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean countAtLeast;

    // min = 1 keeps the at-least count positive, and the input is enabled only while countAtLeast
    // is set.
    @FormField(min = 1, enableOn = @OnField(name = "countAtLeast"))
    @ExcludeFromPrintableOptions
    public int countAtLeastValue;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean countExactly;

    @FormField(min = 1, enableOn = @OnField(name = "countExactly"))
    @ExcludeFromPrintableOptions
    public int countExactlyValue;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean countAtMost;

    @FormField(min = 1, enableOn = @OnField(name = "countAtMost"))
    @ExcludeFromPrintableOptions
    public int countAtMostValue;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean countNo;

    // Checks the flags in a fixed order, so a later true flag overrides an earlier one; all five
    // Booleans must be non-null because each is unboxed. With countAtLeast true and value 1, the
    // result is true; with countAll alone, it is false; countNo always forces true.
    public boolean getCountSingular() {
        boolean singular = true;
        if (countAll) {
            singular = false;
        }
        // For the three numeric modes, the count is singular only when its value is exactly 1;
        // countAtMost with the default 10 gives false.
        if (countAtLeast) {
            singular = countAtLeastValue == 1;
        }
        if (countExactly) {
            singular = countExactlyValue == 1;
        }
        if (countAtMost) {
            singular = countAtMostValue == 1;
        }
        if (countNo) {
            singular = true;
        }
        return singular;
    }

    @FormField(componentType = FieldComponentType.RADIO_BUTTON)
    public AddressType addressType;

    @FormField
    public Boolean fieldFrom;

    @FormField
    public Boolean fieldTo;

    @FormField
    public Boolean fieldCc;

    @FormField
    public Boolean fieldBcc;

    // Counts the selected address fields and is true only when exactly one is set; the default of
    // all four gives 4, so false. All four Booleans must be non-null.
    public Boolean getFieldsSingular() {
        int countFields = 0;
        if (fieldFrom) {
            countFields++;
        }
        if (fieldTo) {
            countFields++;
        }
        if (fieldCc) {
            countFields++;
        }
        if (fieldBcc) {
            countFields++;
        }
        return countFields == 1;
    }

    @FormField(componentType = FieldComponentType.RADIO_BUTTON)
    public Boolean criteriaContains;

    @FormField
    public Boolean criteriaContainsAny;

    // Enabled only when criteriaContainsAny is "false", and the "of" label places the number
    // before the address list.
    @FormField(min = 1, enableOn = @OnField(name = "criteriaContainsAny", value = "false"), positionLabel = @PositionLabel(right = "of"))
    public int criteriaContainsAtLeastValue;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean listOrEmpty;

    // Holds the addresses or domains to match; the constructor makes a new mutable list with one
    // sample domain.
    @FormField
    public List<String> addressesList;

    @FormField
    public String tagPredefinedName;

    // Only countAtLeast is true by default, with value 1, so getCountSingular starts true and
    // getFieldsSingular starts false.
    public FilterEmailsOperation() {
        scope = "has-communication:1";
        countAll = false;
        countAtLeast = true;
        countAtLeastValue = 1;
        countExactly = false;
        countExactlyValue = 1;
        countAtMost = false;
        countAtMostValue = 10;
        countNo = false;
        addressType = AddressType.DOMAIN_NAME;
        fieldFrom = true;
        fieldTo = true;
        fieldCc = true;
        fieldBcc = true;
        criteriaContains = true;
        // Defaulting to true keeps criteriaContainsAtLeastValue disabled until the user picks the
        // at-least choice.
        criteriaContainsAny = true;
        criteriaContainsAtLeastValue = 1;
        addressesList = new ArrayList<String>();
        addressesList.add("domain_of_interest.com");
        listOrEmpty = false;
        tagPredefinedName = "Emails of Interest";
    }

    @Override
    public String getOperationName() {
        return iu.getString("FilterEmailsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.FILTER_EMAIL;
    }

}
