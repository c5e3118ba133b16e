/*
 * Describes the Add to Production Set step: its public fields carry the user's settings, and the
 * form-builder annotations decide which inputs appear or are enabled, depending on the chosen
 * numbering scheme. The getDisplay* methods compute a second, code-side visibility for each
 * setting, and each of them returns false unless createIfNotExistsOrFrozen is set. The constructor
 * fills in the default numbering, sorting and cycling values. getPrerequisites checks those
 * settings against the engine version and the run activity and appends messages for what is not
 * met. getRequiredFeatures asks for the workstation feature only when numbering is to be prompted
 * for at execution.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.gson.annotations.JsonAdapter;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.BooleanOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.productionset.InclusionStrategy;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortDirection;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortField;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortOrder;
import com.ralravia.automate.workflow.core.execution.serialization.SortOrderAdapter;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Type AddToProductionSetOperation defines attributes and methods used specifically for the Add to Production Set operation.
 */
@FormFieldGroup(name="newProductionSetSettingsGroup",visibleOn=@OnField(name="createIfNotExistsOrFrozen"),
                children = {"productionSetDescription", "numberingSchemeRadioButtonGroup", "freezeProductionSet", "familyRow",
                        "startNumberingAt","boxRow","folderRow","pageRow","pageDelimiter","continuedNumbering"})
@FormFieldRadioButtonGroup(name="numberingSchemeRadioButtonGroup", componentType = FieldComponentType.RADIO_BUTTON_CHECKBOX_GROUP,
                            positionLabel = @PositionLabel(left = "numberingScheme"),
                            values = {@RadioButtonValue(value = "", label = "documentId"),
                                        @RadioButtonValue(value = "familyNumbering"),
                                        @RadioButtonValue(value = "filenameNumbering"),
                                        @RadioButtonValue(value = "prefixPageNumbering"),
                                        @RadioButtonValue(value = "prefixFolderPageNumbering"),
                                        @RadioButtonValue(value = "prefixBoxFolderPageNumbering")})
