package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {

    private final SchedulerApplication schedulerApplication;

    private boolean isUserCompatibleWithLegalHold(UserAccount userAccount, LegalHold legalHold) {
        // If the user is MANAGED, then either silent or enableLoginLinks needs to be enabled.
        if (userAccount == null || userAccount.getPlatform() == null) {
            return false;
        } else {
            switch (userAccount.getPlatform()) {
                case MANAGED:
                    // Boolean.TRUE is compared by reference, so null counts as disabled. Only a
                    // boxed TRUE, such as one from Boolean.valueOf or autoboxing, enables the
                    // option.
                    if (legalHold.getSilent() != Boolean.TRUE && legalHold.getEnableLoginLinks() != Boolean.TRUE) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Returns true for an empty id collection.
     */
    private boolean areUsersCompatibleWthLegalHold(Boolean silent, Boolean enableLoginLinks, Collection<String> userIds) {
        // If the user is MANAGED, then either silent or enableLoginLinks needs to be enabled.
        if (silent != Boolean.TRUE && enableLoginLinks != Boolean.TRUE) {
            for (String userId : userIds) {
                UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);
                // A user id that resolves to no account is treated as incompatible, the same as a
                // MANAGED user. The lookup only runs when both options are off, so with either
                // enabled unknown ids pass.
                if (userAccount == null || userAccount.getPlatform() == UserAccountPlatform.MANAGED) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isUserEligibleForLegalHoldRole(LegalHoldRole role, UserAccount userAccount) {
        if (userAccount == null) {
            return false;
        }

        // INACTIVE accounts may still be custodians but never administrators. This check runs
        // before the general state check, so INACTIVE passes that check only for CUSTODIAN.
        if (role.equals(LegalHoldRole.ADMINISTRATOR) && userAccount.getUserAccountState().equals(UserAccountState.INACTIVE)) {
            return false;
        }

        // Only ACTIVE, INACTIVE and DELETED accounts are eligible; every other state is rejected
        // here.
        if (!(userAccount.getUserAccountState().equals(UserAccountState.ACTIVE) ||
                userAccount.getUserAccountState().equals(UserAccountState.INACTIVE) ||
                userAccount.getUserAccountState().equals(UserAccountState.DELETED))
        ) {
            return false;
        }

        UserService userService = schedulerApplication.getUserServiceResource().getUserService(userAccount.getUserServiceId());

        // Eligibility for either role requires the user's service to have synchronization active
        // and the role flag set to exactly TRUE. A null flag, an inactive sync or any other role
        // all fall through to false.
        if (userService.isUserSynchronizeActive()) {
            switch (role) {
                case ADMINISTRATOR:
                    return userService.getUsersEligibleLegalHoldAdministrator() == Boolean.TRUE;
                case CUSTODIAN:
                    return userService.getUsersEligibleLegalHoldCustodian() == Boolean.TRUE;
            }
        }

        return false;
    }

    /**
     * Returns null when every user is eligible, and a BAD_REQUEST response otherwise.
     */
    private Response validateAdministratorAndCustodianUsers(Collection<String> administratorIds,
                                                            Collection<String> custodianIds) {
        List<String> invalidUsers = new ArrayList<>();

        for (String administratorId : administratorIds) {
            UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(administratorId);
            if (!isUserEligibleForLegalHoldRole(LegalHoldRole.ADMINISTRATOR, userAccount)) {
                // The email is used when the account exists; otherwise the raw id is reported, so
                // lookups that found nothing still show up in the message.
                if (userAccount != null) {
                    invalidUsers.add(userAccount.getEmail());
                } else {
                    invalidUsers.add(administratorId);
                }
            }
        }

        // Administrators are reported first. Custodian ids are checked only when every
        // administrator passes, so one response never mixes both error kinds.
        if (invalidUsers.size() > 0) {
            Map<String, String> values = new HashMap<>();
            // Failing users are joined one per line, for example "a@x\nb@y" for two.
            values.put("users", String.join("\n", invalidUsers));
            return ExceptionUtils.toResponse("invalidLegalHoldAdministratorUsers", values, Response.Status.BAD_REQUEST);
        }

        for (String custodianId : custodianIds) {
            UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(custodianId);
            if (!isUserEligibleForLegalHoldRole(LegalHoldRole.CUSTODIAN, userAccount)) {
                if (userAccount != null) {
                    invalidUsers.add(userAccount.getEmail());
                } else {
                    invalidUsers.add(custodianId);
                }
            }
        }

        // Only custodian failures can reach this point, because administrator failures returned
        // earlier.
        if (invalidUsers.size() > 0) {
            Map<String, String> values = new HashMap<>();
            values.put("users", String.join("\n", invalidUsers));
            return ExceptionUtils.toResponse("invalidLegalHoldCustodianUsers", values, Response.Status.BAD_REQUEST);
        }

        return null;
    }

    private boolean validatePermissionForNoticeTemplate(BearerUser user, String noticeTemplateId,
                                                        Permission permission) {
        // The system bearer user skips all policy checks.
        if (user instanceof SystemBearerUser) {
            return true;
        }

        // Access is granted by a policy on any resource, on all notice templates, or on this
        // specific template id.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES));
        resourceIdentifiers.add(new Identifier(IdentifierType.NOTICE_TEMPLATE_ID, noticeTemplateId));

        return schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
                permission);
    }

    private void validatePermissionsForExecutionProfileAndResourcePool(BearerUser user,
                                                                       LegalHoldSubmission legalHoldSubmission)
            throws ResponseException {
        if (!(user instanceof SystemBearerUser)) {
            // A null execution profile or resource pool id skips its check, so a submission with
            // neither is allowed for any user.
            if (legalHoldSubmission.getExecutionProfileId() != null) {
                Set<Identifier> resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
                resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID,
                        legalHoldSubmission.getExecutionProfileId()));

                // Either SUBMIT_JOB or STAGE_JOB on the execution profile is enough.
                if (!(schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
                        Permission.SUBMIT_JOB, Permission.STAGE_JOB))) {
                    throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(),
                            legalHoldSubmission));
                }
            }

            if (legalHoldSubmission.getResourcePoolId() != null) {
                Set<Identifier> resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
                resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, legalHoldSubmission.getResourcePoolId()));

                // The permissions are fetched as a set rather than checked with isAnyAllowed,
                // because the same set also drives the MODIFY check for HIGHEST priority below.
                Set<Permission> resourcePoolPermissions = schedulerApplication.getSecurityPolicyUtil()
                        .getPermissions(user.getIdentifiers(), resourceIdentifiers);

                if (!(resourcePoolPermissions.contains(Permission.SUBMIT_JOB)
                        || resourcePoolPermissions.contains(Permission.STAGE_JOB))) {
                    throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(),
                            legalHoldSubmission));
                } else if (legalHoldSubmission.getPriority() == Priority.HIGHEST &&
                        !resourcePoolPermissions.contains(Permission.MODIFY)
                ) {
                    ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
                    throw new ResponseException(ExceptionUtils.toResponse("priorityHighestPermission",
                            Response.Status.FORBIDDEN));
                }
            }
        }
    }

    private boolean validatePermissionsForJobWorkflow(BearerUser user, JobModel jobModel) {
        if (user instanceof SystemBearerUser) {
            return true;
        }

        // The returned model is used because the permissions are read from whatever
        // setUserPermissionsInternal gives back.
        jobModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobModel);

        // Either submitting or staging the job workflow is sufficient.
        return jobModel.getUserPermissions().contains(Permission.SUBMIT_JOB)
                || jobModel.getUserPermissions().contains(Permission.STAGE_JOB);
    }
}
