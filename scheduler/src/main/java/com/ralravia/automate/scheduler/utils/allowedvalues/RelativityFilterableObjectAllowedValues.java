/*
 * Offers objects selected by the parameter's relativity condition as allowed values, using the
 * user's session on the service whose id serviceIds holds under RELATIVITY_SERVICE.
 * filterRelativityObject opens that session and reads, from parameterNameValueMap, the value of
 * the other parameter the condition names. It then passes the query to
 * RelativityUtils.filterRelativityObjects. getAllowedSessionParameterValueItems keeps the returned
 * items that pass the inherited session allowed values by value and name.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.thirdparty.RelativityServiceSession;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityClient;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RelativityFilterableObjectAllowedValues extends ParameterAllowedValues {

    protected String relativityServiceId;
    protected BearerUser user;
    protected LinkedHashMap<String, String> parameterNameValueMap;

    public RelativityFilterableObjectAllowedValues(SchedulerApplication schedulerApplication, Parameter parameter,
                                                      List<String> clientAllowedValues, List<String> matterAllowedValues,
                                                      List<String> clientPoolAllowedValues, BearerUser user, Map<ParameterType, String> serviceIds,
                                                      LinkedHashMap<String, String> parameterNameValueMap) {
        super(schedulerApplication, parameter, clientAllowedValues, matterAllowedValues, clientPoolAllowedValues);
        this.user = user;
        // Without an id, filterRelativityObject returns null at once and no values are offered.
        if (serviceIds != null && serviceIds.get(ParameterType.RELATIVITY_SERVICE) != null) {
            this.relativityServiceId = serviceIds.get(ParameterType.RELATIVITY_SERVICE);
        }

        this.parameterNameValueMap = parameterNameValueMap;
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission) {
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        List<AllowedValueItem> filteredRelativityObjects = filterRelativityObject();
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<>();
        // A null from filterRelativityObject becomes an empty list.
        if (filteredRelativityObjects != null) {
            for (AllowedValueItem allowedValue : filteredRelativityObjects) {
                if (!matchesAllowedValues(parameterAllowedValues, allowedValue.getValue(), allowedValue.getName())) {
                    continue;
                }
                parameterAllowedValueItems.add(allowedValue);
            }
        }
        return parameterAllowedValueItems;
    }

    protected List<AllowedValueItem> filterRelativityObject() {

        if (relativityServiceId == null || relativityServiceId.equals("")) {
            return null;
        }

        try {
            // The cast expects the stored id to name a RelativityServiceSession; any other type
            // throws ClassCastException, which this method does not catch.
            RelativityServiceSession relativityServiceSession = (RelativityServiceSession)schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(relativityServiceId, user.getId(), true);
            RelativityClient client = relativityServiceSession.getClient();

            // A signed-out session and a missing client both end the lookup with null before any
            // query.
            if (!relativityServiceSession.getSignedIn() || client == null) {
                return null;
            }

            String filterParameterValue = null;
            // getRelativityCondition must not be null here. The filter value is looked up only
            // when the condition names both a filter parameter and a filter type; otherwise null
            // is passed. For example, filter parameter "source" with the map holding "source" →
            // "42" passes "42". parameterNameValueMap must not be null when both are set.
            if(parameter.getRelativityCondition().getFilterParameter() != null && parameter.getRelativityCondition().getFilterType() != null) {
                filterParameterValue = parameterNameValueMap.get(parameter.getRelativityCondition().getFilterParameter());
            }

            return RelativityUtils.getInstance().filterRelativityObjects(client, parameter.getRelativityCondition(), parameter.getParameterType(), filterParameterValue);

        } catch (IOException exception) {
            LOGGER.error("Cannot retrieve client", exception);

        }

        return null;
    }
}