@FormFieldRows({@FormFieldRow(name = "familyRow", children = {"documentIdPrefix", "documentIdDigits", "familySeparator", "familyDigits"}, visibleOn = @OnField(name = "filenameNumbering", value = "false")),
        @FormFieldRow(name = "boxRow", children = {"documentIdBoxStart", "documentIdBoxCycleFrom", "documentIdBoxCycleTo"}, visibleOnOperator = BooleanOperator.OR, visibleOn = {@OnField(name = "prefixFolderPageNumbering"), @OnField(name = "prefixBoxFolderPageNumbering")}, enableOn = @OnField(name = "prefixBoxFolderPageNumbering")),
        @FormFieldRow(name = "folderRow", children = {"documentIdFolderStart", "documentIdFolderCycleFrom", "documentIdFolderCycleTo"}, visibleOnOperator = BooleanOperator.OR, visibleOn = {@OnField(name = "prefixFolderPageNumbering"), @OnField(name = "prefixBoxFolderPageNumbering")}),
        @FormFieldRow(name = "pageRow", children = {"documentIdPageStart", "documentIdPageCycleFrom", "documentIdPageCycleTo"}, visibleOnOperator = BooleanOperator.OR, visibleOn = {@OnField(name = "prefixFolderPageNumbering"), @OnField(name = "prefixBoxFolderPageNumbering")})
})
@OperationMetadata(
        alias = OperationAlias.ADD_TO_PRODUCTION_SET,
        mode  = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({@OperationTag(name = "Platform", value = "NUIX_ENGINE"), @OperationTag(name = "Category", value = "PRODUCTION")})
@OperationParameters({@OperationParameter(label = "queryRetrieveAllItemsFrom", parameter = "production-set:\"{last_production_set_name}\""),
        @OperationParameter(label = "productionSetName", parameter = "{last_production_set_name}")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_LEGAL)
public class AddToProductionSetOperation extends Operation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToProductionSetOperation.class);

    //run on
    @FormField(required=false)
    public String scope= "path-guid:{last_evidence_guid} AND flag:audited";

    //inclusion options
    //basic
    @FormField
    public String productionSetName="Production {date_time}";

    // The only value the form allows is SELECTED_ITEMS, and the constructor sets that same value,
    // so this field never differs from its default through the form.
    @FormField(allowedValues = "SELECTED_ITEMS") @ExcludeFromPrintableOptions
    public InclusionStrategy inclusionStrategy;

    //order

    @FormField
    public SortOrder sortOrder;

    // Each list entry is one table row: an Object[] holding a SortField in the field column and a
    // SortDirection in the order column. The rows are read and written through SortOrderAdapter,
    // and the table is shown only while sortOrder is CUSTOM.
    @FormField(visibleOn = @OnField(name = "sortOrder", value = "CUSTOM"), columnFields = {
            @FormFieldColumn(label = "field", componentType = FieldComponentType.DROPDOWN, enumClass = SortField.class),
            @FormFieldColumn(label = "order", componentType = FieldComponentType.DROPDOWN, enumClass = SortDirection.class)
    })
    @JsonAdapter(SortOrderAdapter.class)
    @ExcludeFromPrintableOptions
    public List<Object[]> sortFields;

    // Shown only for the METADATA_PROFILE sort order; the constructor defaults it to an empty
    // string rather than null.
    @FormField(visibleOn = @OnField(name = "sortOrder", value = "METADATA_PROFILE"))
    public String sortingMetadataProfileName;

    // Master switch for the new-production-set settings: newProductionSetSettingsGroup is visible
    // on it, and every getDisplay* method ANDs its result with this flag. The constructor turns it
    // on.
    @FormField(componentType = FieldComponentType.RADIO_BUTTON) @ExcludeFromPrintableOptions
    public boolean createIfNotExistsOrFrozen;

    //new production set settings - general
    @FormField(componentType = FieldComponentType.TEXTAREA, required = false)
    public String productionSetDescription="";

    // These five flags back the options of numberingSchemeRadioButtonGroup. With all of them
    // false, which is how the constructor leaves them, the documentId option is in effect.
    @FormField @ExcludeFromPrintableOptions
    public boolean familyNumbering;

    @FormField @ExcludeFromPrintableOptions
    public boolean filenameNumbering;

    @FormField @ExcludeFromPrintableOptions
    public boolean prefixPageNumbering;

    @FormField @ExcludeFromPrintableOptions
    public boolean prefixFolderPageNumbering;

    @FormField @ExcludeFromPrintableOptions
    public boolean prefixBoxFolderPageNumbering;

    // Enabled only while family, filename and prefix-page numbering are all off. The two
    // folder-based prefix schemes are not part of this condition.
    @FormField(enableOnOperator = BooleanOperator.AND,
            enableOn = {
                    @OnField(name = "familyNumbering", value = "false"),
                    @OnField(name = "filenameNumbering", value = "false"),
                    @OnField(name = "prefixPageNumbering", value = "false")
            })
    public boolean freezeProductionSet;

    // Defaults to the {case_prefix} placeholder. Besides being hidden under filename numbering,
    // getDisplayDocumentIdPrefix also hides it under any of the three prefix schemes.
    @FormField(positionLabel = @PositionLabel(top = "prefix"), visibleOn = @OnField(name = "filenameNumbering", value = "false")) @ExcludeFromPrintableOptions
    public String documentIdPrefix;

    // Must be at least 1 and defaults to 7. It is hidden under filename numbering and under the
    // two folder-based prefix schemes.
    @FormField(min = 1, positionLabel = @PositionLabel(top = "numberingDigits"),
            visibleOn = {@OnField(name = "filenameNumbering", value = "false"),
            @OnField(name = "prefixFolderPageNumbering", value = "false"),
            @OnField(name = "prefixBoxFolderPageNumbering", value = "false")}
    ) @ExcludeFromPrintableOptions
    public int documentIdDigits;


    // Offers a choice of four separators, defaults to ".", and stays disabled unless
    // familyNumbering is on.
    @FormField(componentType = FieldComponentType.DROPDOWN,
            allowedValues = {".", "_", "-", " "},
            positionLabel = @PositionLabel(top = "separator"),
            enableOn = @OnField(name = "familyNumbering"),
            visibleOn = {@OnField(name = "filenameNumbering", value = "false"),
                    @OnField(name = "prefixFolderPageNumbering", value = "false"),
                    @OnField(name = "prefixBoxFolderPageNumbering", value = "false")}
    ) @ExcludeFromPrintableOptions
    public String familySeparator;

    // Must be at least 1, defaults to 3, and like the separator it is enabled only with
    // familyNumbering.
    @FormField(min = 1,
            positionLabel = @PositionLabel(top = "familyDigits"),
            enableOn = @OnField(name = "familyNumbering"),
            visibleOn = {@OnField(name = "filenameNumbering", value = "false"),
                    @OnField(name = "prefixFolderPageNumbering", value = "false"),
                    @OnField(name = "prefixBoxFolderPageNumbering", value = "false")}
    ) @ExcludeFromPrintableOptions
    public int familyDigits;

    // All three conditions must be false for the field to show, because the operator is AND. The
    // default is 1.
    @FormField(visibleOnOperator = BooleanOperator.AND,
            visibleOn = {@OnField(name = "filenameNumbering", value = "false"),
                    @OnField(name = "prefixFolderPageNumbering", value = "false"),
                    @OnField(name = "prefixBoxFolderPageNumbering", value = "false")}
    ) @ExcludeFromPrintableOptions
    public int startNumberingAt;

    //prefix settings

    @FormField(positionLabel = @PositionLabel(left = "startAt")) @ExcludeFromPrintableOptions
    public int documentIdBoxStart;

    // The box row's start, cycle-from and cycle-to values default to 1, 1 and 999, and the "to"
    // value must be at least 1. The row is visible for both folder-based schemes but enabled only
    // for prefixBoxFolderPageNumbering.
    @FormField(positionLabel = @PositionLabel(left = "thenCycleFrom")) @ExcludeFromPrintableOptions
    public int documentIdBoxCycleFrom;

    @FormField(min = 1, positionLabel = @PositionLabel(left = "to")) @ExcludeFromPrintableOptions
    public int documentIdBoxCycleTo;

    // The folder row uses the same defaults as the box row (1, 1 and 999) and carries no enable
    // condition of its own.
    @FormField(positionLabel = @PositionLabel(left = "startAt")) @ExcludeFromPrintableOptions
    public int documentIdFolderStart;

    @FormField(positionLabel = @PositionLabel(left = "thenCycleFrom")) @ExcludeFromPrintableOptions
    public int documentIdFolderCycleFrom;

    @FormField(min = 1, positionLabel = @PositionLabel(left = "to")) @ExcludeFromPrintableOptions
    public int documentIdFolderCycleTo;

    // The page row defaults to 1, 1 and 9000, so its cycle ceiling is higher than the box and
    // folder ceilings of 999.
    @FormField(positionLabel = @PositionLabel(left = "startAt")) @ExcludeFromPrintableOptions
    public int documentIdPageStart;

    @FormField(positionLabel = @PositionLabel(left = "thenCycleFrom")) @ExcludeFromPrintableOptions
    public int documentIdPageCycleFrom;

    @FormField(min = 1, positionLabel = @PositionLabel(left = "to")) @ExcludeFromPrintableOptions
    public int documentIdPageCycleTo;

    // Offers space, dot or dash and defaults to "." from the constructor. The form shows it for
    // the two folder-based schemes, while getDisplayPageDelimiter also shows it for
    // prefixPageNumbering.
    @FormField(componentType = FieldComponentType.DROPDOWN, allowedValues = {" ", ".", "-"},
            visibleOnOperator = BooleanOperator.OR,
            visibleOn = {@OnField(name = "prefixFolderPageNumbering"), @OnField(name = "prefixBoxFolderPageNumbering")}
    ) @ExcludeFromPrintableOptions
    public String pageDelimiter;

    //general
    public boolean promptForNumberingAtExecution;

    // Enabled only when family and filename numbering are both off. It defaults to true, so
    // switching on familyNumbering alone makes getPrerequisites add the not-supported message
    // until this is turned off.
    @FormField(enableOnOperator = BooleanOperator.AND,
            enableOn = {
                    @OnField(name = "familyNumbering", value = "false"),
                    @OnField(name = "filenameNumbering", value = "false")
            })
    public boolean continuedNumbering;

    // Calling equals on the constant means a null sortOrder yields false instead of throwing.
    public boolean getDisplaySortFields() {
        return createIfNotExistsOrFrozen && SortOrder.CUSTOM.equals(this.sortOrder);
    }

    // True only when a new set is created and the sort order is METADATA_PROFILE; a null sortOrder
    // gives false.
    public boolean getDisplaySortingMetadataProfileName() {
        return createIfNotExistsOrFrozen && SortOrder.METADATA_PROFILE.equals(this.sortOrder);
    }

    // This getter and the other plain ones below simply mirror createIfNotExistsOrFrozen, so those
    // settings show whenever a new set may be created.
    public boolean getDisplayProductionSetDescription() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayFamilyNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayFilenameNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPrefixPageNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPrefixFolderPageNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPrefixBoxFolderPageNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayFreezeProductionSet() {
        return createIfNotExistsOrFrozen;
    }

    // Shared by prefix, digits, start-at and continued numbering. With the defaults (create on,
    // all scheme flags off) it returns true; setting any one of prefixPage, prefixFolderPage,
    // prefixBoxFolderPage or filename numbering makes it false.
    public boolean getDisplayDocumentIdPrefix() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    public boolean getDisplayDocumentIdDigits() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    // The separator and digit-count getters both require familyNumbering, matching the enableOn
    // condition of their fields.
    public boolean getDisplayFamilySeparator() {
        return createIfNotExistsOrFrozen && familyNumbering;
    }

    public boolean getDisplayFamilyDigits() {
        return createIfNotExistsOrFrozen && familyNumbering;
    }

    public boolean getDisplayStartNumberingAt() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    // All box, folder and page getters, as well as the delimiter getter, return true when a new
    // set is created under any of the three prefix schemes, prefixPageNumbering included.
    public boolean getDisplayDocumentIdBoxStart() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdBoxCycleFrom() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdBoxCycleTo() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdFolderStart() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdFolderCycleFrom() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdFolderCycleTo() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdPageStart() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdPageCycleFrom() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdPageCycleTo() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayPageDelimiter() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    // promptForNumberingAtExecution has no form annotation, so this getter is the only visibility
    // rule shown for it.
    public boolean getDisplayPromptForNumberingAtExecution() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayContinuedNumbering() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    /**
     * Instantiates a new AddToProductionSetOperation object.
     */
    public AddToProductionSetOperation() {
        // Matches the single value the form allows for this field.
        this.inclusionStrategy = InclusionStrategy.SELECTED_ITEMS;
        this.sortOrder = SortOrder.TOP_LEVEL_ITEM_DATE;
        this.sortingMetadataProfileName = "";
        // Starting with creation on means the display getters for the default documentId scheme
        // return true on a fresh instance.
        this.createIfNotExistsOrFrozen = true;
        this.documentIdPrefix = "{case_prefix}";
        // This default, together with familyNumbering, triggers the
        // FamilyDocumentIDNumberingNotSupported prerequisite message.
        this.continuedNumbering = true;
        this.startNumberingAt = 1;
        this.familyNumbering = false;
        this.documentIdDigits = 7;
        this.familySeparator = ".";
        this.familyDigits = 3;
        this.promptForNumberingAtExecution = false;
        this.freezeProductionSet = false;
        this.prefixPageNumbering = false;
        this.prefixBoxFolderPageNumbering = false;
        this.prefixFolderPageNumbering = false;
        this.documentIdBoxStart = 1;
        this.documentIdBoxCycleFrom = 1;
        // Box and folder numbers start at 1 and cycle between 1 and 999.
        this.documentIdBoxCycleTo = 999;
        this.documentIdFolderStart = 1;
        this.documentIdFolderCycleFrom = 1;
        this.documentIdFolderCycleTo = 999;
        this.documentIdPageStart = 1;
        this.documentIdPageCycleFrom = 1;
        // Page numbers start at 1 and cycle between 1 and 9000.
        this.documentIdPageCycleTo = 9000;
        this.pageDelimiter = ".";
    }

    @Override
    public String getOperationName() {
        // The display name comes from the resource key AddToProductionSetOperation.Property.Name.
        return iu.getString("AddToProductionSetOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.ADD_TO_PRODUCTION_SET;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Begins with the base class's list and appends messages for this step's own conditions.
        List<String> prerequisites = super.getPrerequisites(activity);

        if (familyNumbering){
            // Family numbering needs engine 7.4 or later: 6.9 fails on the major check, 7.2 fails
            // on the minor check, and 7.4 and 8.0 both pass.
            if (this.executionContext.nuixVersion.getMajor() < 7 || (this.executionContext.nuixVersion.getMajor() == 7 && this.executionContext.nuixVersion.getMinor() < 4)){
                prerequisites.add(iu.getString("AddToProductionSetOperation.Prerequisites.FamilyDocumentIDNumberingRequires"));
            }

            // Family numbering combined with continued numbering always adds a message, whatever
            // the engine version.
            if (continuedNumbering){
                prerequisites.add(iu.getString("AddToProductionSetOperation.Prerequisites.FamilyDocumentIDNumberingNotSupported"));
            }
        }

        // Prompting needs someone present, so both unattended run and unattended submit reject it,
        // while interactive activities pass this check.
        if ((activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED) && promptForNumberingAtExecution){
            prerequisites.add(iu.getString("AddToProductionSetOperation.Prerequisites.CannotUsePrompt"));
        }

        return prerequisites;
    }

    @Override
    @SuppressWarnings("Duplicates")
    public Set<Feature> getRequiredFeatures() {
        // A new set is built on each call. Exactly one feature is added: the workstation feature
        // when prompting, otherwise NUIX.
        Set<Feature> features = new HashSet<>();

        if (promptForNumberingAtExecution) {
            features.add(Feature.NUIX_WORKSTATION);
        }
        else {
            features.add(Feature.NUIX);
        }

        return features;
    }
}
