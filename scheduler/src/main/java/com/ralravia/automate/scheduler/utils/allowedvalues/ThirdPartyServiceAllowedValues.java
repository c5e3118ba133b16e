/*
 * Lists the third-party services a user may pick for a service parameter, as name and ID items.
 * The base class's allowed values filter the services by ID or name. setParameterType, if called
 * before the listing, limits them to one service type. The scheduler's security policy then
 * decides per service whether the user holds both VIEW and the requested scope permission.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.thirdparty.ThirdPartyServiceSession;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ParameterType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ThirdPartyServiceAllowedValues extends ParameterAllowedValues
{
    protected BearerUser user;
    private ParameterType parameterType;

    public ThirdPartyServiceAllowedValues(SchedulerApplication schedulerApplication,
            Parameter parameter,
            List<String> clientAllowedValues,
            List<String> matterAllowedValues,
            List<String> clientPoolAllowedValues,
            BearerUser user)
    {
        super(schedulerApplication, parameter, clientAllowedValues, matterAllowedValues, clientPoolAllowedValues);
        this.user = user;
    }

    public void setParameterType(ParameterType parameterType)
    {
        this.parameterType = parameterType;
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission)
    {
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<AllowedValueItem>();

        for (ThirdPartyService thirdPartyService : schedulerApplication.getThirdPartyServiceResource().getThirdPartyServices())
        {
            // Only an explicit FALSE skips a service; a null enabled flag lets it through.
            if (Boolean.FALSE.equals(thirdPartyService.getEnabled()))
            {
                continue;
            }
            // A null parameterType applies no type filter.
            if (parameterType != null && thirdPartyService.getParameterType() != parameterType)
            {
                continue;
            }
            if (matchesAllowedValues(parameterAllowedValues, thirdPartyService.getId(), thirdPartyService.getName()))
            {
                ThirdPartyService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService);
                Set<Permission> userPermissions = result.getUserPermissions();
                // For job submission the user's session must also load and carry no license
                // exception; an IOException is logged and the service is skipped.
                if (allowedValuesScopePermission.equals(Permission.SUBMIT_JOB))
                {
                    ThirdPartyServiceSession<?,?> serviceSession;
                    try
                    {
                        serviceSession = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(thirdPartyService.getId(), user.getId());
                    }
                    catch (IOException e)
                    {
                        LOGGER.error("Cannot retrieve session", e);
                        continue;
                    }

                    if (serviceSession.getLicenseException() != null)
                    {
                        continue;
                    }
                }

                // The item takes its name and ID from the permission-annotated result.
                if (userPermissions.contains(Permission.VIEW) && userPermissions.contains(allowedValuesScopePermission))
                {
                    parameterAllowedValueItems.add(new AllowedValueItem(result.getName(), result.getId()));
                }
            }
        }

        return parameterAllowedValueItems;
    }
}
