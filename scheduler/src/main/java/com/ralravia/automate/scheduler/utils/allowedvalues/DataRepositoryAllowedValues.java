/*
 * Lists the data repositories a user may pick for a parameter, optionally limited to one dataset
 * type. Only the item listing is overridden. The plain-value listing is inherited from
 * ParameterAllowedValues and is reused here as the restriction list that each repository is
 * matched against before the permission check.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Returns allowed values for data repositories
 */
public class DataRepositoryAllowedValues extends ParameterAllowedValues {
    protected BearerUser user;
    /**
     * Null accepts every repository type; AllowedValueUtils sets AZURE_STORAGE_ACCOUNT for that
     * parameter type.
     */
    private DatasetType type;

    public DataRepositoryAllowedValues(SchedulerApplication schedulerApplication,
                                       Parameter parameter,
                                       List<String> clientAllowedValues,
                                       List<String> matterAllowedValues,
                                       List<String> clientPoolAllowedValues,
                                       BearerUser user) {
        super(schedulerApplication,
                parameter,
                clientAllowedValues,
                matterAllowedValues,
                clientPoolAllowedValues);
        this.user = user;
    }

    public void setType(DatasetType type) {
        this.type = type;
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission) {
        // The restriction list comes from the inherited method; when it is null,
        // matchesAllowedValues accepts every repository of the right type.
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<>();
        for (DataRepository dataRepository : schedulerApplication.getDataRepositoryResource().getDataRepositories()) {
            if (type == null || dataRepository.getType() == type) {
                if (matchesAllowedValues(parameterAllowedValues, dataRepository.getId(), dataRepository.getName())) {
                    // Candidates are matched with the id as system value and the name as display
                    // value. Permissions are then computed for the user on the matched repository,
                    // and it is kept only if the user holds both VIEW and the requested scope
                    // permission.
                    DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
                    Set<Permission> userPermissions = result.getUserPermissions();
                    if (userPermissions.contains(Permission.VIEW) && userPermissions.contains(allowedValuesScopePermission)) {
                        // The item carries the repository name for display and its id as the
                        // value.
                        parameterAllowedValueItems.add(new AllowedValueItem(result.getName(), result.getId()));
                    }
                }
            }
        }
        return parameterAllowedValueItems;
    }
}
