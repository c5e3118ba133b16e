/*
 * Synchronizes a Microsoft user service's unified groups and SharePoint sites into stored user
 * service objects and returns the total number persisted. Each kind is synchronized separately, so
 * a failure in one still lets the other run and records an error on the service status. When the
 * direct SharePoint query fails with an IOException, the sites are read through the first
 * available Purview third-party session instead.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.scheduler.security.thirdparty.PurviewServiceSession;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftSharePointSite;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftUnifiedGroup;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.graphapi.Site;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MicrosoftUserServiceWorker extends UserServiceWorker {

  private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(MicrosoftUserServiceWorker.class);

  public MicrosoftUserServiceWorker(SchedulerApplication schedulerApplication, MicrosoftUserService userService) {
    super(schedulerApplication, userService);
  }

  @Override
  public int synchronizeObjects(UserServiceClient userServiceClient) {
    // The cast sits outside both try blocks, so a client of another type fails the whole call
    // instead of being recorded as a status error.
    MicrosoftOidcUserServiceClient microsoftUserServiceClient = (MicrosoftOidcUserServiceClient) userServiceClient;

    // Only the parts that succeed add to the count. If both parts fail, the second error
    // overwrites the first in the service status.
    int synchronizedObjectsCount = 0;
    try {
      synchronizedObjectsCount += synchronizeUnifiedGroups(microsoftUserServiceClient);
    } catch (Exception e) {
      LOGGER.error("Could not synchronize " + userService + " Unified Groups", e);
      userService.getStatus().setError(iu.getFormattedString(
              "UsersResource.ScheduledQueryError", new Object[]{userService.getName(), e}));
    }
    try {
      synchronizedObjectsCount += synchronizeSharePointSites(microsoftUserServiceClient);
    } catch (Exception e) {
      LOGGER.error("Could not synchronize " + userService + " SharePoint sites", e);
      userService.getStatus().setError(iu.getFormattedString(
              "UsersResource.ScheduledQueryError", new Object[]{userService.getName(), e}));
    }
    return synchronizedObjectsCount;
  }

  private int synchronizeUnifiedGroups(MicrosoftOidcUserServiceClient microsoftUserServiceClient) throws IOException {
    LOGGER.info("Querying " + userService + " unified groups");
    // Duration is logged in whole seconds by integer division, so 2500 ms shows as 2 s.
    long startMs = DateTime.now(DateTimeZone.UTC).getMillis();
    List<MicrosoftUnifiedGroup> serviceGroups = microsoftUserServiceClient.getUnifiedGroups((MicrosoftUserService) userService);
    long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
    LOGGER.info("Querying " + userService + " unified groups took " + ((endMs - startMs) / 1000) + " s");
    LOGGER.info("Microsoft Authentication Service " + userService.getName() + " found " + serviceGroups.size() + " Unified Groups");
    return persistUserServiceObjects(UserServiceObjectType.UNIFIED_GROUP, serviceGroups);
  }

  private int synchronizeSharePointSites(MicrosoftOidcUserServiceClient microsoftUserServiceClient) throws IOException {
    LOGGER.info("Querying " + userService + " sharepoint sites");
    long startMs = DateTime.now(DateTimeZone.UTC).getMillis();
    List<MicrosoftSharePointSite> serviceSites;
    try {
      serviceSites = microsoftUserServiceClient.getSharePointSites((MicrosoftUserService) userService, true);
    } catch (IOException e) {
      LOGGER.error("Could not query " + userService + " sharepoint sites", e);
      // The fallback covers only an IOException. Other exceptions propagate to synchronizeObjects.
      PurviewServiceSession purviewServiceSession = getFirstThirdPartyServiceSession();
      // Without a signed-in Purview session, the original query error is rethrown.
      if (purviewServiceSession == null || !purviewServiceSession.getSignedIn()){
        throw e;
      }
      LOGGER.info("Querying with thirdPartyService " + purviewServiceSession.getServiceId() + " userCredential, signed in as: " + purviewServiceSession.getUserCredential().getUsername());
      try {
        serviceSites = new ArrayList<>();
        for (Site site : purviewServiceSession.getSharePointSites(true)) {
          // Each site is wrapped and tagged with this user service's id so it is persisted under
          // this service.
          MicrosoftSharePointSite sharePointSite = new MicrosoftSharePointSite(site);
          sharePointSite.setUserServiceId(userService.getId());
          serviceSites.add(sharePointSite);
        }
        // Mock sites are added only on this fallback path, using the configured mock count.
        boolean mockOptionsEnabled = schedulerApplication.getConfiguration().getMockOptionsEnabled();
        if (mockOptionsEnabled) {
          serviceSites.addAll(microsoftUserServiceClient.buildMockSharePointSites(userService.getId(), schedulerApplication.getConfiguration().getMockOptionsCount()));
        }
      } catch (Exception ex) {
        // Logs which third-party service failed and then rethrows, so synchronizeObjects records
        // the error.
        LOGGER.error("Could not query " + userService + " sharepoint sites with thirdPartyService " + purviewServiceSession.getServiceId() + " userCredential", ex);
        throw ex;
      }
    }
    long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
    LOGGER.info("Querying " + userService + " sharepoint sites took " + ((endMs - startMs) / 1000) + " s");
    LOGGER.info("Microsoft Authentication Service " + userService.getName() + " found " + serviceSites.size() + " SharePoint sites");
    return persistUserServiceObjects(UserServiceObjectType.SHARE_POINT_SITE, serviceSites);
  }

  /**
   * Returns a session for the first enabled Purview service linked to this authentication service.
   * A service-scoped service uses this user service's id as the user. Otherwise the first
   * signed-in user-scope credential is used. A failed session lookup is logged and the search
   * continues, and null is returned when nothing is found.
   */
  private PurviewServiceSession getFirstThirdPartyServiceSession() {
    for (ThirdPartyService thirdPartyService : schedulerApplication.getThirdPartyServiceResource().getThirdPartyServicesUsingOidcAuthenticationService(userService)) {
      if (Boolean.TRUE.equals(thirdPartyService.getEnabled()) && thirdPartyService instanceof PurviewService) {
        if (thirdPartyService.getAuthenticationScope() == ThirdPartyAuthenticationScope.SERVICE) {
          try {
            return (PurviewServiceSession) schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(thirdPartyService.getId(), userService.getId(), true);
          } catch (IOException e) {
            LOGGER.error("Cannot retrieve client", e);
          }
        } else {
          // Only credentials stored with USER scope are considered, and signed-out ones are
          // skipped.
          for (ThirdPartyUserCredential thirdPartyUserCredential : schedulerApplication.getSchedulerConfigurationDao().getThirdPartyUserCredentials(thirdPartyService.getId(), ThirdPartyAuthenticationScope.USER)) {
            if (thirdPartyUserCredential.getSignedIn()) {
              try {
                return (PurviewServiceSession) schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(thirdPartyService.getId(), thirdPartyUserCredential.getUserId(), true);
              } catch (IOException e) {
                LOGGER.error("Cannot retrieve client", e);
              }
            }
          }
        }
      }
    }
    return null;
  }

}
