/*
 * Holds the user-editable settings of a workflow operation that retrieves item metadata, along
 * with the annotations that lay those settings out on a form and make fields appear or become
 * editable based on other fields. The constructor gives every field a default value.
 * getPrerequisites takes the superclass's list of problems and adds one message for each further
 * problem it finds in the surrounding workflow or in these settings. getRequiredFeatures reports
 * the execution feature the operation depends on.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.discover.DiscoverItemSourceType;
import com.ralravia.automate.workflow.core.execution.options.discover.DiscoverMatchSource;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverIdentifierType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows a styled radio choice only while exportFieldsToCustomMetadata is true; the value false of
 * useDiscoverFieldsFile brings up the discoverFields list and true brings up the
 * discoverFieldsFile path, matching the enableOn rules on those two fields.
 */
@FormFieldRadioButtonGroup(
        name = "useDiscoverFieldsFileRadioButtonGroup",
        styled = true,
        radioButton = "useDiscoverFieldsFile",
        visibleOn = @OnField(
                name = "exportFieldsToCustomMetadata"),
        values = {
                @RadioButtonValue(
                        value = "false",
                        component ="discoverFields"),
                @RadioButtonValue(
                        value = "true",
                        component = "discoverFieldsFile")
        })
@FormFieldRows({
        // Each row places a toggle or selector beside the field it governs; the source row is
        // hidden when discoverItemSourceType is ALL_ITEMS, the same rule its two child fields
        // carry themselves.
        @FormFieldRow(name = "discoverItemSourceRow",
                children = {
                        "discoverItemSourceIdentifierType",
                        "discoverItemSourceIdentifier"
                },
                visibleOn = @OnField(
                        name = "discoverItemSourceType",
                        comparisonOperator = ComparisonOperator.NOT_EQUAL,
                        value = "ALL_ITEMS")),
        @FormFieldRow(name = "exportCsvRow",
                children = {
                        "exportCsv",
                        "exportCsvLocation"
                }),
        @FormFieldRow(name = "discoverNamedFieldIdentifierRow",
                children = {
                        "discoverMatchSource",
                        "discoverNamedFieldMatchSourceIdentifier"
                }),
        @FormFieldRow(name = "tagMatchingItemsRow",
                children = {
                        "tagMatchingItemsInNuix",
                        "nuixTagMatchingItems"
                }),
        @FormFieldRow(name = "tagSavedSearchesRow",
                children = {
                        "tagSavedSearchesInNuix",
                        "savedSearchTagPrefix"
                }),
        @FormFieldRow(name = "tagProductionsRow",
                children = {
                        "tagProductionsInNuix",
                        "productionsTagPrefix"
                }),
        @FormFieldRow(name = "tagBindersRow",
                children = {
                        "tagBindersInNuix",
                        "binderTagPrefix"
                })
})
@OperationMetadata(alias = OperationAlias.DISCOVER_RETRIEVE_METADATA, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_DISCOVER"),
        @OperationTag(name = "Category", value = "EXPORT"),
})
@OperationLicenseModule(module = ModuleType.DISCOVER_ADVANCED)
public class DiscoverRetrieveMetadataOperation extends DiscoverOperation {

    // Not required by the form, so it may be left blank; the constructor preloads flag:audited.
    @FormField(
            required = false
    )
    public String scope;

    // allowedValues narrows the shared DiscoverMatchSource enum to GUID and DOCUMENT_ID for this
    // field, while discoverMatchSource below offers DOCUMENT_ID and NAMED_FIELD from the same
    // enum.
    @FormField(
            allowedValues = {
                    "GUID",
                    "DOCUMENT_ID"
            }
    )
    public DiscoverMatchSource nuixMatchSource;

    // ALL_ITEMS hides both the identifier type and the identifier fields; because the constructor
    // starts with ALL_ITEMS, they are hidden by default.
    @FormField
    public DiscoverItemSourceType discoverItemSourceType;

