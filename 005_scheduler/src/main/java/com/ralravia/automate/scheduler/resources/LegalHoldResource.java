package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.LegalHoldWorker;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldTaskState;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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

    private static final String IDENTIFIER_TYPE_ID = "id";
    private static final String IDENTIFIER_TYPE_EMAIL = "email";
    private static final String IDENTIFIER_TYPE_NAME = "name";

    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;
    private final LegalHoldWorker legalHoldWorker;
    private final Map<String, LegalHold> legalHolds;
    private final Map<String, SecurityPolicy> implicitAdministratorPolicies;
    private final Map<String, SecurityPolicy> implicitCustodianPolicies;
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldResource.class);

    public LegalHoldResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        legalHoldWorker = new LegalHoldWorker(schedulerApplication);
        legalHolds = new HashMap<>();
        implicitAdministratorPolicies = new HashMap<>();
        implicitCustodianPolicies = new HashMap<>();
    }

    /**
     * Loads every stored hold into memory, settles task states left from the previous run and
     * builds each hold's implicit policies.
     */
    public void initializeLegalHoldsFromStore() {
        LOGGER.info("Initializing Legal Holds from store");

        final List<LegalHold> legalHolds = schedulerApplication.getSchedulerConfigurationDao().getLegalHolds();
        for (final LegalHold legalHold : legalHolds) {
            this.legalHolds.put(legalHold.getId(), legalHold);
            if (legalHold.getTaskState() == null) {
                legalHold.setTaskDone();
            } else if (legalHold.getTaskState() != LegalHoldTaskState.DONE && legalHold.getTaskState() != LegalHoldTaskState.ERROR) {
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.TaskInterrupted", legalHold.getTaskState().getLocalizedString()));
            }
            updateLegalHoldImplicitPolicies(legalHold.getId());
        }
    }

    public void updateLegalHoldImplicitPolicies(String legalHoldId) {
        updateLegalHoldImplicitPolicies(legalHoldId, null);
    }

    public void updateLegalHoldImplicitPolicies(String legalHoldId, List<LegalHoldParticipation> legalHoldParticipations) {
        // Both policies are dropped first so that a hold that is missing, has left the manage
        // states, or has lost all administrators or custodians keeps no stale policy.
        implicitAdministratorPolicies.remove(legalHoldId);
        implicitCustodianPolicies.remove(legalHoldId);

        final LegalHold legalHold = legalHolds.get(legalHoldId);
        if (legalHold != null && LegalHold.manageStates.contains(legalHold.getState())) {
            final List<LegalHoldParticipation> administrators = new ArrayList<>();
            final List<LegalHoldParticipation> custodians = new ArrayList<>();
            // A null list means the caller has no fresh participations, so they are read from the
            // store; passing a list avoids that read.
            if (legalHoldParticipations == null) {
                legalHoldParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHold.getId());
            }
            for (final LegalHoldParticipation participation : legalHoldParticipations) {
                if (participation.getRole() == LegalHoldRole.ADMINISTRATOR) {
                    administrators.add(participation);
                } else if (participation.getRole() == LegalHoldRole.CUSTODIAN) {
                    custodians.add(participation);
                }
            }
            if (administrators.size() > 0) {
                final SecurityPolicy administratorPolicy = schedulerApplication.getLegalHoldUtils().buildAdministratorImplicitPolicy(legalHold, administrators);
                implicitAdministratorPolicies.put(legalHold.getId(), administratorPolicy);
            }
            // Custodians get a policy only while the hold is also in a reply state, while
            // administrators need just a manage state.
            if (custodians.size() > 0 && LegalHold.replyStates.contains(legalHold.getState())) {
                final SecurityPolicy custodianPolicy = schedulerApplication.getLegalHoldUtils().buildCustodianImplicitPolicy(legalHold);
                implicitCustodianPolicies.put(legalHold.getId(), custodianPolicy);
            }
        }

        // Flush the SecurityPolicies cache
        ResponseCache.getInstance().resetKeyId(CacheKey.SECURITY_POLICIES, "");
    }

    public LegalHold getLegalHold(String id) {
        return legalHolds.get(id);
    }

    public Collection<LegalHold> getLegalHolds() {
        // This is a live view of the map, not a copy.
        return legalHolds.values();
    }

    /**
     * Returns a new list with administrator policies first, then custodian policies.
     */
    public List<SecurityPolicy> getLegalHoldImplicitPolicies() {
        final List<SecurityPolicy> implicitPolicies = new ArrayList<>(implicitAdministratorPolicies.values());
        implicitPolicies.addAll(implicitCustodianPolicies.values());
        return implicitPolicies;
    }

    private boolean isLegalHoldCommandInProgress(LegalHold legalHold) {
        // A hold counts as busy if its own flag says so or the worker still has queued work for
        // it.
        return legalHold.getCommandInProgress() || legalHoldWorker.containsWorkForLegalHold(legalHold.getId());
    }
}
