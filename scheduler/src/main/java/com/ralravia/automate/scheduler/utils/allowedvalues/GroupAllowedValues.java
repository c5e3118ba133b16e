/*
 * Lists group names from the first investigate third-party service the user may use, for use as a
 * parameter's allowed values. The scan over configured services stops at the first one that is
 * enabled, available by default and grants the user both VIEW and the requested scope permission.
 * It queries that service through a REST client that calls the scheduler's own loopback URL, with
 * the loopback certificate fingerprint pinned and a new ephemeral API key for the user. The
 * returned names are not passed through matchesAllowedValues.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.thirdparty.InvestigateService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.workflow.core.utils.investigate.Group;
import com.ralravia.automate.workflow.core.utils.investigate.InvestigateServiceRestClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupAllowedValues extends ParameterAllowedValues {

    protected BearerUser user;

    public GroupAllowedValues(SchedulerApplication schedulerApplication, Parameter parameter,
                              List<String> clientAllowedValues, List<String> matterAllowedValues,
                              List<String> clientPoolAllowedValues, BearerUser user) {
        super(schedulerApplication, parameter, clientAllowedValues, matterAllowedValues, clientPoolAllowedValues);
        this.user = user;
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission) {
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<>();

        for (ThirdPartyService thirdPartyService : schedulerApplication.getThirdPartyServiceResource().getThirdPartyServices()) {
            if (!(thirdPartyService instanceof InvestigateService)) {
                continue;
            }

            // Boolean.TRUE.equals treats a null flag as false, so a service whose enabled or
            // default-availability flag is unset is skipped.
            if (!Boolean.TRUE.equals(thirdPartyService.getEnabled()) ||
                    !Boolean.TRUE.equals(thirdPartyService.getAvailableByDefault())) {
                continue;
            }

            ThirdPartyService permittedService = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user, thirdPartyService);
            Set<Permission> userPermissions = permittedService.getUserPermissions();

            // Both VIEW and the caller's scope permission must be in the permissions set for this
            // user; otherwise the next service is tried.
            if (!(userPermissions.contains(Permission.VIEW) &&
                    userPermissions.contains(allowedValuesScopePermission))) {
                continue;
            }

            // Tracking the first valid InvestigateService thirdPartyService...
            String investigateServiceId = thirdPartyService.getId();
            String schedulerUrl = schedulerApplication.getConfiguration().getLoopbackUrl();
            Set<String> whitelistedCertFingerprints = new HashSet<>();
            // The only fingerprint given to the client is the loopback one from the configuration.
            whitelistedCertFingerprints.add(schedulerApplication.getConfiguration().getLoopbackFingerprint());
            // A new ephemeral API key is created for the user on every call, and its bearer token
            // authenticates the client's requests.
            String bearerToken = schedulerApplication.getApiKeyResource()
                    .addEphemeralApiKey(user).getBearerToken();

            // try-with-resources closes the client even when getGroups throws.
            try (InvestigateServiceRestClient investigateServiceClient = new InvestigateServiceRestClient(
                    investigateServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints)) {
                List<Group> groups = investigateServiceClient.getGroups();
                for (Group group : groups) {
                    parameterAllowedValueItems.add(new AllowedValueItem(group.getName()));
                }
            } catch (GeneralSecurityException | IOException exception) {
                LOGGER.error("Cannot create Investigate client", exception);
            }

            // The loop ends after the first qualifying service whether or not its groups were
            // fetched, and later investigate services are never queried.
            break;
        }

        return parameterAllowedValueItems;
    }

}