    // Limited to the NAME and NAME_REGEX constants of DiscoverIdentifierType; defaults to NAME.
    @FormField(
            visibleOn = @OnField(
                    name = "discoverItemSourceType",
                    comparisonOperator = ComparisonOperator.NOT_EQUAL,
                    value = "ALL_ITEMS"),
            allowedValues = {
                    "NAME",
                    "NAME_REGEX"
            }
    )
    public DiscoverIdentifierType discoverItemSourceIdentifierType;

    @FormField(
            visibleOn = @OnField(
                    name = "discoverItemSourceType",
                    comparisonOperator = ComparisonOperator.NOT_EQUAL,
                    value = "ALL_ITEMS")
    )
    public String discoverItemSourceIdentifier;

    @FormField(
            allowedValues = {
                    "DOCUMENT_ID",
                    "NAMED_FIELD"
            }
    )
    public DiscoverMatchSource discoverMatchSource;

    // Visible only when discoverMatchSource is NAMED_FIELD; getPrerequisites rejects a null or
    // blank value in that case, and the default is [Meta] GUID.
    @FormField(
            visibleOn = @OnField(
                    name = "discoverMatchSource",
                    value = "NAMED_FIELD")
    )
    public String discoverNamedFieldMatchSourceIdentifier;

    // Each of the four boolean tag toggles enables, rather than shows, the text field that follows
    // it, so that text field stays on the form while its toggle is off.
    @FormField
    public boolean tagMatchingItemsInNuix;

    @FormField(
            enableOn = @OnField(
                    name = "tagMatchingItemsInNuix")
    )
    public String nuixTagMatchingItems;

    @FormField
    public boolean tagSavedSearchesInNuix;

    @FormField(
            enableOn = @OnField(
                    name = "tagSavedSearchesInNuix")
    )
    public String savedSearchTagPrefix;

    @FormField
    public boolean tagProductionsInNuix;

    @FormField(
            enableOn = @OnField(
                    name = "tagProductionsInNuix")
    )
    public String productionsTagPrefix;

    @FormField
    public boolean tagBindersInNuix;

    @FormField(
            enableOn = @OnField(
                    name = "tagBindersInNuix")
    )
    public String binderTagPrefix;

    // exportCsv only enables exportCsvLocation; the location is not checked in getPrerequisites.
    @FormField
    public boolean exportCsv;

    @FormField(
            enableOn = @OnField(
                    name = "exportCsv")
    )
    public String exportCsvLocation;

    // Controls visibility of useDiscoverFieldsFile, discoverFields and discoverFieldsFile, and of
    // the radio group that wraps them.
    @FormField
    public boolean exportFieldsToCustomMetadata;

    @FormField(
            visibleOn = @OnField(
                    name = "exportFieldsToCustomMetadata")
    )
    public boolean useDiscoverFieldsFile;

    // Enabled only when useDiscoverFieldsFile is false, so of this list and discoverFieldsFile
    // exactly one is editable while the section is visible.
    @FormField(visibleOn = @OnField(
                    name = "exportFieldsToCustomMetadata"),
            enableOn = @OnField(
                    name = "useDiscoverFieldsFile",
                    value = "false")
    )
    public List<String> discoverFields;

    // Enabled when useDiscoverFieldsFile is true; getPrerequisites then requires it to be
    // non-blank, whereas an empty discoverFields list is never flagged.
    @FormField(visibleOn = @OnField(
            name = "exportFieldsToCustomMetadata"),
            enableOn = @OnField(
                    name = "useDiscoverFieldsFile")
    )
    public String discoverFieldsFile;

