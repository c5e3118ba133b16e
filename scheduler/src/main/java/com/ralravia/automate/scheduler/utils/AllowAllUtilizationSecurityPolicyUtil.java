package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;

import java.util.Set;

/**
 * The policy check of the utilization (OData) role: that role holds no security policies, and
 * every signed-in user may read all utilization data.
 */
public class AllowAllUtilizationSecurityPolicyUtil extends SecurityPolicyUtil {

    public AllowAllUtilizationSecurityPolicyUtil(SchedulerApplication schedulerApplication) {
        super(schedulerApplication);
    }

    /**
     * None of these overrides consults the superclass. Principals, resources and actions are
     * ignored.
     */
    @Override
    public boolean isAnyAllowed(Set<Identifier> principalIdentifiers, Identifier resourceIdentifier, Permission action) {
        return true;
    }

    @Override
    public boolean isAnyAllowed(Set<Identifier> principalIdentifiers, Set<Identifier> resourceIdentifiers, Permission action) {
        return true;
    }

    /**
     * This is true even when no actions are passed.
     */
    @Override
    public boolean isAnyAllowed(Set<Identifier> principalIdentifiers, Set<Identifier> resourceIdentifiers, Permission... actions) {
        return true;
    }
}
