/*
 * Holds the settings for an operation that builds Google Vault saved queries: a name prefix, a
 * data scope, an optional date range with a timezone, and the query locations and terms. Locations
 * and terms come either from two inline tables or from two file paths, and the useQueryFiles
 * switch picks which. The getDisplay methods mirror the form's show and enable rules using the
 * same two booleans. The constructor seeds a default date range. getPrerequisites adds field
 * checks to the parent's list and always appends what getMissingRequiredOperations reports for
 * VaultSetMatterOperation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.vault.QueryTerm;
import com.ralravia.automate.utils.models.internal.vault.VaultLocation;
import com.ralravia.automate.utils.models.internal.vault.query.DataScope;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The declared parameter {vault_saved_query_ids} is the name the implementation later writes the
 * created saved query IDs into.
 */
@OperationMetadata(
        alias = OperationAlias.VAULT_CREATE_SAVED_QUERIES,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "GOOGLE_VAULT"),
        @OperationTag(name = "Category", value = "SEARCH")
})
@OperationParameter(
        label = "savedQueryIds",
        parameter = "{vault_saved_query_ids}"
)
@FormFieldGroups({
        // queryFilesGroup is visible when useQueryFiles is true and queryInputsGroup when it is
        // "false", so the form shows only one of the two ways to enter locations and terms.
        @FormFieldGroup(
                name = "useDateRangeGroup",
                children = {
                        "useDateRange",
                        "timezone",
                        "dateRangeRow"
                }
        ),
        @FormFieldGroup(
                name = "queryLocationsAndTermsGroup",
                children = {
                        "useQueryFiles",
                        "queryFilesGroup",
                        "queryInputsGroup"
                }
        ),
        @FormFieldGroup(
                name = "queryFilesGroup",
                styled = false,
                visibleOn = @OnField(name = "useQueryFiles"),
                children = {
                        "queryLocationsFilePath",
                        "queryTermsFilePath"
                }
        ),
        @FormFieldGroup(
                name = "queryInputsGroup",
                styled = false,
                visibleOn = @OnField(
                        name = "useQueryFiles",
                        value = "false"
                ),
                children = {
                        "queryLocations",
                        "queryTerms"
                }
        )
})
@FormFieldRow(
        name = "dateRangeRow",
        enableOn = @OnField(name = "useDateRange"),
        children = {
                "startDate",
                "endDate"
        }
)
@OperationLicenseModule(module = ModuleType.GOOGLE_COLLECTIONS)
public class VaultCreateSavedQueriesOperation extends VaultOperation {
    @FormField()
    protected String queryNamePrefix = "";

    // The form hides DATA_SCOPE_UNSPECIFIED, and getPrerequisites still rejects that value and
    // null, in case the field is set some other way.
    @FormField(excludeValues = "DATA_SCOPE_UNSPECIFIED")
    protected DataScope queryDataScope = DataScope.ALL_DATA;

    @FormField
    protected boolean useDateRange;

    // The default is the JVM's zone ID at construction time. The constructor builds its default
    // dates in this zone, and buildQuery sends the zone only when useDateRange is true.
    @FormField(
            enableOn = @OnField(name = "useDateRange"),
            componentType = FieldComponentType.DROPDOWN,
            allowedValuesDynamicType = DynamicValuesType.TIMEZONE_IDS
    )
    protected String timezone = TimeZone.getDefault().getID();

    @FormField(positionLabel = @PositionLabel(left = "startDate"))
    protected Date startDate;

    @FormField(positionLabel = @PositionLabel(left = "endDate"))
    protected Date endDate;

    @FormField(componentType = FieldComponentType.RADIO_BUTTON)
    protected boolean useQueryFiles;

    @FormField
    protected String queryLocationsFilePath;

    @FormField
    protected String queryTermsFilePath;

    @FormField(componentType = FieldComponentType.OBJECT_TABLE)
    @ExcludeFromPrintableOptions
    protected List<VaultLocation> queryLocations = new ArrayList<>();

    // Not required: a location whose corpus has no entry here gets a query with no terms set.
    @FormField(
            componentType = FieldComponentType.OBJECT_TABLE,
            required = false
    )
    @ExcludeFromPrintableOptions
    protected List<QueryTerm> queryTerms = new ArrayList<>();

    // The three date-related display flags follow the same useDateRange switch that enables those
    // fields in the form.
    public boolean getDisplayTimezone() {
        return this.useDateRange;
    }

    public boolean getDisplayStartDate() {
        return this.useDateRange;
    }

    public boolean getDisplayEndDate() {
        return this.useDateRange;
    }

    // Both inline table flags are the inverse of useQueryFiles, which matches queryInputsGroup's
    // visibleOn rule.
    public boolean getDisplayQueryLocations() {
        return !this.useQueryFiles;
    }

    public boolean getDisplayQueryTerms() {
        return !this.useQueryFiles;
    }

    /**
     * Initializes the operation with default values.
     */
    public VaultCreateSavedQueriesOperation() {
        this.useDateRange = false;

        // The Calendar starts at the current instant in the default timezone, and the year is
        // never set, so the end date lands on December 31, 23:59:00 of the current year.
        // Milliseconds are not cleared and keep the current instant's value.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(this.timezone));
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 0);
        this.endDate = cal.getTime();

        // The same Calendar is reused, so the start year is derived from the end date's year: year
        // Y gives January 1, 00:00:00 of Y-10, a default span of eleven calendar years.
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 10);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        this.startDate = cal.getTime();
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prereqs = super.getPrerequisites(activity);

        // With enableFieldOverwrite set, every field check below is skipped, and only the parent's
        // checks and the matter requirement remain.
        if (!this.enableFieldOverwrite) {
            if (this.queryNamePrefix == null || this.queryNamePrefix.trim().isEmpty()) {
                prereqs.add(iu.getString("VaultCreateSavedQueriesOperation.Prerequisites.QueryNamePrefixRequired"));
            }

            if (this.queryDataScope == null || this.queryDataScope == DataScope.DATA_SCOPE_UNSPECIFIED) {
                prereqs.add(iu.getString("VaultCreateSavedQueriesOperation.Prerequisites.QueryDataScopeRequired"));
            }

            // File paths are required only in file mode. The inline queryLocations list is not
            // checked here; an empty list is reported as a warning at run time instead.
            if (this.useQueryFiles && (this.queryLocationsFilePath == null || this.queryLocationsFilePath.trim().isEmpty())) {
                prereqs.add(iu.getString("VaultCreateSavedQueriesOperation.Prerequisites.QueryLocationsFilePathRequired"));
            }

            if (this.useQueryFiles && (this.queryTermsFilePath == null || this.queryTermsFilePath.trim().isEmpty()))  {
                prereqs.add(iu.getString("VaultCreateSavedQueriesOperation.Prerequisites.QueryTermsFilePathRequired"));
            }
        }

        // Runs whether or not field overwrite is enabled, so a missing matter-setting operation is
        // always reported.
        prereqs.addAll(getMissingRequiredOperations(VaultSetMatterOperation.class));

        return prereqs;
    }
}
