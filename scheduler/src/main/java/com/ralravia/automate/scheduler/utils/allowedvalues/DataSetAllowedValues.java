/*
 * Lists the datasets of one matter that a user may pick for a parameter. A dataset is kept when it
 * passes the restriction list by id or name, is finalized (or hidden, if hidden datasets are
 * included), and the user holds VIEW and the requested scope permission on it. Only the item
 * listing is overridden; the plain-value listing is inherited unchanged.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetState;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Returns allowed values for data sets
 */
public class DataSetAllowedValues extends ParameterAllowedValues {
    protected BearerUser user;
    /**
     * When false, only FINALIZED datasets qualify; the plain-value path in AllowedValueUtils
     * always passes true.
     */
    protected boolean includeHiddenDatasets;
    protected String matterId;

    public DataSetAllowedValues(SchedulerApplication schedulerApplication,
                                Parameter parameter,
                                List<String> clientAllowedValues,
                                List<String> matterAllowedValues,
                                List<String> clientPoolAllowedValues,
                                BearerUser user,
                                String matterId,
                                boolean includeHiddenDatasets) {
        super(schedulerApplication,
                parameter,
                clientAllowedValues,
                matterAllowedValues,
                clientPoolAllowedValues);
        this.matterId = matterId;
        this.user = user;
        this.includeHiddenDatasets = includeHiddenDatasets;
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission) {
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<>();
        // Example: a HIDDEN dataset whose name is in the restriction list is dropped when
        // includeHiddenDatasets is false and kept when it is true. A dataset in any state other
        // than FINALIZED or HIDDEN is always dropped.
        for (Dataset matterDataset : schedulerApplication.getClientResource().getMatterDatasets(matterId)) {
            if (matchesAllowedValues(parameterAllowedValues, matterDataset.getId(), matterDataset.getName()) &&
                    (matterDataset.getState() == DatasetState.FINALIZED ||
                            (includeHiddenDatasets && matterDataset.getState() == DatasetState.HIDDEN))) {
                // The permission lookup runs only after the match and state checks pass, and only
                // on datasets that reached this point.
                Dataset result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matterDataset);
                Set<Permission> userPermissions = result.getUserPermissions();
                if (userPermissions.contains(Permission.VIEW) && userPermissions.contains(allowedValuesScopePermission)) {
                    // The item carries the dataset name for display and its id as the value.
                    parameterAllowedValueItems.add(new AllowedValueItem(result.getName(), result.getId()));
                }
            }
        }
        return parameterAllowedValueItems;
    }
}