    // With these defaults a freshly built operation passes the named-field and fields-file checks
    // in getPrerequisites: discoverMatchSource is NAMED_FIELD with the non-blank identifier [Meta]
    // GUID, and useDiscoverFieldsFile is false.
    public DiscoverRetrieveMetadataOperation() {
        super();

        requiresCase = true;

        // Defaults
        this.scope = "flag:audited";
        this.discoverItemSourceType = DiscoverItemSourceType.ALL_ITEMS;
        this.discoverItemSourceIdentifier = "";
        this.discoverItemSourceIdentifierType = DiscoverIdentifierType.NAME;
        this.tagMatchingItemsInNuix = true;
        this.nuixTagMatchingItems = "Discover|Matched Items";
        this.tagSavedSearchesInNuix = true;
        this.savedSearchTagPrefix = "Discover|Saved Search|";
        this.tagProductionsInNuix = false;
        this.productionsTagPrefix = "Discover|Production|";
        this.tagBindersInNuix = false;
        this.binderTagPrefix = "Discover|Binder|";
        this.nuixMatchSource = DiscoverMatchSource.GUID;
        this.discoverMatchSource = DiscoverMatchSource.NAMED_FIELD;
        this.discoverNamedFieldMatchSourceIdentifier = "[Meta] GUID";
        this.exportFieldsToCustomMetadata = true;
        this.useDiscoverFieldsFile = false;
        this.discoverFieldsFile = "";
        this.exportCsv = false;
        // Holds {case_folder} and {date_time} in the brace form used for parameter names elsewhere
        // in this code; it is only editable once exportCsv is true, which it is not by default.
        this.exportCsvLocation = "{case_folder}/Discover/Discover Document Metadata {date_time}.csv";
        // A mutable list is needed because the three default names are added one by one below.
        this.discoverFields = new ArrayList<>();
        this.discoverFields.add("Document Type");
        this.discoverFields.add("Document Created By");
        this.discoverFields.add("Document Created Type");
    }


    @Override
    public String getOperationName() {
        return iu.getString("DiscoverRetrieveMetadataOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Appends to the superclass's list, so any problems the base class reports come first.
        List<String> prerequisites = super.getPrerequisites(activity);

        boolean detectedConfigureDiscoverConnectionOperation = false;
        boolean detectedSetDiscoverCaseOperation = false;

        // Walks the workflow's operations in order and stops after reaching this instance, so only
        // operations placed before it count; for a workflow of UseDiscoverCaseOperation, this
        // operation, then ConfigureDiscoverConnectionOperation, only the case flag is set and the
        // connection message is still added.
        for (int i=0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

            if (o instanceof ConfigureDiscoverConnectionOperation) {
                detectedConfigureDiscoverConnectionOperation = true;
            }

            if (o instanceof UseDiscoverCaseOperation) {
                detectedSetDiscoverCaseOperation = true;
            }

            // Identity comparison: the loop stops at this exact instance, not at an earlier
            // operation of the same class.
            if (o == this) break;
        }

        // The two workflow checks are independent, so both messages can be added together.
        if (!detectedConfigureDiscoverConnectionOperation) {
            prerequisites.add(iu.getString("ConfigureDiscoverConnectionOperation.Prerequisites.Missing"));
        }

        if (!detectedSetDiscoverCaseOperation) {
            prerequisites.add(iu.getString("UseDiscoverCaseOperation.Prerequisites.Missing"));
        }

        // Only NAMED_FIELD needs an identifier; trim makes a whitespace-only value count as
        // missing, and the constant's toString is passed into the formatted message.
        if (discoverMatchSource == DiscoverMatchSource.NAMED_FIELD &&
                (discoverNamedFieldMatchSourceIdentifier == null || discoverNamedFieldMatchSourceIdentifier.trim().equals(""))) {
            prerequisites.add(iu.getFormattedString(
                    "DiscoverRetrieveMetadataOperation.Prerequisites.MissingNamedField", DiscoverMatchSource.NAMED_FIELD.toString()));
        }

        // Checked regardless of exportFieldsToCustomMetadata, so a true useDiscoverFieldsFile with
        // a blank path is flagged even while the fields section is hidden.
        if (useDiscoverFieldsFile && (discoverFieldsFile == null || discoverFieldsFile.trim().equals(""))) {
            prerequisites.add((iu.getString("DiscoverRetrieveMetadataOperation.Prerequisites.MissingDiscoverFieldsFile")));
        }

        return prerequisites;
    }


    @Override
    public Set<Feature> getRequiredFeatures() {
        // Builds a new set holding a single Feature constant on each call, so a caller that
        // changes the result does not affect later calls.
        Set<Feature> features = new HashSet<>();
        features.add(Feature.NUIX);

        return features;
    }
}
