/*
 * Answers legal hold participation lookups from the legal hold resource when participant caching
 * is enabled in configuration, and otherwise from the scheduler configuration DAO with the same
 * arguments. The choice, the application and the resource are captured once, when getInstance
 * first builds the shared instance, so every method on that instance keeps using the same source.
 * Each lookup method is a two-way branch with no state of its own beyond those fields.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.LegalHoldResource;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;

import java.util.List;
import java.util.Set;

public class LegalHoldParticipationCache {
    /**
     * These fields are filled only by getInstance, so lookups need an instance obtained there.
     */
    private SchedulerApplication schedulerApplication;
    private LegalHoldResource resource;
    private boolean cacheEnabled;
    private static LegalHoldParticipationCache instance;

    /**
     * Lazy creation is synchronized; the cache flag and resource are read once, so later
     * configuration changes are not seen.
     */
    public static synchronized LegalHoldParticipationCache getInstance() {
        if (instance == null) {
            instance = new LegalHoldParticipationCache();
            instance.schedulerApplication = SchedulerApplication.getInstance();
            instance.resource = instance.schedulerApplication.getLegalHoldResource();
            instance.cacheEnabled = instance.schedulerApplication.getConfiguration().isCacheLegalHoldParticipants();
        }
        return instance;
    }

    /**
     * Looks up a single participation for the given hold, user and role, rather than a list.
     */
    public LegalHoldParticipation getUserLegalHoldParticipation(String legalHoldId, String userId, LegalHoldRole role) {
        if (cacheEnabled) {
            return resource.getUserLegalHoldParticipation(legalHoldId, userId, role);
        }
        return schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipation(legalHoldId, userId, role);
    }

    /**
     * Two String arguments select this overload, which covers one user within one hold; passing a
     * literal null as the second argument does not compile, since it matches both this overload
     * and the role-based one below.
     */
    public List<LegalHoldParticipation> getUserLegalHoldParticipations(String legalHoldId, String userId) {
        if (cacheEnabled) {
            return resource.getUserLegalHoldParticipations(legalHoldId, userId);
        }
        return schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipations(legalHoldId, userId);
    }

    /**
     * Narrows a user's participations by role instead of by hold.
     */
    public List<LegalHoldParticipation> getUserLegalHoldParticipations(String userId, LegalHoldRole role) {
        if (cacheEnabled) {
            return resource.getUserLegalHoldParticipations(userId, role);
        }
        return schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipations(userId, role);
    }

    /**
     * Role-filtered participants of one hold; the overload below takes the hold id alone and
     * passes no role.
     */
    public List<LegalHoldParticipation> getLegalHoldParticipations(String legalHoldId, LegalHoldRole role) {
        if (cacheEnabled) {
            return resource.getLegalHoldParticipations(legalHoldId, role);
        }
        return schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, role);
    }

    public List<LegalHoldParticipation> getLegalHoldParticipations(String legalHoldId) {
        if (cacheEnabled) {
            return resource.getLegalHoldParticipations(legalHoldId);
        }
        return schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId);
    }

    /**
     * Returns only the user ids of the hold's participants in the given role, as a set, rather
     * than full participation objects.
     */
    public Set<String> getLegalHoldParticipationUserIds(String legalHoldId, LegalHoldRole role) {
        if (cacheEnabled) {
            return resource.getLegalHoldParticipationUserIds(legalHoldId, role);
        }
        return schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipationUserIds(legalHoldId, role);
    }
}
