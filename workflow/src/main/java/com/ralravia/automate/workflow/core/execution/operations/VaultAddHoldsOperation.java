/*
 * Defines the form, tags, published parameters, licence module and checks for an operation that
 * puts Vault holds on accounts or organizational units. The class annotations lay out the form.
 * The date row is enabled only when useDateRange is on. The file-path group shows when
 * useHoldFiles is on, and the location and term tables show when it is off. The getDisplay*
 * methods return the same conditions. The constructor seeds a default date range, and
 * getPrerequisites checks the inputs before a run. VaultAddHoldsOperationImplementation, in this
 * same package, reads these fields when the operation is triggered.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.vault.CorpusType;
import com.ralravia.automate.utils.models.internal.vault.QueryTerm;
import com.ralravia.automate.utils.models.internal.vault.VaultLocation;
import com.ralravia.automate.utils.models.internal.vault.query.SearchMethod;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Operation to add Google Vault holds.
 */
@FormFieldRow(name = "dateRangeRow", children = { "startDate", "endDate" },
    enableOn = @OnField(name = "useDateRange"))
@FormFieldGroups({
    // The date range sits in the mail and groups group because populateOptions puts start and end
    // times only on the mail and groups queries. The shared-drive and chat-room flags are used
    // only for drive and chat holds.
    @FormFieldGroup(name = "mailAndGroupsOptions", children = { "useDateRange", "dateRangeRow" }),
    @FormFieldGroup(name = "driveAndChatOptions", children = { "includeSharedDriveFiles", "includeChatRooms" }),
    @FormFieldGroup(name = "holdLocationsAndTermsGroup", children = {
        "useHoldFiles", "holdFilesGroup", "holdInputsGroup" }),
    @FormFieldGroup(name = "holdFilesGroup", styled = false,
        children = { "holdLocationsFilePath", "queryTermsFilePath" },
        visibleOn = @OnField(name = "useHoldFiles")),
    @FormFieldGroup(name = "holdInputsGroup", styled = false,
        children = { "holdLocations", "queryTerms" },
        visibleOn = @OnField(name = "useHoldFiles", value = "false"))
})
@OperationMetadata(alias = OperationAlias.VAULT_ADD_HOLDS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
    @OperationTag(name = "Platform", value = "GOOGLE_VAULT"),
    @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationParameters({
    // The implementation appends the IDs of holds it created to {vault_hold_ids}. It appends the
    // emails or org unit IDs taken from those created holds to {vault_hold_locations}.
    @OperationParameter(label = "holdIds",
        parameter = "{vault_hold_ids}"),
    @OperationParameter(label = "holdLocations",
        parameter = "{vault_hold_locations}")
})
@OperationLicenseModule(module = ModuleType.GOOGLE_HOLD)
public class VaultAddHoldsOperation extends VaultOperation {
    // The prefix starts every hold name, in the form "prefix key timestamp". Its empty default
    // fails the prerequisite check unless field overwrite is enabled.
    @FormField
    protected String holdNamePrefix = "";
    
    @FormField
    protected boolean useDateRange;
    // The start and end dates are used only when useDateRange is true. Otherwise mail and groups
    // holds get no time bounds.
    @FormField(componentType = FieldComponentType.DATE, positionLabel = @PositionLabel(left = "startDate"))
    protected Date startDate;
    @FormField(componentType = FieldComponentType.DATE, positionLabel = @PositionLabel(left = "endDate"))
    protected Date endDate;
    @FormField
    protected boolean includeSharedDriveFiles;
    @FormField
    protected boolean includeChatRooms;

    // When true, the two files below are read at run time and replace the holdLocations and
    // queryTerms tables.
    @FormField(componentType = FieldComponentType.RADIO_BUTTON)
    protected boolean useHoldFiles;
    @FormField
    protected String holdLocationsFilePath;
    @FormField
    protected String queryTermsFilePath;
    
    // Each getDisplay* method returns the same condition as the visibleOn or enableOn annotation
    // of its field: useDateRange for the dates, useHoldFiles for the file paths, and its negation
    // for the tables.
    public boolean getDisplayStartDate() {
        return useDateRange;
    }

    public boolean getDisplayEndDate() {
        return useDateRange;
    }

    public boolean getDisplayHoldLocationsFilePath() {
        return useHoldFiles;
    }

    public boolean getDisplayQueryTermsFilePath() {
        return useHoldFiles;
    }

    public boolean getDisplayHoldLocations() {
        return !useHoldFiles;
    }

    public boolean getDisplayQueryTerms() {
        return !useHoldFiles;
    }

    // Each row gives a corpus, a search method and a value, which is an email for ACCOUNT or an
    // org unit ID for ORG_UNIT. At run time, rows with a missing corpus or method, another method
    // or a blank value are skipped with a warning.
    @FormField(componentType = FieldComponentType.OBJECT_TABLE, columnFields = {
        @FormFieldColumn(label = "corpusType", componentType = FieldComponentType.DROPDOWN,
            enumClass = CorpusType.class, excludeValues = "CORPUS_TYPE_UNSPECIFIED"),
        @FormFieldColumn(label = "searchMethod", componentType = FieldComponentType.DROPDOWN,
            enumClass = SearchMethod.class, allowedValues = { "ACCOUNT", "ORG_UNIT" }),
        @FormFieldColumn(label = "value")
    })
    @ExcludeFromPrintableOptions
    protected List<VaultLocation> holdLocations = new ArrayList<>();

    // The terms are optional and limited to MAIL and GROUPS in the form. Only the first term per
    // corpus is used, because populateOptions keeps the first value it meets.
    @FormField(componentType = FieldComponentType.OBJECT_TABLE, required = false, columnFields = {
        @FormFieldColumn(label = "corpusType", componentType = FieldComponentType.DROPDOWN,
            enumClass = CorpusType.class, allowedValues = { "MAIL", "GROUPS" }),
        @FormFieldColumn(label = "value")
    })
    @ExcludeFromPrintableOptions
    protected List<QueryTerm> queryTerms = new ArrayList<>();

    /**
     * Default constructor for the operation.
     */
    public VaultAddHoldsOperation() {
        // Both defaults are computed in UTC on one Calendar. If the current year is Y, endDate
        // becomes 31 December Y at 23:59:00 and startDate becomes 1 January of Y-10 at 00:00:00.
        // The year is read back after endDate is built, so the ten-year step starts from the same
        // year.
        useDateRange = false;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Set end date to 31 December of the current year, 23:59.
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        endDate = calendar.getTime();

        // Set start date to the 1st of January of 10 years ago
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 10);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        startDate = calendar.getTime();
    }
    
    // The list starts from the parent's prerequisites. When enableFieldOverwrite is set, the field
    // checks are skipped entirely. The file paths are required only in file mode, and an empty
    // location table is not checked here: the run stops on it with a warning instead. The check
    // for a preceding VaultSetMatterOperation always runs.
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        if (!enableFieldOverwrite){
            if (holdNamePrefix == null || holdNamePrefix.trim().isEmpty()) {
                prerequisites.add(iu.getString("VaultAddHoldsOperation.Prerequisites.HoldNamePrefixRequired"));
            }

            if (useHoldFiles && (holdLocationsFilePath == null || holdLocationsFilePath.trim().isEmpty())) {
                prerequisites.add(iu.getString(
                    "VaultAddHoldsOperation.Prerequisites.HoldLocationsFilePathRequired"));
            }

            if (useHoldFiles && (queryTermsFilePath == null || queryTermsFilePath.trim().isEmpty())) {
                prerequisites.add(iu.getString(
                    "VaultAddHoldsOperation.Prerequisites.QueryTermsFilePathRequired"));
            }
        }

        // The matter is set by a preceding set matter operation.
        prerequisites.addAll(getMissingRequiredOperations(VaultSetMatterOperation.class));
        // An empty list means nothing blocks the operation.
        return prerequisites;
    }
}
