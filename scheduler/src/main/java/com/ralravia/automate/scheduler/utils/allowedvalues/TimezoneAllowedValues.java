/*
 * Offers each time zone ID that FormattingUtils reports as available and that passes the base
 * class's allowed-values check, as a list sorted by value.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TimezoneAllowedValues extends ParameterAllowedValues
{
    public TimezoneAllowedValues(SchedulerApplication schedulerApplication,
            Parameter parameter,
            List<String> clientAllowedValues,
            List<String> matterAllowedValues,
            List<String> clientPoolAllowedValues)
    {
        super(schedulerApplication, parameter, clientAllowedValues, matterAllowedValues, clientPoolAllowedValues);
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission)
    {
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<AllowedValueItem>();

        Set<String> zones = FormattingUtils.getAvailableTimezoneIDs();
        for (String zone : zones)
        {
            // A zone serves as both the value and the display text, so it is matched against the
            // allowed list in both roles.
            if (matchesAllowedValues(parameterAllowedValues, zone, zone))
            {
                parameterAllowedValueItems.add(new AllowedValueItem(zone));
            }
        }

        // Sorted by value so the output order does not depend on the set's iteration order.
        SortingUtils.sortList(parameterAllowedValueItems, AllowedValueItem::getValue);
        return parameterAllowedValueItems;
    }
}
