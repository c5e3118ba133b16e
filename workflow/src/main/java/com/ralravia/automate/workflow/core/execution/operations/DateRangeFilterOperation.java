/*
 * Defines the configurable options of a Nuix operation that filters items by a date range and then
 * tags or excludes them. Annotated public fields become form inputs, and rules on the fields
 * enable or show inputs depending on the interval type and date criteria. The constructor sets
 * defaults, including a range covering the current calendar year, and getPrerequisites checks for
 * a blank action name or an empty date property set.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.daterangefilter.DateCriteria;
import com.ralravia.automate.workflow.core.execution.options.daterangefilter.DateFilterIntervalType;
import com.ralravia.automate.workflow.core.execution.options.daterangefilter.FilterActionType;
import com.ralravia.automate.workflow.core.execution.options.matchitems.MatchScope;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@FormFieldRow(name = "dateRangeRow", children = {"dateFilterIntervalType", "dateAfter", "dateBefore"})
@OperationMetadata(alias = OperationAlias.DATE_RANGE_FILTER, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = {"CULLING", "TAG"})
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class DateRangeFilterOperation extends Operation {
    @FormField(required = false)
    public String scope = "flag:audited";
    @FormField(allowedValues = {"BETWEEN", "NOT_BETWEEN", "AFTER", "BEFORE"})
    public DateFilterIntervalType dateFilterIntervalType;
    // Enabled for every interval type except BEFORE, which needs only the upper bound.
    @FormField(enableOn =
    @OnField(name = "dateFilterIntervalType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value =
            "BEFORE"
    ))
    public Date dateAfter;
    // Enabled for every interval type except AFTER, which needs only the lower bound.
    @FormField(enableOn =
    @OnField(name = "dateFilterIntervalType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value =
            "AFTER"
    ))
    public Date dateBefore;
    @FormField
    @ExcludeFromPrintableOptions
    public DateCriteria dateCriteria;
    // Shown only when dateCriteria is DATE_PROPERTIES, and rendered as a single propertyName
    // column.
    @FormField(visibleOn =
    @OnField(name = "dateCriteria", value =
            "DATE_PROPERTIES"
    ), columnFields =
    @FormFieldColumn(label = "propertyName"))
    public Set<String> datePropertyNames;
    @FormField
    public FilterActionType filterActionType;
    @FormField
    public String actionName = iu.getString("DateRangeFilterOperation.Property.ActionName");
    @FormField
    public MatchScope filterActionScope;

    public DateRangeFilterOperation() {
        // LinkedHashSet keeps names in the order they were entered and drops duplicates.
        datePropertyNames = new LinkedHashSet<>();
        datePropertyNames.add("File Created");

        filterActionType = FilterActionType.TAG;
        filterActionScope = MatchScope.MATCHES;


        dateCriteria = DateCriteria.ITEM_DATE;

        dateFilterIntervalType = DateFilterIntervalType.BETWEEN;
        // Both bounds reuse one calendar, so they fall in the current year of the default time
        // zone, for example from Jan 1 00:00:00 to Dec 31 23:59:00.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        dateAfter = calendar.getTime();

        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        dateBefore = calendar.getTime();
    }

    @Override
    public String getOperationName() {
        return iu.getString("DateRangeFilterOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.DATE_RANGE_FILTER;
    }

    protected String getActionName() {
        // Any action type other than TAG is named "Exclusion".
        return filterActionType == FilterActionType.TAG ? "Tag" : "Exclusion";
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // Whitespace-only names count as blank, and the message names the action via
        // getActionName.
        if (actionName.trim().length() == 0)
            prerequisites.add(iu.getFormattedString("DateRangeFilterOperation.Prerequisites.NameCannotBeBlank", getActionName()));

        // An empty property set is rejected only when DATE_PROPERTIES is selected.
        if (dateCriteria == DateCriteria.DATE_PROPERTIES && datePropertyNames.size() == 0)
            prerequisites.add(iu.getString("DateRangeFilterOperation.Prerequisites.DatePropertiesCantBeBlank"));
        return prerequisites;
    }
}
