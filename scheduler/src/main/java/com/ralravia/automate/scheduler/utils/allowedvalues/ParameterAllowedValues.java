/*
 * Base class for allowed values that combines up to four restriction lists: matter, client, client
 * pool and the parameter's own allowed values. getAllowedSessionParameterValues merges them, and
 * the default getAllowedSessionParameterValueItems wraps each merged value as an item. Subclasses
 * reuse the merged list as a filter on values they fetch from other sources.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.CollectionUtils;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;

import java.util.ArrayList;
import java.util.List;

public class ParameterAllowedValues extends AllowedValues {

    protected List<String> clientAllowedValues;
    protected List<String> matterAllowedValues;
    protected List<String> clientPoolAllowedValues;

    public ParameterAllowedValues(SchedulerApplication schedulerApplication, Parameter parameter,
                                  List<String> clientAllowedValues, List<String> matterAllowedValues,
                                  List<String> clientPoolAllowedValues) {
        super(schedulerApplication, parameter);
        this.clientAllowedValues = clientAllowedValues;
        this.matterAllowedValues = matterAllowedValues;
        this.clientPoolAllowedValues = clientPoolAllowedValues;
    }

    @Override
    protected List<String> getAllowedSessionParameterValues() {
        // The first non-empty list in the order matter, client, pool, parameter is copied, and
        // each later non-empty list is combined with that copy through
        // CollectionUtils.intersection. Null and empty lists are skipped alike. For example, with
        // matter null, client [A, B], pool empty and parameter [B], client is copied, the pool
        // step is skipped, and the copy is passed with [B] to intersection. When all four are null
        // or empty, the result is null.
        List<String> allowedValues = null;
        if (matterAllowedValues != null && matterAllowedValues.size() > 0) {
            allowedValues = new ArrayList<>(matterAllowedValues);
        }

        if (clientAllowedValues != null && clientAllowedValues.size() > 0) {
            if (allowedValues == null) {
                allowedValues = new ArrayList<>(clientAllowedValues);
            } else {
                allowedValues = CollectionUtils.intersection(allowedValues, clientAllowedValues);
            }
        }

        if (clientPoolAllowedValues != null && clientPoolAllowedValues.size() > 0) {
            if (allowedValues == null) {
                allowedValues = new ArrayList<>(clientPoolAllowedValues);
            } else {
                allowedValues = CollectionUtils.intersection(allowedValues, clientPoolAllowedValues);
            }
        }

        if (parameter != null && parameter.getAllowedValues() != null
                && parameter.getAllowedValues().size() > 0) {
            List<String> parameterAllowedValues = new ArrayList<>(parameter.getAllowedValues());
            if (allowedValues == null) {
                allowedValues = new ArrayList<>(parameterAllowedValues);
            } else {
                allowedValues = CollectionUtils.intersection(allowedValues, parameterAllowedValues);
            }

        }

        return allowedValues;
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission) {
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        // A null merged list gives null here, not an empty list.
        List<AllowedValueItem> parameterAllowedValueItems = null;
        if (parameterAllowedValues != null) {
            parameterAllowedValueItems = new ArrayList<>();
            for (String allowedValue : parameterAllowedValues) {
                parameterAllowedValueItems.add(new AllowedValueItem(allowedValue));
            }
        }
        return parameterAllowedValueItems;
    }

}
