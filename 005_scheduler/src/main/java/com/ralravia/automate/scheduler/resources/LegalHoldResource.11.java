package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.LegalHoldWorker;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.ralravia.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import io.swagger.v3.oas.annotations.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {

   private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
   private final SchedulerApplication schedulerApplication;
   private final LegalHoldWorker legalHoldWorker;

   /**
    * Applies changes from a legal hold submission to an existing legal hold.
    *
    * @param user The user updating the legal hold.
    * @param originalLegalHold The legal hold to update.
    * @param legalHoldSubmission The legal hold updates.
    * @param remoteAddress The remote address from the originating request.
    */
   private void performLegalHoldUpdate(BearerUser user, LegalHold originalLegalHold, LegalHoldSubmission legalHoldSubmission, String remoteAddress) {
      boolean isDraft = originalLegalHold.getState() == LegalHoldState.DRAFT;
      boolean isActive = originalLegalHold.getState() == LegalHoldState.ACTIVE;
      // Notices are built or updated only for an active hold that is not silent. A null silent
      // flag counts as not silent.
      boolean sendNotices = isActive && !Boolean.TRUE.equals(originalLegalHold.getSilent());
      // Collects one localized line per applied change and is passed to the participation and
      // events task at the end.
      List<String> changedDetails = new ArrayList<>();

      Boolean triggerJobs = legalHoldSubmission.getTriggerJobs();
      if (triggerJobs != null && !triggerJobs.equals(originalLegalHold.getTriggerJobs())) {
         originalLegalHold.setTriggerJobs(triggerJobs);
         changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.TriggerJobs", triggerJobs));
      }

      String resourcePoolId = legalHoldSubmission.getResourcePoolId();
      // A new ID is stored even if it resolves to no pool, in which case the detail line reads as
      // unassigned.
      if (resourcePoolId != null && !resourcePoolId.equals(originalLegalHold.getResourcePoolId())) {
         originalLegalHold.setResourcePoolId(resourcePoolId);
         ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
         if (resourcePool != null) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.ResourcePool", resourcePool.getName()));
         } else {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.ResourcePool", iu.getString("JobResource.SubmissionDetails.Unassigned")));
         }
      }

      String executionProfileId = legalHoldSubmission.getExecutionProfileId();
      if (executionProfileId != null && !executionProfileId.equals(originalLegalHold.getExecutionProfileId())) {
         originalLegalHold.setExecutionProfileId(executionProfileId);
         ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
         if (executionProfile != null) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.ExecutionProfile", executionProfile.getName()));
         } else {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.ExecutionProfile", iu.getString("JobResource.SubmissionDetails.Unassigned")));
         }
      }

      Priority priority = legalHoldSubmission.getPriority();
      if (priority != null && !priority.equals(originalLegalHold.getPriority())) {
         originalLegalHold.setPriority(priority);
         changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Priority", priority));
      }

      String dataRepositoryId = legalHoldSubmission.getDataRepositoryId();
      // When the repository cannot be found, the detail line records the raw ID instead of a name.
      if (dataRepositoryId != null && !dataRepositoryId.equals(originalLegalHold.getDataRepositoryId())) {
         originalLegalHold.setDataRepositoryId(dataRepositoryId);
         DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
         if (dataRepository != null) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.DataRepository", dataRepository.getName()));
         } else {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.DataRepositoryId", dataRepositoryId));
         }
      }

      String smtpServerId = legalHoldSubmission.getSmtpServerId();
      // When the service cannot be found, the detail line records the raw ID instead of a name.
      if (smtpServerId != null && !smtpServerId.equals(originalLegalHold.getSmtpServerId())) {
         originalLegalHold.setSmtpServerId(smtpServerId);
         ThirdPartyService smtpService = schedulerApplication.getThirdPartyServiceResource().getThirdPartyService(smtpServerId);
         if (smtpService != null) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SmtpService", smtpService.getName()));
         } else {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SmtpServiceId", smtpServerId));
         }
      }

      String schedulerUrl = legalHoldSubmission.getSchedulerUrl();
      // A blank URL is ignored so the stored one is kept. The stored value is trimmed.
      if (schedulerUrl != null && schedulerUrl.trim().length() > 0 && !schedulerUrl.equals(originalLegalHold.getSchedulerUrl())) {
         originalLegalHold.setSchedulerUrl(schedulerUrl.trim());
         changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SchedulerUrl", schedulerUrl.trim()));
      }

      Boolean enableLoginLinks = legalHoldSubmission.getEnableLoginLinks();
      if (enableLoginLinks != null && !enableLoginLinks.equals(originalLegalHold.getEnableLoginLinks())) {
         originalLegalHold.setEnableLoginLinks(enableLoginLinks);
         changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.EnableLoginLinks", enableLoginLinks));
      }

      Map<String, com.ralravia.automate.utils.models.api.job.Parameter> parameters = legalHoldSubmission.getParameters();
      Boolean silent = legalHoldSubmission.getSilent();
      // A submitted silent flag only counts while the hold is a draft, since silent can only be
      // changed in that state. Otherwise the stored flag decides. A null stored flag counts as not
      // silent, because only Boolean.TRUE makes the hold silent.
      boolean notSilentLegalHold = (isDraft && silent != null ? silent : originalLegalHold.getSilent()) != Boolean.TRUE;
      // Parameters are handled only for non-silent holds in the DRAFT or ACTIVE state. A null
      // parameter map in the submission leaves the stored parameters untouched.
      if (notSilentLegalHold && (isDraft || isActive) && parameters != null) {
         // This map may be changed below
         Map<String, com.ralravia.automate.utils.models.api.job.Parameter> originalParameters = originalLegalHold.getParameters();
         if (isDraft) {
            originalLegalHold.setParameters(parameters);
         } else {
            // Parameters can be added but not changed after a legal hold is active
            for (Map.Entry<String, com.ralravia.automate.utils.models.api.job.Parameter> entry : parameters.entrySet()) {
               if (!originalParameters.containsKey(entry.getKey())) {
                  originalParameters.put(entry.getKey(), entry.getValue());
                  changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Parameter", entry.getValue().getName(), entry.getValue().getValue()));
               }
            }
         }

         // For an active hold, keys added just above are already in originalParameters with the
         // same value, so they are not logged a second time here. For a draft, every new or
         // changed key is logged only by this loop.
         for (String key : parameters.keySet()) {
            com.ralravia.automate.utils.models.api.job.Parameter parameter = parameters.get(key);
            com.ralravia.automate.utils.models.api.job.Parameter originalParameter = originalParameters.get(key);
            if (originalParameter == null || !originalParameter.getValue().equals(parameter.getValue())) { // New or different parameter
               changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Parameter", parameter.getName(), parameter.getValue()));
            }
         }
      }

      NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
      NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
      NoticeConfiguration recurringNoticeConfiguration = legalHoldSubmission.getRecurringNoticeConfiguration();
      LinkedHashMap<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
      LinkedHashMap<String, TriggerConfiguration> triggerConfigurations  = legalHoldSubmission.getTriggerConfigurations();

      // The changed flags are worked out before any setter runs, so both state branches compare
      // against the stored values. A null submitted configuration always means no change. A
      // missing stored configuration with a non-null submitted one always counts as a change.
      boolean holdNoticeConfigurationChanged = holdNoticeConfiguration != null &&
            (originalLegalHold.getHoldNoticeConfiguration() == null || originalLegalHold.getHoldNoticeConfiguration().different(holdNoticeConfiguration));
      boolean releaseNoticeConfigurationChanged = releaseNoticeConfiguration != null &&
            (originalLegalHold.getReleaseNoticeConfiguration() == null || originalLegalHold.getReleaseNoticeConfiguration().different(releaseNoticeConfiguration));
      boolean recurringNoticeConfigurationChanged = recurringNoticeConfiguration != null &&
            (originalLegalHold.getRecurringNoticeConfiguration() == null || originalLegalHold.getRecurringNoticeConfiguration().different(recurringNoticeConfiguration));

      // A map counts as changed when its size differs or any submitted key is missing or different
      // in the stored map. Comparing sizes first catches removed keys, which the key scan alone
      // would miss. For example, stored {a, b} and submitted {a} differ on size even though a
      // matches.
      boolean surveyNoticeConfigurationsChanged = surveyNoticeConfigurations != null &&
            (originalLegalHold.getSurveyNoticeConfigurations() == null ||
                  surveyNoticeConfigurations.size() != originalLegalHold.getSurveyNoticeConfigurations().size() ||
                  surveyNoticeConfigurations.keySet().stream().anyMatch(key -> {
                     NoticeConfiguration oldSurveyNoticeConfiguration = originalLegalHold.getSurveyNoticeConfigurations().get(key);
                     NoticeConfiguration surveyNoticeConfiguration = surveyNoticeConfigurations.get(key);
                     return oldSurveyNoticeConfiguration == null || oldSurveyNoticeConfiguration.different(surveyNoticeConfiguration);
                  })
            );

      boolean triggerConfigurationsChanged = triggerConfigurations != null &&
            (originalLegalHold.getTriggerConfigurations() == null ||
                  triggerConfigurations.size() != originalLegalHold.getTriggerConfigurations().size() ||
                  triggerConfigurations.keySet().stream().anyMatch(key -> {
                     TriggerConfiguration originalTriggerConfiguration = originalLegalHold.getTriggerConfigurations().get(key);
                     TriggerConfiguration triggerConfiguration = triggerConfigurations.get(key);
                     return originalTriggerConfiguration == null || originalTriggerConfiguration.different(triggerConfiguration);
                  })
            );

      // Only a draft may change its matter, name, description, survey trigger, silent flag, or
      // have its notice and trigger configurations replaced outright. An active hold keeps these,
      // and its configurations are merged in the branch below.
      if (isDraft) {
         // Cannot move an active legal hold to a different matter
         if (legalHoldSubmission.getMatterId() != null && !legalHoldSubmission.getMatterId().equals(originalLegalHold.getMatterId())) {
            originalLegalHold.setMatterId(legalHoldSubmission.getMatterId());
            // The client is taken from the new matter, so the hold's client always follows its
            // matter instead of being set independently.
            Matter matter = schedulerApplication.getClientResource().getMatter(legalHoldSubmission.getMatterId());
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Matter", matter.getName()));
            originalLegalHold.setClientId(matter.getClientId());
            Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Client", client.getName()));
         }

         String name = legalHoldSubmission.getName();
         // A blank or whitespace-only name is ignored, so a draft never loses its name. The stored
         // name is trimmed, but the change check compares the untrimmed input.
         if (name != null && name.trim().length() > 0 && !name.equals(originalLegalHold.getName())) {
            originalLegalHold.setName(name.trim());
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Name", name.trim()));
         }

         String description = legalHoldSubmission.getDescription();
         // Unlike the name, an empty description is accepted and clears the stored one.
         if (description != null && !description.equals(originalLegalHold.getDescription())) {
            originalLegalHold.setDescription(description.trim());
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Description", description.trim()));
         }

         SurveyNoticesTrigger surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
         // Enum constants are compared by identity here.
         if (surveyNoticesTrigger != null && surveyNoticesTrigger != originalLegalHold.getSurveyNoticesTrigger()) {
            originalLegalHold.setSurveyNoticesTrigger(surveyNoticesTrigger);
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SurveyNoticesTrigger", LocalizableEnumUtils.getLocalizedString("SchedulerText", surveyNoticesTrigger)));
         }

         if (silent != null && !silent.equals(originalLegalHold.getSilent())) {
            originalLegalHold.setSilent(silent);
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Silent", silent));
         }

         if (holdNoticeConfigurationChanged) {
            originalLegalHold.setHoldNoticeConfiguration(holdNoticeConfiguration);
            changedDetails.add(iu.getString("LegalHoldResource.Details.HoldNoticeConfiguration"));
         }

         if (recurringNoticeConfigurationChanged) {
            originalLegalHold.setRecurringNoticeConfiguration(recurringNoticeConfiguration);
            changedDetails.add(iu.getString("LegalHoldResource.Details.RecurringNoticeConfiguration"));
         }

         if (releaseNoticeConfigurationChanged) {
            originalLegalHold.setReleaseNoticeConfiguration(releaseNoticeConfiguration);
            changedDetails.add(iu.getString("LegalHoldResource.Details.ReleaseNoticeConfiguration"));
         }

         if (surveyNoticeConfigurationsChanged) {
            originalLegalHold.setSurveyNoticeConfigurations(surveyNoticeConfigurations);
            changedDetails.add(iu.getString("LegalHoldResource.Details.SurveyNoticeConfigurations"));
         }

         if (triggerConfigurationsChanged) {
            originalLegalHold.setTriggerConfigurations(triggerConfigurations);
            changedDetails.add(iu.getString("LegalHoldResource.Details.TriggerConfigurations"));
         }
      }

      if (isActive) {
         // An active hold merges the submitted configuration into the existing one, passing false,
         // instead of replacing it. When no configuration is stored, the change is dropped for an
         // active hold.
         if (holdNoticeConfigurationChanged && originalLegalHold.getHoldNoticeConfiguration() != null) {
            // Update existing notices
            originalLegalHold.getHoldNoticeConfiguration().update(holdNoticeConfiguration, false);
            changedDetails.add(iu.getString("LegalHoldResource.Details.HoldNoticeConfiguration"));
            if (sendNotices) {
               schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getHoldNoticeConfiguration());
            }
         }

         if (recurringNoticeConfigurationChanged && originalLegalHold.getRecurringNoticeConfiguration() != null) {
            // Update existing notices
            originalLegalHold.getRecurringNoticeConfiguration().update(recurringNoticeConfiguration, false);
            changedDetails.add(iu.getString("LegalHoldResource.Details.RecurringNoticeConfiguration"));
            if (sendNotices) {
               schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getRecurringNoticeConfiguration());
            }
         }

         if (releaseNoticeConfigurationChanged && originalLegalHold.getReleaseNoticeConfiguration() != null) {
            // Update existing notices
            originalLegalHold.getReleaseNoticeConfiguration().update(releaseNoticeConfiguration, false);
            changedDetails.add(iu.getString("LegalHoldResource.Details.ReleaseNoticeConfiguration"));
            if (sendNotices) {
               schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getReleaseNoticeConfiguration());
            }
         }

         if (surveyNoticeConfigurationsChanged) {
            // Creates the map so new survey configurations can be added to an active hold that had
            // none.
            if (originalLegalHold.getSurveyNoticeConfigurations() == null) {
               originalLegalHold.setSurveyNoticeConfigurations(new LinkedHashMap<>());
            }

            for (String id : surveyNoticeConfigurations.keySet()) {
               NoticeConfiguration surveyConfiguration = surveyNoticeConfigurations.get(id);
               NoticeConfiguration originalSurveyConfiguration = originalLegalHold.getSurveyNoticeConfigurations().get(id);

               if (originalSurveyConfiguration != null) {
                  // Update existing notices
                  originalSurveyConfiguration.update(surveyConfiguration, true);
               } else {
                  // Add new survey notices
                  originalLegalHold.getSurveyNoticeConfigurations().put(id, surveyConfiguration);
               }

               if (sendNotices) {
                  // Reads back from the stored map so notices are built from the merged
                  // configuration, not the raw submission.
                  schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getSurveyNoticeConfigurations().get(id));
               }
            }
            // Utilization is recorded only after every survey configuration has been merged.
            trackLegalHoldNoticesUtilization(originalLegalHold);

            changedDetails.add(iu.getString("LegalHoldResource.Details.SurveyNoticeConfigurations"));
         }

         if (triggerConfigurationsChanged) {
            // Same as for surveys: trigger configurations on an active hold are only updated or
            // added, never removed.
            if (originalLegalHold.getTriggerConfigurations() == null) {
               originalLegalHold.setTriggerConfigurations(new LinkedHashMap<>());
            }

            for (String id : triggerConfigurations.keySet()) {
               TriggerConfiguration triggerConfiguration = triggerConfigurations.get(id);
               TriggerConfiguration originalTriggerConfiguration = originalLegalHold.getTriggerConfigurations().get(id);
               if (originalTriggerConfiguration != null) {
                  // Update existing trigger
                  originalTriggerConfiguration.update(triggerConfiguration);
               } else {
                  // Add new trigger
                  originalLegalHold.getTriggerConfigurations().put(id, triggerConfiguration);
               }
            }

            changedDetails.add(iu.getString("LegalHoldResource.Details.TriggerConfigurations"));
         }
      }

      // Queued before the hold is saved. The collected change lines travel with the submitted
      // administrator and custodian IDs.
      legalHoldWorker.submitUpdateLegalHoldParticipationsAndEventsTask(remoteAddress, user, originalLegalHold,
            legalHoldSubmission.getAdministratorIds(), legalHoldSubmission.getCustodianIds(), changedDetails);
      // The hold was changed in place above, so saving writes all accepted changes at once.
      schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(originalLegalHold);
      trackLegalHoldUtilization(originalLegalHold);
   }
}
