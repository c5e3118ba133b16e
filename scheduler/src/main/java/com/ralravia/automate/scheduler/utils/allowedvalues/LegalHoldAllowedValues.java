/*
 * Offers legal holds as allowed values, each item holding the hold's name and id. A hold is kept
 * only if it passes the inherited session allowed values by id or name and the user has VIEW on
 * the hold itself. The user's permissions on the built-in legal-holds scope must also include the
 * caller's requested permission.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LegalHoldAllowedValues extends ParameterAllowedValues {

    protected BearerUser user;

    public LegalHoldAllowedValues(SchedulerApplication schedulerApplication, Parameter parameter,
            List<String> clientAllowedValues, List<String> matterAllowedValues,
            List<String> clientPoolAllowedValues, BearerUser user) {
        super(schedulerApplication, parameter, clientAllowedValues, matterAllowedValues, clientPoolAllowedValues);
        this.user = user;
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission) {
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<>();
        for (LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
            // The allowed-value check runs first, so permissions are looked up only for holds that
            // could be listed.
            if (!matchesAllowedValues(parameterAllowedValues, legalHold.getId(), legalHold.getName())) {
                continue;
            }

            Set<Identifier> scopeIdentifiers = new HashSet<>();
            scopeIdentifiers.add(new Identifier(
                    IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));
            // Scope permissions are computed from the user's identifiers against the built-in
            // LEGAL_HOLDS scope, not from the individual hold.
            Set<Permission> legalHoldPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(
                    user.getIdentifiers(), scopeIdentifiers);

            legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
            Set<Permission> userPermissions = legalHold.getUserPermissions();

            // VIEW is tested on the hold's own user permissions, while the requested permission is
            // tested on the scope permissions, and both must be present.
            if (!(userPermissions.contains(Permission.VIEW) &&
                    legalHoldPermissions.contains(allowedValuesScopePermission))) {
                continue;
            }

            parameterAllowedValueItems.add(new AllowedValueItem(legalHold.getName(),
                    legalHold.getId()));
        }
        return parameterAllowedValueItems;
    }

}
