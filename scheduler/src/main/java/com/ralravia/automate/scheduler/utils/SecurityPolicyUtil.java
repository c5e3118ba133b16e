package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.scheduler.security.thirdparty.SmtpServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.ThirdPartyServiceSession;
import com.ralravia.automate.utils.api.automatelicense.AutomateLicence;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.internal.permission.PermissionWrapper;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.apikey.ApiKey;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.comment.UserComment;
import com.ralravia.automate.utils.models.api.dataset.AzureStorageAccount;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.engine.Engine;
import com.ralravia.automate.utils.models.api.executionprofile.ExecutionProfile;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.api.legalhold.CustodianState;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.notice.UserNotice;
import com.ralravia.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;
import com.ralravia.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.ralravia.automate.utils.models.api.resourcepool.ResourcePool;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyDetails;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;
import com.ralravia.automate.utils.models.api.webhook.Webhook;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.policy.PolicyInfoModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.RelativityUserImpersonationService;
import com.ralravia.automate.utils.models.internal.user.UmsUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.DataSet;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.Transfer;
import com.ralravia.automate.utils.utilization.legacy.v1.BatchUtilizationModel;
import com.ralravia.automate.utils.utilization.legacy.v1.JobUtilizationModel;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityPolicyUtil {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SecurityPolicyUtil.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	ApplicationDao securityDao;

	Map<String, SecurityPolicy> policies;
	SchedulerApplication schedulerApplication;

    public SecurityPolicyUtil(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
	}
	/**
	 * Order matters here. The map must exist before either initializer runs, and the configuration
	 * policy goes in first, so a stored policy with the same id replaces it in the map. With a
	 * null DAO only the configuration policy is loaded. The one-argument constructor leaves the
	 * map null, so any lookup through that instance fails.
	 */
	public SecurityPolicyUtil(ApplicationDao securityDao, SchedulerApplication schedulerApplication) {
		this(schedulerApplication);
		this.securityDao = securityDao;

		policies = new ConcurrentHashMap<>();
		initializeFromConfiguration();
		if (securityDao != null) {
			initializeFromStore();
		}
	}

	/**
	 * Returns copies, so callers cannot change cached policies through the result. A policy that
	 * matches the built-in default policy, either by its fixed id or by its unchanged name and
	 * description, has the unmodified-default warning set on the cached instance when it has no
	 * warnings yet.
	 */
	public List<SecurityPolicy> getPolicies() {
		List<SecurityPolicy> result = new ArrayList<>();

		for (SecurityPolicy securityPolicy : policies.values()) {
			if (securityPolicy.getId().equals("84884db3-ca7f-3f1a-068b-239374b82ba2") ||
					(securityPolicy.getName().equals("Default Policy") &&
							securityPolicy.getDescription().equals("This policy allows any internal user to perform any action"))) {

				// The warning is only filled in when missing, so warnings that are already set are
				// kept and not overwritten.
				if (securityPolicy.isHasWarnings() == false || securityPolicy.getWarnings() == null || securityPolicy.getWarnings().size() == 0) {
					Set<String> warnings = new HashSet<>();
					warnings.add(iu.getString("Security.Warning.UnmodifiedDefaultPolicy"));
					securityPolicy.setWarnings(warnings);
					securityPolicy.setHasWarnings(true);
				}
			}
			result.add(new SecurityPolicy(securityPolicy));
		}

		return result;
	}

	/**
	 * Builds a change summary that holds only the fields that differ, one per line, using the
	 * updated values. A null name, description or enabled flag on the original always counts as a
	 * change. Sets are compared by their rendered text, so identical contents in a different
	 * iteration order would show as a change. The result is empty when nothing differs.
	 */
	public String policyChangesToString(SecurityPolicy originalSecurityPolicy, SecurityPolicy updatedSecurityPolicy) {
	    StringBuilder details = new StringBuilder();
		if (originalSecurityPolicy.getName() == null || !originalSecurityPolicy.getName().equals(updatedSecurityPolicy.getName())) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Name", updatedSecurityPolicy.getName()));
        }
		if (originalSecurityPolicy.getDescription() == null || !originalSecurityPolicy.getDescription().equals(updatedSecurityPolicy.getDescription())) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Description", updatedSecurityPolicy.getDescription()));		}
		if (originalSecurityPolicy.getEnabled() == null || !originalSecurityPolicy.getEnabled().equals(updatedSecurityPolicy.getEnabled())) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Enabled", updatedSecurityPolicy.getEnabled()));		}

		String originalPrincipals = identifiersToString(originalSecurityPolicy.getPrincipals(), "\t", "\n");
		String updatedPrincipals =  identifiersToString(updatedSecurityPolicy.getPrincipals(), "\t", "\n");
		if (!originalPrincipals.equals(updatedPrincipals)) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Principals", "\n" + updatedPrincipals));		}

		String originalPermissions = permissionsToString(originalSecurityPolicy.getPermissions(), "\t", "\n");
		String updatedPermissions = permissionsToString(updatedSecurityPolicy.getPermissions(), "\t", "\n");
		if (!originalPermissions.equals(updatedPermissions)) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Permissions", "\n" + updatedPermissions));		}

		String originalScope = identifiersToString(originalSecurityPolicy.getScope(), "\t", "\n");
		String updatedScope = identifiersToString(updatedSecurityPolicy.getScope(), "\t", "\n");
		if (!originalScope.equals(updatedScope)) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Scope", "\n" + updatedScope));		}

        return details.toString();
    }

	/**
	 * Name, description and enabled appear only when they are non-null. Principals, permissions
	 * and scope are always listed, even when empty.
	 */
	public String policyToString(SecurityPolicy securityPolicy) {
		StringBuilder details = new StringBuilder();
		if (securityPolicy.getName() != null) {
			if (details.length() > 0) {
				details.append("\n");
			}
			details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Name", securityPolicy.getName()));
		}
		if (securityPolicy.getDescription() != null) {
			if (details.length() > 0) {
				details.append("\n");
			}
			details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Description", securityPolicy.getDescription()));
		}
		if (securityPolicy.getEnabled() != null) {
			if (details.length() > 0) {
				details.append("\n");
			}
			details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Enabled", securityPolicy.getEnabled()));
		}

		String originalPrincipals = identifiersToString(securityPolicy.getPrincipals(), "\t", "\n");
		if (details.length() > 0) {
			details.append("\n");
		}
		details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Principals", "\n" + originalPrincipals));

		String originalPermissions = permissionsToString(securityPolicy.getPermissions(), "\t", "\n");
		if (details.length() > 0) {
			details.append("\n");
		}
		details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Permissions", "\n" + originalPermissions));

		String originalScope = identifiersToString(securityPolicy.getScope(), "\t", "\n");
		if (details.length() > 0) {
			details.append("\n");
		}
		details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Scope", "\n" + originalScope));

		return details.toString();
	}

	/**
	 * Renders each identifier as its friendly name (if one resolves, otherwise its raw name), then
	 * the type in brackets, then the raw name again when a friendly name was used. Example:
	 * "\tMatter A (MATTER_ID) m-1".
	 */
	private String identifiersToString(Set<Identifier> identifiers, String prefix, String separator) {
	    StringBuilder result = new StringBuilder();
	    for (Identifier identifier : identifiers) {
	        if (result.length() > 0) {
	            result.append(separator);
            }
	        result.append(prefix);

            String identifierFriendlyName = schedulerApplication.getUtilResource().resolveId(identifier.getIdentifierName(), identifier.getIdentifierType());
            if (identifierFriendlyName != null) {
                result.append(identifierFriendlyName);
            } else {
                result.append(identifier.getIdentifierName());
            }

            result.append(" ("); result.append(identifier.getIdentifierType()); result.append(")");
            if (identifierFriendlyName != null) {
                result.append(" "); result.append(identifier.getIdentifierName());
            }
        }
	    return result.toString();
	}

	/**
	 * Lists each permission's enum name on its own prefixed line, in the set's iteration order.
	 */
	private String permissionsToString(Set<Permission> permissions, String prefix, String separator) {
		StringBuilder result = new StringBuilder();
		for (Permission permission : permissions) {
			if (result.length() > 0) {
				result.append(separator);
			}
			result.append(prefix);
			result.append(permission.name());
		}
		return result.toString();
	}

	public SecurityPolicy getPolicy(String policyId) {
		return policies.get(policyId);
	}

	/**
	 * Each setUserPermissions overload works on a copy and returns it, leaving the argument
	 * untouched. The pattern: start from an empty permission set, gather permissions over the
	 * object's scopes, then for a VIEW_LIMITED-only grant swap in the limited copy and add VIEW so
	 * the caller can still show that reduced copy.
	 */
	public NotificationRule setUserPermissions(final BearerUser user, final NotificationRule notificationRule) {
		NotificationRule response = notificationRule.clone();
		response.setUserPermissions(new HashSet<>());

		Set<Identifier> scopeIdentifiers = new HashSet<>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
		scopeIdentifiers.add(new Identifier(IdentifierType.NOTIFICATION_RULE_ID, notificationRule.getId()));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		// The limited copy is taken after the permissions are set, so it is assumed to carry them
		// over; VIEW is added to that copy, not to the full one.
		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		// The email counter is filled only on the returned copy, after any limiting, so it always
		// appears.
		if (response instanceof EmailNotificationRule) {
			((EmailNotificationRule)response).setEmailCounter(SmtpServiceSession.getInitiatorEmailCounter(response.getId()));
		}

		return response;
	}

	public AutomateLicence setUserPermissions(final BearerUser user, final AutomateLicenceModel automateLicense) {
		AutomateLicence response = new AutomateLicence(automateLicense);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.AUTOMATE_LICENCE));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	public NetworkConfiguration setUserPermissions(final BearerUser user, final NetworkConfiguration networkConfiguration) {
		NetworkConfiguration response = networkConfiguration.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.NETWORK_CONFIGURATION));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	public UserDataDir setUserPermissions(final BearerUser user, final UserDataDir userDataDir) {
		UserDataDir response = userDataDir.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_DATA_DIR));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * Masked or protected workflow parameter values are set to null on the copy before it leaves
	 * this class. This runs whatever the user's permissions are.
	 */
	public ExecutionProfile setUserPermissions(final BearerUser user, final ExecutionProfileModel executionProfileModel) {
		ExecutionProfile response = new ExecutionProfile(executionProfileModel);
        Map<String, String> workflowParameters = response.getWorkflowParameters();
        for (String parameterName: workflowParameters.keySet()) {
            StaticParameter staticParameter = new StaticParameter(parameterName, "");
            if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
                workflowParameters.put(parameterName, null);
            }
        }
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
		scopeIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, executionProfileModel.getId()));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		// A read-only profile never grants MODIFY or MODIFY_CHILDREN, even to users whose policies
		// allow them. This runs after limiting so it applies to the returned copy.
		if (executionProfileModel.getReadOnly()) {
			response.getUserPermissions().remove(Permission.MODIFY);
			response.getUserPermissions().remove(Permission.MODIFY_CHILDREN);
		}

		return response;
	}

	/**
	 * API keys take no RESOURCES scope. ALL_API_KEYS covers everyone's keys, and the API_KEYS
	 * scope adds permissions only when the key belongs to the asking user.
	 */
	public ApiKey setUserPermissions(final BearerUser user, final ApiKey apiKey) {
		ApiKey response = apiKey.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_API_KEYS));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (user.getIdentifier().equals(apiKey.getUser())) {
			scopeIdentifiers = new HashSet<Identifier>();
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS));

			response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));
		}

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * Same rules as the ApiKey overload, applied to the form that carries a secret.
	 */
	public ApiKeyWithSecret setUserPermissions(final BearerUser user, final ApiKeyWithSecret apiKey) {
		ApiKeyWithSecret response = apiKey.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_API_KEYS));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (user.getIdentifier().equals(apiKey.getUser())) {
			scopeIdentifiers = new HashSet<Identifier>();
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS));

			response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));
		}

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	public Webhook setUserPermissions(final BearerUser user, final Webhook webhook) {
		Webhook response = webhook.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.WEBHOOKS));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * Service account passwords, client secrets, refresh tokens and impersonation secrets are set
	 * to null on every returned copy, before limiting, whatever the user's permissions.
	 */
	public UserService setUserPermissions(final BearerUser user, final UserService userService) {
		UserService response = userService.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
		scopeIdentifiers.add(new Identifier(IdentifierType.USER_SERVICE_ID, userService.getId()));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

        if (response instanceof LdapUserService) {
			((LdapUserService) response).setServiceAccountPassword(null);
        }

        if (response instanceof UmsUserService) {
            ((UmsUserService) response).setServiceAccountPassword(null);
        }

        if (response instanceof OidcUserService) {
            OidcUserService oidcResponse = (OidcUserService) response;
            oidcResponse.setClientSecret(null);
        }

		if (response instanceof MicrosoftUserService) {
			MicrosoftUserService purviewResponse = (MicrosoftUserService) response;
			purviewResponse.setRefreshToken(null);
		}

	    if (response instanceof RelativityUserImpersonationService) {
	    	RelativityUserImpersonationService relativityUserImpersonationService = (RelativityUserImpersonationService) response;
	    	relativityUserImpersonationService.setSecret(null);
	    }

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}
		
		// Read-only checks the original service, not the copy, and strips modify rights last.
		if (userService.getReadOnly()) {
			response.getUserPermissions().remove(Permission.MODIFY);
			response.getUserPermissions().remove(Permission.MODIFY_CHILDREN);
		}

		return response;
	}
	
	/**
	 * Dataset permissions taken from the notice event that the dataset belongs to. The result is
	 * empty when the dataset has no event or the event is not found.
	 */
	public Set<Permission> getNoticeDatasetPermissions(BearerUser user, Dataset dataset) {
	    Set<Permission> permissions = new HashSet<>();
	    if (dataset.getNoticeEventId() != null) {
	        NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(dataset.getNoticeEventId());
	        if (noticeEvent != null) {
	            permissions.addAll(setUserPermissions(user, noticeEvent).getUserPermissions());
            }
        }

        return permissions;
    }

	public DataRepository setUserPermissions(final BearerUser user, final DataRepository dataRepository) {
		DataRepository response = dataRepository.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
		scopeIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, dataRepository.getId()));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		// The storage account key is set to null on the copy for every caller, whatever the
		// permissions.
		AzureStorageAccount azureStorageAccount = response.getAzureStorageAccount();
        if (azureStorageAccount != null) {
			azureStorageAccount.setAccountKey(null);
        }

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * The service's permissions decide the whole view. VIEW_LIMITED drops the log and limits the
	 * status. With neither VIEW nor VIEW_LIMITED the user credential is left out entirely.
	 */
	public ThirdPartyDetails setUserPermissions(final BearerUser user, final ThirdPartyServiceSession<?,?> client) {
		ThirdPartyDetails response = new ThirdPartyDetails(client.getServiceId());
		response.setService(setUserPermissions(user, client.getService().clone()));
		response.setStatus(client.getStatus().clone());
		response.setLog(new ArrayList<>(client.getLog().getLog()));

		// This reads the permissions of the service set just above.
		Set<Permission> servicePermissions = response.getUserPermissions();
        if (response.getUserPermissions().contains(Permission.VIEW_LIMITED)) {
            response.setLog(new ArrayList<>());
            response.setStatus(response.getStatus().cloneLimited());
        }
		if (!servicePermissions.contains(Permission.VIEW) && !servicePermissions.contains(Permission.VIEW_LIMITED)) {
			response.setUserCredential(null);
		} else {
			response.setUserCredential(setUserPermissions(user, client.getUserCredential()));
		}

		return response;
	}

	public ThirdPartyService setUserPermissions(final BearerUser user, final ThirdPartyService thirdPartyService) {
		ThirdPartyService response = thirdPartyService.clone();
		Set<Permission> userPermissions = new HashSet<Permission>();
		response.setUserPermissions(userPermissions);

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_THIRD_PARTY_SERVICES));
		scopeIdentifiers.add(new Identifier(IdentifierType.THIRD_PARTY_SERVICE_ID, response.getId()));
		userPermissions.addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		// VIEW wins over VIEW_LIMITED. Removing it first keeps the full copy from being limited
		// later.
		if (response.getUserPermissions().contains(Permission.VIEW)) {
			response.getUserPermissions().remove(Permission.VIEW_LIMITED);
		}

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}
		
		if (thirdPartyService.getReadOnly()) {
			response.getUserPermissions().remove(Permission.MODIFY);
			response.getUserPermissions().remove(Permission.MODIFY_CHILDREN);
		}

		return response;
	}

	/**
	 * Credentials carry no permissions; only the non-sensitive copy is ever returned.
	 */
	public ThirdPartyUserCredential setUserPermissions(final BearerUser user, final ThirdPartyUserCredential thirdPartyUserCredential) {
		return thirdPartyUserCredential.cloneNonSensitive();
	}

	/**
	 * A legal hold permission mostly needs both the hold-level grant (LEGAL_HOLDS scope) and a
	 * grant on the parent client, matter or pool. MANAGE and RESPOND come from the user's role on
	 * a non-silent hold, and the hold's state must allow them.
	 */
	public LegalHold setUserPermissions(final BearerUser user, final LegalHold legalHold) {
		LegalHold response = legalHold.clone();
		Set<Permission> permissions = new HashSet<Permission>();

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));

		Set<Identifier> parentScopeIdentifiers = new HashSet<Identifier>();
		parentScopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		parentScopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, response.getClientId()));
		parentScopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, response.getMatterId()));
        Matter matter = schedulerApplication.getClientResource().getMatter(response.getMatterId());
        if (matter != null) {
            parentScopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));
        }

		for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(response.getClientId())) {
			parentScopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
			parentScopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		}

		Set<Permission> legalHoldPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);
		Set<Permission> parentPermissions = getPermissions(user.getIdentifiers(), parentScopeIdentifiers);

		// Starts as released; it is cleared only when the user is a custodian who is not yet
		// released. A silent hold never loads participations, so this stays true there.
		boolean isUserReleased = true;
		if (legalHold.getSilent() != Boolean.TRUE) {
			List<LegalHoldParticipation> currentUserParticipations = schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipations(legalHold.getId(), user.getId());
			for (LegalHoldParticipation participationModel : currentUserParticipations) {
				if (participationModel.getRole() == LegalHoldRole.ADMINISTRATOR && LegalHold.manageStates.contains(legalHold.getState())) {
					legalHoldPermissions.add(Permission.MANAGE);
				}
				if (participationModel.getRole() == LegalHoldRole.CUSTODIAN && LegalHold.replyStates.contains(legalHold.getState())) {
					legalHoldPermissions.add(Permission.RESPOND);

					if (participationModel.getCustodianState() != CustodianState.RELEASED) {
						isUserReleased = false;
					}
				}
			}
		}

		if (parentPermissions.contains(Permission.VIEW) && legalHoldPermissions.contains(Permission.VIEW)) {
			permissions.add(Permission.VIEW);
		}

		// MANAGE implies VIEW, even without a parent VIEW grant.
		if (legalHoldPermissions.contains(Permission.MANAGE)) {
			permissions.add(Permission.VIEW);
			permissions.add(Permission.MANAGE);
		}

		if (parentPermissions.contains(Permission.VIEW_SENSITIVE) && legalHoldPermissions.contains(Permission.VIEW_SENSITIVE)) {
			permissions.add(Permission.VIEW_SENSITIVE);
		}

		if ((parentPermissions.contains(Permission.MODIFY) || parentPermissions.contains(Permission.MODIFY_CHILDREN)) && legalHoldPermissions.contains(Permission.MODIFY)) {
			permissions.add(Permission.MODIFY);
		}

		if ((parentPermissions.contains(Permission.MODIFY) || parentPermissions.contains(Permission.MODIFY_CHILDREN)) && legalHoldPermissions.contains(Permission.CREATE)) {
			permissions.add(Permission.CREATE);
		}

		if (legalHoldPermissions.contains(Permission.RESPOND)) {
			permissions.add(Permission.RESPOND);
		}

		response.setUserPermissions(permissions);
		// A user without VIEW, such as a custodian who can only respond, gets the hold stripped
		// down to the fields needed to answer it.
		if (!permissions.contains(Permission.VIEW)) {
			response.setCreatedBy(null);
			response.setCreatedDate(null);
			response.setLastChangedBy(null);
			response.setLastChangedDate(null);
			response.setSchedulerUrl(null);
			response.setDataRepositoryId(null);
			response.setSmtpServerId(null);
			response.setEnableLoginLinks(null);
			response.setTriggerConfigurations(null);
			response.setParameters(null);
			response.setStatus(null);
			response.setEmailCounter(null);
			response.setHoldNoticeConfiguration(null);
			response.setRecurringNoticeConfiguration(null);
			response.setReleaseNoticeConfiguration(null);
			response.setSurveyNoticeConfigurations(null);
			
			// A custodian whose participation is released sees the hold as released, whatever its
			// real state.
			if (isUserReleased && permissions.contains(Permission.RESPOND)) {
				response.setState(LegalHoldState.RELEASED);
			}
		}

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		// The email counter is set after the clear-out above, so non-silent holds show it even to
		// users without VIEW.
		if (! Boolean.TRUE.equals(response.getSilent())) {
			response.setEmailCounter(SmtpServiceSession.getInitiatorEmailCounter(response.getId()));
		}

		return response;
	}

	/**
	 * Notice permissions are exactly the parent hold's permissions, minus MANAGE for responders. A
	 * missing hold gives an empty set.
	 */
	public Notice setUserPermissions(final BearerUser user, final Notice noticeModel) {
		Notice response = noticeModel.clone();
		Set<Permission> permissions = new HashSet<Permission>();

		LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
		if (legalHold != null) {
			Set<Permission> legalHoldPermissions = setUserPermissions(user, legalHold).getUserPermissions();

			permissions.addAll(legalHoldPermissions);
		}
		if (permissions.contains(Permission.RESPOND)) {
			permissions.remove(Permission.MANAGE);
		}

		response.setUserPermissions(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			
		}

		return response;
	}

	/**
	 * Like the notice, but MODIFY is never granted and RESPOND stays only for the notice's own
	 * user.
	 */
	public UserNotice setUserPermissions(final BearerUser user, final UserNotice userNotice) {
		UserNotice response = userNotice.clone();
		Set<Permission> permissions = new HashSet<Permission>();

		Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(userNotice.getNoticeId());
		if (noticeModel != null) {
			LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
			if (legalHold != null) {
				Set<Permission> legalHoldPermissions = setUserPermissions(user, legalHold).getUserPermissions();

				permissions.addAll(legalHoldPermissions);
				permissions.remove(Permission.MODIFY);
			}
		}
		
		if (! response.getUserId().equals(user.getId())) {
			permissions.remove(Permission.RESPOND);
		}
		
		if (permissions.contains(Permission.RESPOND)) {
			permissions.remove(Permission.MANAGE);
		}

		response.setUserPermissions(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			
		}

		return response;
	}

	/**
	 * Same derivation as UserNotice. The permissions are set after the VIEW_LIMITED check, so that
	 * check reads the cloned event's old permissions.
	 */
	public NoticeEvent setUserPermissions(final BearerUser user, final NoticeEvent noticeEvent) {
		NoticeEvent response = noticeEvent.clone();
		Set<Permission> permissions = new HashSet<Permission>();

		Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());
		if (noticeModel != null) {
			LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
			if (legalHold != null) {
				Set<Permission> legalHoldPermissions = setUserPermissions(user, legalHold).getUserPermissions();

				permissions.addAll(legalHoldPermissions);
				permissions.remove(Permission.MODIFY);
			}
		}
		
		if (! response.getUserId().equals(user.getId())) {
			permissions.remove(Permission.RESPOND);
		}
		
		if (permissions.contains(Permission.RESPOND)) {
			permissions.remove(Permission.MANAGE);
		}
		
		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			
		}
		
		response.setUserPermissions(permissions);

		return response;
	}
	
	/**
	 * Comment permissions follow its notice event, and the author always gets MODIFY.
	 */
	public NoticeComment setUserPermissions(final BearerUser user, final NoticeComment noticeComment) {
		NoticeComment response = noticeComment.clone();
		Set<Permission> permissions = new HashSet<Permission>();

		NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeComment.getNoticeEventId());
		if (noticeEvent != null) {
		    Set<Permission> noticeEventPermissions = setUserPermissions(user, noticeEvent).getUserPermissions();

		    permissions.addAll(noticeEventPermissions);
        }

		if (noticeComment.getUserId().equals(user.getId())) {
			permissions.add(Permission.MODIFY);
		}

		response.setUserPermissions(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {

		}

		return response;
	}

	/**
	 * objectPermissions is copied, so the caller's set is not changed. Only the author keeps
	 * MODIFY. The viewed flag is worked out per user.
	 */
	public UserComment setUserPermissions(final BearerUser user, final UserComment userComment, Set<Permission> objectPermissions) {
		UserComment response = userComment.clone();
		Set<Permission> permissions = new HashSet<>(objectPermissions);

        if (! userComment.getUserId().equals(user.getId())) {
			permissions.remove(Permission.MODIFY);
		}

		response.setUserPermissions(permissions);
		response.setViewedByUser(response.getViewedByUserIds().contains(user.getId()));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {

		}

		return response;
	}

	/**
	 * Only job comments inherit permissions from their object; other object types start with none.
	 */
	public UserComment setUserPermissions(final BearerUser user, final UserComment userComment) {
		Set<Permission> objectPermissions = new HashSet<>();

		switch(userComment.getObjectType()){
			case JOB: {
				JobDetailsModel jobDetails = schedulerApplication.getJobResource().getJobDetailsModel(userComment.getObjectId());
				if (jobDetails != null) {
					objectPermissions.addAll(setUserPermissions(user, jobDetails.getSettings()).getUserPermissions());
				}
				break;
			}
			default:
				break;
		}

		return setUserPermissions(user, userComment, objectPermissions);
	}

	public NoticeTemplate setUserPermissions(final BearerUser user, final NoticeTemplate noticeTemplate) {
		NoticeTemplate response = noticeTemplate.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES));
		scopeIdentifiers.add(new Identifier(IdentifierType.NOTICE_TEMPLATE_ID, noticeTemplate.getId()));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * A schedule starts with permissions on the client and matter its jobs would be submitted to.
	 * Each resource it refers to (workflow, execution profile, resource pool, event trigger) can
	 * then remove SUBMIT_JOB and MODIFY. Last, the SCHEDULES grant caps VIEW, MODIFY and
	 * SUBMIT_JOB.
	 */
	public Schedule setUserPermissions(final BearerUser user, final Schedule schedule) {
		Schedule response = schedule.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> submittedJobIdentifiers = new HashSet<Identifier>();
		// When the matter follows the trigger it is not known in advance, so the broad ALL_CLIENTS
		// grant is needed.
		if (schedule.getSameMatterAsTriggerMatter() != null && schedule.getSameMatterAsTriggerMatter()) {
            submittedJobIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
        } else if (schedule.getClientId() == null) {
			submittedJobIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT));
		} else {
			submittedJobIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
			submittedJobIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, schedule.getClientId()));
			for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(schedule.getClientId())) {
				submittedJobIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
				submittedJobIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
			}
			submittedJobIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, schedule.getMatterId()));
			Matter matter = schedulerApplication.getClientResource().getMatter(schedule.getMatterId());
			if (matter != null) {
				submittedJobIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));
			}
		}

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), submittedJobIdentifiers));

		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		if (schedule.getSameWorkflowTemplateAsTriggerMatter() != null && schedule.getSameWorkflowTemplateAsTriggerMatter()) {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		} else if (schedule.getLibraryWorkflowId() == null) {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		} else {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
			resourceIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, schedule.getLibraryId()));
			resourceIdentifiers.add(new Identifier(IdentifierType.WORKFLOW_ID, schedule.getLibraryWorkflowId()));
		}

		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);
			response.getUserPermissions().remove(Permission.MODIFY);
		}

		resourceIdentifiers = new HashSet<Identifier>();
		if (schedule.getSameExecutionProfileAsTriggerMatter() != null && schedule.getSameExecutionProfileAsTriggerMatter()) {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}
		} else if (schedule.getExecutionProfileId() != null && schedule.getExecutionProfileId().length() > 0) {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
			resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, schedule.getExecutionProfileId()));
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}
		}

		resourceIdentifiers = new HashSet<Identifier>();
		if (schedule.getSameResourcePoolIdAsTriggerMatter() != null && schedule.getSameResourcePoolIdAsTriggerMatter()) {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}
			
			// Without MODIFY on resource pools, a HIGHEST priority is shown as HIGH on the
			// returned copy.
			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY) && schedule.getPriority() != null && schedule.getPriority() == Priority.HIGHEST) {
			    response.setPriority(Priority.HIGH);
			}
		} else if (schedule.getResourcePoolId() != null && schedule.getResourcePoolId().length() > 0) {
			// This branch checks ALL_RESOURCE_POOLS next to the
			// specific pool id.
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
			resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, schedule.getResourcePoolId()));
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}

            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY) && schedule.getPriority() != null && schedule.getPriority() == Priority.HIGHEST) {
                response.setPriority(Priority.HIGH);
            }
		}
		
		Set<Identifier> triggerJobIdentifiers = new HashSet<Identifier>();
		// An event-triggered schedule needs VIEW on ALL_CLIENTS to be edited or to submit.
		if (schedule.getEventTrigger() != null) {
			triggerJobIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
			Set<Permission> triggerJobPermissions = getPermissions(user.getIdentifiers(), triggerJobIdentifiers);
			if (!triggerJobPermissions.contains(Permission.VIEW)) {
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}
		}

		Set<Identifier> scheduleIdentifiers = new HashSet<Identifier>();
		scheduleIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCHEDULES));

		Set<Permission> schedulePermissions = getPermissions(user.getIdentifiers(), scheduleIdentifiers);
		if (!schedulePermissions.contains(Permission.VIEW)) {
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);
			response.getUserPermissions().remove(Permission.MODIFY);
			response.getUserPermissions().remove(Permission.VIEW);
		}
		if (!schedulePermissions.contains(Permission.MODIFY)) {
			response.getUserPermissions().remove(Permission.MODIFY);
		}
		if (!schedulePermissions.contains(Permission.SUBMIT_JOB)) {
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);
		}

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * Client permissions come from direct client grants plus pool grants (VIEW_NON_RECURSIVE
	 * excluded, MODIFY_CHILDREN giving MODIFY). When VIEW, SUBMIT_JOB or STAGE_JOB is still
	 * missing, grants on any of its matters add those three only.
	 */
	public Client setUserPermissions(final BearerUser user, final Client client) {
		Client response = client.clone();
		response.setUserPermissions(new HashSet<Permission>());
        Map<String, String> workflowParameters = response.getWorkflowParameters();
        for (String parameterName : workflowParameters.keySet()) {
            StaticParameter staticParameter = new StaticParameter(parameterName, "");
            if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
                workflowParameters.put(parameterName, null);
            }
        }

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, client.getId()));

		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		scopeIdentifiers = new HashSet<Identifier>();
		for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(client.getId())) {
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		}

		Set<Permission> parentPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);
		// VIEW_NON_RECURSIVE on a pool shows the pool but not its clients, so it is not passed
		// down.
		parentPermissions.remove(Permission.VIEW_NON_RECURSIVE);
		permissions.addAll(parentPermissions);
		if (parentPermissions.contains(Permission.MODIFY_CHILDREN)) {
			permissions.add(Permission.MODIFY);
		}

		if (!permissions.contains(Permission.VIEW) || !permissions.contains(Permission.SUBMIT_JOB) || !permissions.contains(Permission.STAGE_JOB)) {
			Collection<Matter> matters = schedulerApplication.getClientResource().getClientMatters(client.getId());

			scopeIdentifiers = new HashSet<Identifier>();
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, client.getId()));
			for (Matter matter : matters) {
				scopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, matter.getId()));
			}

			Set<Permission> matterPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

			if (matterPermissions.contains(Permission.VIEW)) {
				permissions.add(Permission.VIEW);
			}
			if (matterPermissions.contains(Permission.SUBMIT_JOB)) {
				permissions.add(Permission.SUBMIT_JOB);
			}
			if (matterPermissions.contains(Permission.STAGE_JOB)) {
				permissions.add(Permission.STAGE_JOB);
			}
		}

		response.getUserPermissions().addAll(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	public ClientPool setUserPermissions(final BearerUser user, final ClientPool clientPool) {
		ClientPool response = clientPool.clone();
		response.setUserPermissions(new HashSet<Permission>());
        Map<String, String> workflowParameters = response.getWorkflowParameters();
        for (String parameterName : workflowParameters.keySet()) {
            StaticParameter staticParameter = new StaticParameter(parameterName, "");
            if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
                workflowParameters.put(parameterName, null);
            }
        }

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPool.getId()));
		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		// For the pool itself VIEW_NON_RECURSIVE counts as VIEW.
		if (permissions.contains(Permission.VIEW_NON_RECURSIVE)) {
			permissions.add(Permission.VIEW);
		}

		response.getUserPermissions().addAll(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * Matter permissions combine direct matter grants, client-wide matter grants and the parent
	 * client and pool grants. Without a client id only ALL_CLIENTS is checked as parent.
	 */
	public Matter setUserPermissions(final BearerUser user, final Matter matter) {
		Matter response = matter.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Map<String, String> workflowParameters = response.getWorkflowParameters();
		for (String parameterName : workflowParameters.keySet()) {
			StaticParameter staticParameter = new StaticParameter(parameterName, "");
			if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
				workflowParameters.put(parameterName, null);
			}
		}

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, matter.getId()));
		if (matter.getClientId() != null) {
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));
		}

		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (matter.getClientId() != null) {
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, matter.getClientId()));
			for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(matter.getClientId())) {
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
			}
		}

		Set<Permission> parentPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);
		parentPermissions.remove(Permission.VIEW_NON_RECURSIVE);
		permissions.addAll(parentPermissions);
		if (parentPermissions.contains(Permission.MODIFY_CHILDREN)) {
			permissions.add(Permission.MODIFY);
		}

		response.getUserPermissions().addAll(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * A dataset inherits only from its matter. An unknown matter gives no permissions.
	 */
	public Dataset setUserPermissions(final BearerUser user, final Dataset dataset) {
		Dataset response = dataset.clone();
		Set<Permission> permissions = new HashSet<Permission>();

        Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
        if (matter != null) {
            Set<Permission> parentPermissions = setUserPermissions(user, matter).getUserPermissions();
            parentPermissions.remove(Permission.VIEW_NON_RECURSIVE);

            permissions.addAll(parentPermissions);

            if (parentPermissions.contains(Permission.MODIFY_CHILDREN)) {
                permissions.add(Permission.MODIFY);
            }
        }

		response.setUserPermissions(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	public WorkflowLibrary setUserPermissions(final BearerUser user, final WorkflowLibrary workflowLibrary) {
		WorkflowLibrary response = new WorkflowLibrary(workflowLibrary);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		scopeIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, workflowLibrary.getId()));

		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		// Like a client, a library gets VIEW, SUBMIT_JOB or STAGE_JOB if any of its workflows
		// grants it. With no workflows the empty scope adds nothing.
		if (!permissions.contains(Permission.VIEW) || !permissions.contains(Permission.SUBMIT_JOB) || !permissions.contains(Permission.STAGE_JOB)) {
			Collection<Workflow> libraryWorkflows = schedulerApplication.getLibraryResource().getLibraryWorkflows(workflowLibrary.getId());

			scopeIdentifiers = new HashSet<Identifier>();
			for (Workflow libraryWorkflow : libraryWorkflows) {
				scopeIdentifiers.add(new Identifier(IdentifierType.WORKFLOW_ID, libraryWorkflow.getId()));
			}

			Set<Permission> workflowPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

			if (workflowPermissions.contains(Permission.VIEW)) {
				permissions.add(Permission.VIEW);
			}
			if (workflowPermissions.contains(Permission.SUBMIT_JOB)) {
				permissions.add(Permission.SUBMIT_JOB);
			}
			if (workflowPermissions.contains(Permission.STAGE_JOB)) {
				permissions.add(Permission.STAGE_JOB);
			}
		}

		response.getUserPermissions().addAll(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	public Workflow setUserPermissions(final BearerUser user, final Workflow workflow) {
		Workflow response = workflow.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		scopeIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, workflow.getLibraryId()));
		scopeIdentifiers.add(new Identifier(IdentifierType.WORKFLOW_ID, workflow.getId()));

		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		Set<Identifier> parentScopeIdentifiers = new HashSet<Identifier>();
		parentScopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		parentScopeIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, workflow.getLibraryId()));

		Set<Permission> parentPermissions = getPermissions(user.getIdentifiers(), parentScopeIdentifiers);
		parentPermissions.remove(Permission.VIEW_NON_RECURSIVE);
		permissions.addAll(parentPermissions);
		if (parentPermissions.contains(Permission.MODIFY_CHILDREN)) {
			permissions.add(Permission.MODIFY);
		}

		response.getUserPermissions().addAll(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	public SecurityPolicy setUserPermissions(final BearerUser user, final SecurityPolicy securityPolicy) {
		SecurityPolicy response = new SecurityPolicy(securityPolicy);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}
		
		// Read-only is checked on the original policy. A policy loaded from configuration is
		// marked read-only, so it can never be modified.
		if (securityPolicy.getReadOnly()) {
			response.getUserPermissions().remove(Permission.MODIFY);
			response.getUserPermissions().remove(Permission.MODIFY_CHILDREN);
		}

		return response;
	}

	public ResourcePool setUserPermissions(final BearerUser user, final ResourcePoolModel resourcePool) {
		ResourcePool response = new ResourcePool(resourcePool);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
		scopeIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, resourcePool.getId()));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}
		
		if (resourcePool.isReadOnly()) {
			response.getUserPermissions().remove(Permission.MODIFY);
			response.getUserPermissions().remove(Permission.MODIFY_CHILDREN);
		}

		return response;
	}

	public Engine setUserPermissions(final BearerUser user, final EngineModel engineModel) {
		Engine response = new Engine(engineModel);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

		for (ResourcePoolModel resourcePool : schedulerApplication.getResourcePoolResource().getResourcePools()) {
			Set<String> engineIds = resourcePool.getEngineIds();
			if (engineIds != null && engineIds.contains(engineModel.getId())) {
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
				scopeIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, resourcePool.getId()));
			}
		}

		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		// Cloud-provisioned or auto-registered engines can never be modified by hand.
		if (TagsUtil.hasTag(TagsUtil.CLOUD_INSTANCE_ID, engineModel.getTags())) {
			permissions.remove(Permission.MODIFY);
		}

		if (TagsUtil.hasTag(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID, engineModel.getTags())) {
			permissions.remove(Permission.MODIFY);
		}

		response.getUserPermissions().addAll(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	public Server setUserPermissions(final BearerUser user, final Server server) {
		Server response = new Server(server);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		if (TagsUtil.hasTag(TagsUtil.CLOUD_INSTANCE_ID, server.getTags())) {
			permissions.remove(Permission.MODIFY);
		}

		if (TagsUtil.hasTag(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID, server.getTags())) {
			permissions.remove(Permission.MODIFY);
		}

		response.getUserPermissions().addAll(permissions);

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	public NuixLicenseSource setUserPermissions(final BearerUser user, final NuixLicenseSourceModel nuixLicenseSource) {
		NuixLicenseSource response = new NuixLicenseSource(nuixLicenseSource);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NUIX_LICENSE_SOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.NUIX_LICENCE_SOURCE_ID, nuixLicenseSource.getId()));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}
		
		if (nuixLicenseSource.isReadOnly()) {
			response.getUserPermissions().remove(Permission.MODIFY);
			response.getUserPermissions().remove(Permission.MODIFY_CHILDREN);
		}

		return response;
	}

	public FileLibrary setUserPermissions(final BearerUser user, final FileLibrary library) {
		FileLibrary response = library.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
		scopeIdentifiers.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, library.getId()));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * canModifyStageJob starts from whether the job is in staging. MODIFY is removed only when the
	 * user can neither submit nor stage the job's workflow. MODIFY_CHILDREN on the client or
	 * matter becomes MODIFY.
	 */
	public JobModel setUserPermissionsInternal(final BearerUser user, final JobModel jobModel) {
		JobModel response = new JobModel(jobModel, true, false);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		if (response.getClientId() == null) {
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT));
		} else {
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, response.getClientId()));
			for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(response.getClientId())) {
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
			}
			scopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, response.getMatterId()));
			Matter matter = schedulerApplication.getClientResource().getMatter(response.getMatterId());
			if (matter != null) {
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));
			}
		}

		Set<Permission> scopePermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);
		if (scopePermissions.remove(Permission.MODIFY_CHILDREN)) {
			scopePermissions.add(Permission.MODIFY);
		}
		response.getUserPermissions().addAll(scopePermissions);

		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		if (jobModel.getLibraryWorkflowId() == null) {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		} else {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
			resourceIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, jobModel.getLibraryId()));
			resourceIdentifiers.add(new Identifier(IdentifierType.WORKFLOW_ID, jobModel.getLibraryWorkflowId()));
		}

		boolean canModifySubmitJob = true;
		boolean canModifyStageJob = jobModel.getInStaging();
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);
			canModifySubmitJob = false;
		}
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.STAGE_JOB)) {
			response.getUserPermissions().remove(Permission.STAGE_JOB);
			canModifyStageJob = false;
		}

		if (!canModifySubmitJob && !canModifyStageJob) {
			response.getUserPermissions().remove(Permission.MODIFY);
		}

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * Resolves job names on the shared model before copying. Unlike the internal form,
	 * MODIFY_CHILDREN is not turned into MODIFY here, and VIEW drops VIEW_LIMITED.
	 */
	public Job setUserPermissions(final BearerUser user, final JobModel jobModel) {
	    SchedulerApplication.getInstance().getJobResource().resolveJobNames(jobModel);

		Job response = new Job(jobModel, true);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers = new HashSet<Identifier>();
		if (response.getClientId() == null) {
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT));
		} else {
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, response.getClientId()));
			for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(response.getClientId())) {
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
			}
			scopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, response.getMatterId()));
			Matter matter = schedulerApplication.getClientResource().getMatter(response.getMatterId());
			if (matter != null) {
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));
			}
		}

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		if (jobModel.getLibraryWorkflowId() == null) {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		} else {
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
			resourceIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, jobModel.getLibraryId()));
			resourceIdentifiers.add(new Identifier(IdentifierType.WORKFLOW_ID, jobModel.getLibraryWorkflowId()));
		}

		boolean canModifySubmitJob = true;
		boolean canModifyStageJob = jobModel.getInStaging();
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);
			canModifySubmitJob = false;
		}
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.STAGE_JOB)) {
			response.getUserPermissions().remove(Permission.STAGE_JOB);
			canModifyStageJob = false;
		}

		if (!canModifySubmitJob && !canModifyStageJob) {
			response.getUserPermissions().remove(Permission.MODIFY);
		}

		if (response.getUserPermissions().contains(Permission.VIEW)) {
			response.getUserPermissions().remove(Permission.VIEW_LIMITED);
		}

		if (response.getUserPermissions().contains(Permission.VIEW_LIMITED) && !response.getUserPermissions().contains(Permission.VIEW)) {
			response = response.cloneLimited();
			response.getUserPermissions().add(Permission.VIEW);
		}

		return response;
	}

	/**
	 * Each create method saves a fresh template. Only the default policy has a fixed id, so
	 * calling it again overwrites it, while the other templates get a new random id each time.
	 */
	public SecurityPolicy createDefaultPolicy() {
		SecurityPolicy securityPolicy = getDefaultPolicy();
		addOrUpdatePolicy(securityPolicy);

		return securityPolicy;
	}

	public SecurityPolicy createProcessingJobViewerPolicy() {
		SecurityPolicy securityPolicy = getProcessingJobViewerPolicy();
		addOrUpdatePolicy(securityPolicy);

		return securityPolicy;
	}

	public SecurityPolicy createProcessingJobSubmitterPolicy() {
		SecurityPolicy securityPolicy = getProcessingJobSubmitterPolicy();
		addOrUpdatePolicy(securityPolicy);

		return securityPolicy;
	}

	public SecurityPolicy createAdministratorPolicy() {
		SecurityPolicy securityPolicy = getAdministratorPolicy();
		addOrUpdatePolicy(securityPolicy);

		return securityPolicy;
	}

	public SecurityPolicy createSecurityAdministratorPolicy() {
		SecurityPolicy securityPolicy = getSecurityAdministratorPolicy();
		addOrUpdatePolicy(securityPolicy);

		return securityPolicy;
	}

	/**
	 * Rows are deleted before the cache entry. If the DAO throws, the policy stays in force in
	 * memory.
	 */
	public void deletePolicy(String policyId) {
		securityDao.deletePolicyInfo(policyId);
		securityDao.deletePolicyScope(policyId);
		securityDao.deletePolicyPrincipals(policyId);
		securityDao.deletePolicyPermissions(policyId);

		policies.remove(policyId);
	}

	/**
	 * The stored policy is replaced as a whole: all rows are deleted and rewritten, then the cache
	 * holds the same instance the caller passed in, so later changes the caller makes show up in
	 * the cache until it is saved again.
	 */
	public void addOrUpdatePolicy(SecurityPolicy securityPolicy) {
		securityDao.deletePolicyInfo(securityPolicy.getId());
		securityDao.deletePolicyPermissions(securityPolicy.getId());
		securityDao.deletePolicyPrincipals(securityPolicy.getId());
		securityDao.deletePolicyScope(securityPolicy.getId());

		PolicyInfoModel policyInfoModel = new PolicyInfoModel();
		policyInfoModel.setEnabled(securityPolicy.getEnabled());
		policyInfoModel.setDescription(securityPolicy.getDescription());
		policyInfoModel.setId(securityPolicy.getId());
		policyInfoModel.setName(securityPolicy.getName());
		securityDao.addPolicyInfo(policyInfoModel);

		for (Identifier principalIdentifier : securityPolicy.getPrincipals()) {
			securityDao.addPolicyPrincipal(securityPolicy.getId(), principalIdentifier);
		}

		for (Identifier scopeIdentifier : securityPolicy.getScope()) {
			securityDao.addPolicyScope(securityPolicy.getId(), scopeIdentifier);
		}

		for (Permission permission : securityPolicy.getPermissions()) {
			securityDao.addPolicyPermission(securityPolicy.getId(), new PermissionWrapper(permission));
		}
		
		policies.put(securityPolicy.getId(), securityPolicy);
	}

	private SecurityPolicy getSamplePolicy() {
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UidUtils.getRandom());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Sample Policy");
		securityPolicy.setDescription("This is a sample policy with different types of identifiers");

		Set<Identifier> principals = new LinkedHashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.AZURE_GROUP_ID, "04097a83-5235-41a2-882c-38f3a04f7f01"));
		securityPolicy.setPrincipals(principals);
		principals.add(new Identifier(IdentifierType.AZURE_USERNAME, "jsmith@company.example"));
		securityPolicy.setPrincipals(principals);
		principals.add(new Identifier(IdentifierType.UMS_USERNAME, "jsmith"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new LinkedHashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.LIBRARY_ID, "055c9300-be98-4087-bb7d-8bcd80a7e398"));
		scope.add(new Identifier(IdentifierType.MATTER_ID, "56ab9129-5fae-462e-808c-7c15a9cfcd1c"));
		scope.add(new Identifier(IdentifierType.WORKFLOW_ID, "89a436b8-944e-4357-91d6-bfdbf66ccd17"));
		scope.add(new Identifier(IdentifierType.CLIENT_ID, "9342f28d-f199-4940-a087-bdee6225b8cc"));
		scope.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, "5bff873b-f584-4c2c-9aaa-6ae7ff9e467f"));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT));
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new LinkedHashSet<>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.MODIFY);
		permissions.add(Permission.VIEW_SENSITIVE);

		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	private SecurityPolicy getDefaultPolicy() {
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId("84884db3-ca7f-3f1a-068b-239374b82ba2");
		securityPolicy.setEnabled(true);
		securityPolicy.setName("Default Policy");
		securityPolicy.setDescription("This policy allows any internal user to perform any action");
		Set<String> warnings = new HashSet<String>();
		warnings.add(iu.getString("Security.Warning.UnmodifiedDefaultPolicy"));
		securityPolicy.setWarnings(warnings);
		securityPolicy.setHasWarnings(true);

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.INTERNAL_USER));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new HashSet<Identifier>();
		// The default scope is every built-in scope except the four listed, so it does not include
		// another user's API keys or scripts.
		for (BuiltInScopeIdentifiers inScopeIdentifiers : BuiltInScopeIdentifiers.values()) {
			if (! inScopeIdentifiers.equals(BuiltInScopeIdentifiers.UNASSIGNED_CLIENT) &&
					! inScopeIdentifiers.equals(BuiltInScopeIdentifiers.ALL_API_KEYS) &&
					! inScopeIdentifiers.equals(BuiltInScopeIdentifiers.SCRIPTS) &&
					! inScopeIdentifiers.equals(BuiltInScopeIdentifiers.EXTERNAL_APPLICATIONS)) {
			    scope.add(new Identifier(IdentifierType.BUILTIN, inScopeIdentifiers));
            }
        }
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.VIEW_SENSITIVE);
		permissions.add(Permission.CREATE);
		permissions.add(Permission.MODIFY);
		permissions.add(Permission.SUBMIT_JOB);
		permissions.add(Permission.DOWNLOAD_LOGS);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	private SecurityPolicy getProcessingJobViewerPolicy() {
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UidUtils.getRandom());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Job Viewer");
		securityPolicy.setDescription("This policy allows the internal user sample_user to view Jobs");

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.INTERNAL_USERNAME, "sample_user"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new HashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.DOWNLOAD_LOGS);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	private SecurityPolicy getProcessingJobSubmitterPolicy() {
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UidUtils.getRandom());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Job Submitter");
		securityPolicy.setDescription("This policy allows the internal user sample_submitter to submit and view Jobs");

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.INTERNAL_USERNAME, "sample_submitter"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new HashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCHEDULES));
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.DOWNLOAD_LOGS);
		permissions.add(Permission.SUBMIT_JOB);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	private SecurityPolicy getAdministratorPolicy() {
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UidUtils.getRandom());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Administrator");
		securityPolicy.setDescription("This policy allows the internal user sample_administrator to modify all system resources, except for Security Policies");

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.INTERNAL_USERNAME, "sample_administrator"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new HashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS));
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.MODIFY);
		permissions.add(Permission.CREATE);
		permissions.add(Permission.DOWNLOAD_LOGS);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	private SecurityPolicy getSecurityAdministratorPolicy() {
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UidUtils.getRandom());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Security Administrator");
		securityPolicy.setDescription("This policy allows the internal user sample_security_administrator to modify Security Policies");

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.INTERNAL_USERNAME, "sample_security_administrator"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new HashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.MODIFY);

		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	/**
	 * The configuration policy is read-only and lives only in memory; a stored policy with the
	 * same id replaces it when the store is loaded.
	 */
	public void initializeFromConfiguration() {
		SecurityPolicy configurationSecurityPolicy = schedulerApplication.getConfiguration().getSecurityPolicy();
		if (configurationSecurityPolicy != null) {
			configurationSecurityPolicy.setReadOnly(true);
			policies.put(configurationSecurityPolicy.getId(), configurationSecurityPolicy);
		}
	}

	// Loads the stored security policies into the in-memory policy map
	public void initializeFromStore() {
		List<PolicyInfoModel> policiesInfos = securityDao.getPoliciesInfos();

		for (PolicyInfoModel policyInfoModel : policiesInfos) {
			SecurityPolicy securityPolicy = new SecurityPolicy();
			securityPolicy.setId(policyInfoModel.getId());
			securityPolicy.setName(policyInfoModel.getName());
			securityPolicy.setDescription(policyInfoModel.getDescription());
			securityPolicy.setEnabled(policyInfoModel.getEnabled());

			Set<Identifier> principalIdentifiers = new LinkedHashSet<>();
			for (Identifier daoIdentifier : securityDao.getPolicyPrincipals(securityPolicy.getId())) {
				// Built-in principals stored under an older spelling are mapped to the enum name
				// in memory only; the store is not rewritten. A name that neither parses nor maps
				// is left to fromString.
				if (daoIdentifier.getIdentifierType().equals(IdentifierType.BUILTIN)) {
					try {
						BuiltInPrincipalIdentifiers.valueOf(daoIdentifier.getIdentifierName());
					} catch (IllegalArgumentException e) {
						BuiltInPrincipalIdentifiers builtInPrincipalIdentifier = BuiltInPrincipalIdentifiers.fromString(daoIdentifier.getIdentifierName());
						daoIdentifier.setIdentifierName(builtInPrincipalIdentifier.name());
					}
				}

				principalIdentifiers.add(daoIdentifier);
			}
			securityPolicy.setPrincipals(principalIdentifiers);

			Set<Identifier> scopeIdentifiers = new LinkedHashSet<>();
			for (Identifier daoIdentifier : securityDao.getPolicyScope(securityPolicy.getId())) {
				if (daoIdentifier.getIdentifierType().equals(IdentifierType.BUILTIN)) {
					// Unassigned-library scopes are removed from the store as they load.
					if (daoIdentifier.getIdentifierName().equalsIgnoreCase("Unassigned Library") || daoIdentifier.getIdentifierName().equalsIgnoreCase("UNASSIGNED_LIBRARY")) {
						securityDao.removePolicyScope(policyInfoModel.getId(), daoIdentifier);
						continue;
					}
					// Unknown built-in scopes are logged and skipped, but they stay in the store.
					try {
						BuiltInScopeIdentifiers.valueOf(daoIdentifier.getIdentifierName());
					} catch (IllegalArgumentException e) {
						LOGGER.warn("Unexpected Built-in identifier " + daoIdentifier.getIdentifierName());
						continue;
					}
				}

				scopeIdentifiers.add(daoIdentifier);
			}
			securityPolicy.setScope(scopeIdentifiers);

			Set<Permission> actions = new LinkedHashSet<>();
			actions.addAll(securityDao.getPolicyPermissions(securityPolicy.getId()));
			// This is a one-time move: VIEW_CONFIDENTIAL is rewritten as VIEW_SENSITIVE both in
			// memory and in the store.
			if (actions.contains(Permission.VIEW_CONFIDENTIAL)) { // Replace VIEW_CONFIDENTIAL with VIEW_SENSITIVE in the store
				actions.add(Permission.VIEW_SENSITIVE);
				securityDao.addPolicyPermission(securityPolicy.getId(), new PermissionWrapper(Permission.VIEW_SENSITIVE));

				actions.remove(Permission.VIEW_CONFIDENTIAL);
				securityDao.removePolicyPermission(securityPolicy.getId(), new PermissionWrapper(Permission.VIEW_CONFIDENTIAL));
			}

			securityPolicy.setPermissions(actions);
			
			policies.put(securityPolicy.getId(), securityPolicy);
		}
	}

	/**
	 * Wraps one resource identifier in a set so the set-based check can be reused.
	 */
	public boolean isAnyAllowed(Set<Identifier> principalIdentifiers, Identifier resourceIdentifier, Permission action) {
		Set<Identifier> resourceIdentities = new HashSet<Identifier>();
		resourceIdentities.add(resourceIdentifier);

		return isAnyAllowed(principalIdentifiers, resourceIdentities, action);
	}

	/**
	 * Unions the permissions of every enabled policy whose principals hold at least one of the
	 * given identifiers and whose scope holds at least one of the given scope identifiers.
	 * Example: policy A grants {VIEW} on ALL_CLIENTS and policy B grants {MODIFY} on CLIENT_ID x;
	 * a user in both, asking about scope {ALL_CLIENTS, CLIENT_ID x}, gets {MODIFY, VIEW}. An empty
	 * principal or scope set yields an empty result. Callers that derive MODIFY from
	 * MODIFY_CHILDREN must do it themselves.
	 */
	public Set<Permission> getPermissions(Set<Identifier> principalIdentifiers, Set<Identifier> scopeIdentifiers) {
	    // The returned permissions are not well-formed.
        // For Example if [PERMISSION] is in the set and [PERMISSION]_CHILDREN is not

        Set<Permission> permissions = new TreeSet<>(); // Use consistent ordering

		// Policies are never ordered or weighed against one another; any matching policy adds
		// permissions and none can take them away.
		for (SecurityPolicy securityPolicy : policies.values()) {
			if (securityPolicy.getEnabled() == false) {
				continue;
			}

			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers) {
				if (securityPolicy.getPrincipals().contains(principalIdentity)) {
					identityInScope = true;
					break;
				}
			}

			// The scope test runs only once the principal matched, so a policy counts only when
			// both the principal test and the scope test hit.
			if (identityInScope) {
				identityInScope = false;
				for (Identifier resourceIdentity : scopeIdentifiers) {
					if (securityPolicy.getScope().contains(resourceIdentity)) {
						identityInScope = true;
						break;
					}
				}

				if (identityInScope == false) {
					continue;
				}

				permissions.addAll(securityPolicy.getPermissions());
			}
		}

		return permissions;
	}

	/**
	 * Returns true as soon as one enabled, matching policy grants any one of the given actions.
	 * With no actions passed it is always false.
	 */
	public boolean isAnyAllowed(Set<Identifier> principalIdentifiers, Set<Identifier> resourceIdentifiers, Permission... actions) {
		for (SecurityPolicy securityPolicy : policies.values()) {
			if (securityPolicy.getEnabled() == false) {
				continue;
			}

			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers) {
				if (securityPolicy.getPrincipals().contains(principalIdentity)) {
					identityInScope = true;
					break;
				}
			}

			if (identityInScope) {
				identityInScope = false;
				for (Identifier resourceIdentity : resourceIdentifiers) {
					if (securityPolicy.getScope().contains(resourceIdentity)) {
						identityInScope = true;
						break;
					}
				}

				if (identityInScope == false) {
					continue;
				}

				for (Permission action : actions) {
					if (securityPolicy.getPermissions().contains(action)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Collects the USER_SERVICE_ID entries from the scope of each enabled policy that names one of
	 * the principals and grants the action. Other scope entries are ignored. With includeDisabled
	 * set, ids are returned without checking that the service exists or is enabled.
	 */
	public Set<String> getAllowedAuthenticationServiceIds(Set<Identifier> principalIdentifiers, Permission action, boolean includeDisabled) {
	    Set<String> result = new HashSet<>();

		for (SecurityPolicy securityPolicy : policies.values()) {
			if (securityPolicy.getEnabled() == false) {
				continue;
			}

			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers) {
				if (securityPolicy.getPrincipals().contains(principalIdentity)) {
					identityInScope = true;
					break;
				}
			}

			if (identityInScope == false) {
				continue;
			}

            if (!securityPolicy.getPermissions().contains(action)) {
				continue;
            }

			TreeSet<Identifier> policyScope = securityPolicy.getScope();
			for (Identifier policyScopeIdentifier : policyScope) {
                if (policyScopeIdentifier.getIdentifierType().equals(IdentifierType.USER_SERVICE_ID)) {
					// Does this service exist?
					String userServiceId = policyScopeIdentifier.getPrintableName();
					if (includeDisabled) {
						result.add(policyScopeIdentifier.getPrintableName());
						continue;
					}

                    UserService userService = schedulerApplication.getUserServiceResource().getUserService(userServiceId);
                    if (userService != null && userService.getEnabled()) {
                        result.add(policyScopeIdentifier.getPrintableName());
                    }
                }
            }
        }

		return result;
	}

	/**
	 * Single-action form of the check; it follows the same matching rules as getPermissions but
	 * stops at the first policy that grants the action.
	 */
	public boolean isAnyAllowed(Set<Identifier> principalIdentifiers, Set<Identifier> resourceIdentifiers, Permission action) {
		for (SecurityPolicy securityPolicy : policies.values()) {
			if (securityPolicy.getEnabled() == false) {
				continue;
			}

			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers) {
				if (securityPolicy.getPrincipals().contains(principalIdentity)) {
					identityInScope = true;
					break;
				}
			}

			if (identityInScope) {
				identityInScope = false;
				for (Identifier resourceIdentity : resourceIdentifiers) {
					if (securityPolicy.getScope().contains(resourceIdentity)) {
						identityInScope = true;
						break;
					}
				}

				if (identityInScope == false) {
					continue;
				}

				if (securityPolicy.getPermissions().contains(action)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Computes permissions as getPermissions would if the policy with deletedPolicyId were gone
	 * and modifiedSecurityPolicy replaced any stored policy with the same id. This lets a change
	 * be previewed before it is saved. Either argument may be null. The live map is never changed.
	 */
	public Set<Permission> whatIfGetPermissions(Set<Identifier> principalIdentifiers, Set<Identifier> scopeIdentifiers, String deletedPolicyId, SecurityPolicy modifiedSecurityPolicy) {
		Set<Permission> permissions = new HashSet<Permission>();

		List<SecurityPolicy> policiesInScope = new ArrayList<>();
		for (SecurityPolicy securityPolicy : policies.values()) {
			if ((deletedPolicyId != null && deletedPolicyId.equals(securityPolicy.getId())) ||
					(modifiedSecurityPolicy != null && securityPolicy.getId().equals(modifiedSecurityPolicy.getId()))) {
				continue;
			}
			policiesInScope.add(securityPolicy);
		}
		// The modified policy is added even when no stored policy shares its id, so a new, unsaved
		// policy can also be previewed.
		if (modifiedSecurityPolicy != null) {
			policiesInScope.add(modifiedSecurityPolicy);
		}

		for (SecurityPolicy securityPolicy : policiesInScope) {
			if (securityPolicy.getEnabled() == false) {
				continue;
			}

			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers) {
				if (securityPolicy.getPrincipals().contains(principalIdentity)) {
					identityInScope = true;
					break;
				}
			}

			if (identityInScope) {
				identityInScope = false;
				for (Identifier resourceIdentity : scopeIdentifiers) {
					if (securityPolicy.getScope().contains(resourceIdentity)) {
						identityInScope = true;
						break;
					}
				}

				if (identityInScope == false) {
					continue;
				}

				permissions.addAll(securityPolicy.getPermissions());
			}
		}

		return permissions;
	}

	/**
	 * These isUserAllowed checks first try the broad built-in scope, then fall back to the
	 * object's own computed permissions. Unknown ids return false.
	 */
	public boolean isUserAllowedLibraryId(final BearerUser user, final String libraryId) {
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
			return true;
		}

		WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryId);
		if (workflowLibrary != null) {
			WorkflowLibrary result = setUserPermissions(user, workflowLibrary);

			if (result.getUserPermissions().contains(Permission.VIEW)) {
				return true;
			}
		}

		return false;
	}

	public boolean isUserAllowedMatterId(final BearerUser user, final String matterId) {
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
			return true;
		}

		if (matterId != null) {
			Matter matter = schedulerApplication.getClientResource().getMatter(matterId);

			if (matter != null) {
				Matter result = setUserPermissions(user, matter);

				if (result.getUserPermissions().contains(Permission.VIEW)) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isUserAllowedDataRepositoryId(final BearerUser user, final String dataRepositoryId) {
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
			return true;
		}

		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
		if (dataRepository != null) {
			DataRepository result = setUserPermissions(user, dataRepository);

			if (result.getUserPermissions().contains(Permission.VIEW)) {
				return true;
			}
		}

		return false;
	}
    
    public boolean isUserAllowedWorkflowId(final BearerUser user, final String workflowId) {
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
			return true;
		}
    
        Workflow workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
		if (workflowModel != null) {
            Workflow result = setUserPermissions(user, workflowModel);

			if (result.getUserPermissions().contains(Permission.VIEW)) {
				return true;
			}
		}
    
        return false;
    }

	public boolean isUserAllowedExecutionProfileId(final BearerUser user, final String executionProfileId) {
        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
            return true;
        }

        ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
        if (executionProfile != null) {
            ExecutionProfile result = setUserPermissions(user, executionProfile);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                return true;
            }
        }

        return false;
    }

	public boolean isUserAllowedClientId(final BearerUser user, final String clientId) {
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
			return true;
		}

		Client client = schedulerApplication.getClientResource().getClient(clientId);
		if (client != null) {
			Client result = setUserPermissions(user, client);

			if (result.getUserPermissions().contains(Permission.VIEW)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Job access is matter access. A job with no matter passes only with VIEW on ALL_CLIENTS.
	 */
	public boolean isUserAllowedJob(final BearerUser user, final JobUtilizationModel job) {
		return isUserAllowedMatterId(user, job.getMatterId());
	}

	public boolean isUserAllowedJob(final BearerUser user, final com.ralravia.automate.utils.utilization.Job job) {
		return isUserAllowedMatterId(user, job.getMatterId());
	}

	/**
	 * The job lookup result is not checked for null before use.
	 */
	public boolean isUserAllowedJobId(final BearerUser user, final String jobId) {
		com.ralravia.automate.utils.utilization.Job job = schedulerApplication.getUtilizationDaoV2().getJob(jobId);
		return isUserAllowedJob(user, job);
	}

	public boolean isUserAllowedBatch(final BearerUser user, final BatchUtilizationModel batch) {
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
			return true;
		}

		return isUserAllowedJobId(user, batch.getJobId());
	}

	public boolean isUserAllowedAllClients(final BearerUser user) {
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
			return true;
		}

		return false;
	}

	public boolean isUserAllowedSessionId(final BearerUser user, final String sessionId) {
		Session session = schedulerApplication.getUtilizationDaoV2().getSession(sessionId);

		return isUserAllowedSession(user, session);
	}

	/**
	 * A session with no job is covered by RESOURCES VIEW; otherwise its job decides.
	 */
	public boolean isUserAllowedSession(final BearerUser user, final Session session) {
		if (session.getJobId() == null) {
			Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
				return true;
			}

			return false;
		} else {
			return isUserAllowedJobId(user, session.getJobId());
		}
	}

	/**
	 * In the utilization id filters, null means no filtering, because the user has VIEW on
	 * ALL_CLIENTS. An empty set means nothing is allowed.
	 */
	public Set<String> getUserAllowedUtilizationOperationIds(final BearerUser user, final long afterDate, final long beforeDate) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return null;
		}

		Set<String> allowedSessionIds = getUserAllowedUtilizationSessionIds(user, afterDate, beforeDate);
		if (allowedSessionIds == null) {
			return null;
		}

		Set<String> allowedOperationIds = new HashSet<String>();

		for (Operation operation : schedulerApplication.getUtilizationDaoV2().getOperations()) {
			if (allowedSessionIds.contains(operation.getSessionId())) {
				allowedOperationIds.add(operation.getOperationId());
			}
		}

		return allowedOperationIds;
	}

	/**
	 * Jobless sessions need RESOURCES VIEW. Sessions with a job are kept only when the job is in
	 * the allowed job set, or when that set is null.
	 */
	public Set<String> getUserAllowedUtilizationSessionIds(final BearerUser user, final long afterDate, final long beforeDate) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return null;
		}

		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		boolean userIsAllowedResources = isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW);

		Set<String> allowedJobIds = getUserAllowedUtilizationJobIds(user);

		Set<String> allowedSessionIds = new HashSet<String>();
		for (Session session : schedulerApplication.getUtilizationDaoV2().getSessionsWithDateRange(afterDate, beforeDate)) {

			if (session.getJobId() == null) {
				if (userIsAllowedResources) {
					allowedSessionIds.add(session.getSessionId());
				}
				continue;
			}

			if (allowedJobIds != null && !allowedJobIds.contains(session.getJobId())) {
				continue;
			}

			allowedSessionIds.add(session.getSessionId());
		}

		return allowedSessionIds;
	}

	public Set<String> getUserAllowedUtilizationJobIds(final BearerUser user) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return null;
		}

		Set<String> allowedMatterIds = getUserAllowedUtilizationMatterIds(user);
		if (allowedMatterIds == null) {
			return null;
		}

		Set<String> allowedJobIds = new HashSet<String>();
		for (com.ralravia.automate.utils.utilization.Job job : schedulerApplication.getUtilizationDaoV2().getJobs()) {
			if (job.getMatterId() != null && allowedMatterIds.contains(job.getMatterId())) {
				allowedJobIds.add(job.getJobId());
			}
		}

		return allowedJobIds;
	}

	public boolean getUserAllowedConsumption(final BearerUser user) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return true;
		}

		return false;
	}

	/**
	 * A matter counts when its client is allowed, or otherwise when the matter itself is allowed.
	 * This makes one full permission check per matter.
	 */
	public Set<String> getUserAllowedUtilizationMatterIds(final BearerUser user) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return null;
		}

		Set<String> allowedClientIds = getUserAllowedUtilizationClientIds(user);
		if (allowedClientIds == null) {
			return null;
		}

		Set<String> allowedMatterIds = new HashSet<String>();
		for (com.ralravia.automate.utils.utilization.Matter matter : schedulerApplication.getUtilizationDaoV2().getMatters()) {
			if (matter.getClientId() != null && allowedClientIds.contains(matter.getClientId())) {
				allowedMatterIds.add(matter.getMatterId());
				continue;
			} else if (isUserAllowedMatterId(user, matter.getMatterId())) {
				allowedMatterIds.add(matter.getMatterId());
			}
		}

		return allowedMatterIds;
	}

	public Set<String> getUserAllowedDataSetIds(final BearerUser user) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return null;
		}

		Set<String> allowedMatterIds = getUserAllowedUtilizationMatterIds(user);
		if (allowedMatterIds == null) {
			return null;
		}

		Set<String> allowedDataSetIds = new HashSet<String>();
		for (DataSet dataset : schedulerApplication.getUtilizationDaoV2().getDataSets()) {
			if (dataset.getMatterId() != null && allowedMatterIds.contains(dataset.getMatterId())) {
				allowedDataSetIds.add(dataset.getDataSetId());
			}
		}

		return allowedDataSetIds;
	}

	public Set<String> getUserAllowedLegalHoldIds(final BearerUser user) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return null;
		}

		Set<String> allowedMatterIds = getUserAllowedUtilizationMatterIds(user);
		if (allowedMatterIds == null) {
			return null;
		}

		Set<String> allowedLegalHoldIds = new HashSet<String>();
		for (com.ralravia.automate.utils.utilization.LegalHold legalHold : schedulerApplication.getUtilizationDaoV2().getLegalHolds()) {
			if (legalHold.getMatterId() != null && allowedMatterIds.contains(legalHold.getMatterId())) {
				allowedLegalHoldIds.add(legalHold.getLegalHoldId());
			}
		}

		return allowedLegalHoldIds;
	}

	public Set<String> getUserAllowedCollectionIds(final BearerUser user) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return null;
		}

		Set<String> allowedMatterIds = getUserAllowedUtilizationMatterIds(user);
		if (allowedMatterIds == null) {
			return null;
		}

		Set<String> allowedCollectionIds = new HashSet<String>();
		for (com.ralravia.automate.utils.utilization.Collection collection : schedulerApplication.getUtilizationDaoV2().getCollections()) {
			if (collection.getMatterId() != null && allowedMatterIds.contains(collection.getMatterId())) {
				allowedCollectionIds.add(collection.getCollectionId());
			}
		}

		return allowedCollectionIds;
	}

	/**
	 * A transfer counts when its data set is allowed.
	 */
	public Set<String> getUserAllowedTransferIds(final BearerUser user) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return null;
		}

		Set<String> allowedDataSetIds = getUserAllowedDataSetIds(user);
		if (allowedDataSetIds == null) {
			return null;
		}

		Set<String> allowedTransferIds = new HashSet<String>();
		for (Transfer transfer : schedulerApplication.getUtilizationDaoV2().getTransfers()) {
			if (transfer.getDataSetId() != null && allowedDataSetIds.contains(transfer.getDataSetId())) {
				allowedTransferIds.add(transfer.getTransferId());
			}
		}

		return allowedTransferIds;
	}

	public Set<String> getUserAllowedUtilizationClientIds(final BearerUser user) {
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW)) {
			return null;
		}

		Set<String> allowedClientIds = new HashSet<String>();
		for (com.ralravia.automate.utils.utilization.Client client : schedulerApplication.getUtilizationDaoV2().getClients()) {
			if (isUserAllowedClientId(user, client.getClientId())) {
				allowedClientIds.add(client.getClientId());
			}
		}

		return allowedClientIds;
	}
	
	public boolean isUserAllowedResourcePoolId(final BearerUser user, final String resourcePoolId) {
        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
        if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
            return true;
        }

        ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
        if (resourcePool != null) {
            ResourcePool result = setUserPermissions(user, resourcePool);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                return true;
            }
        }

        return false;	    
	}
	
	public boolean isUserAllowedResources(final BearerUser user) {
        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
            return true;
        }
        
        return false;
	}
	
	/**
	 * These library checks look only at policy definitions, not at specific libraries: any enabled
	 * policy for the user whose scope names some library or ALL_LIBRARIES counts. They read copies
	 * from getPolicies, which can also set default-policy warnings.
	 */
	public boolean doesUserHaveAllPermissionsOnAnyLibrary(BearerUser user, Permission... permissions) {
	    return doesUserHavePermissionOnAnyLibrary(user, true, permissions);
    }

	public boolean doesUserHaveAnyPermissionOnAnyLibrary(BearerUser user, Permission... permissions) {
        return doesUserHavePermissionOnAnyLibrary(user, false, permissions);
    }

    public boolean doesUserHavePermissionOnAnyLibrary(BearerUser user, boolean requireAllPermissions, Permission... permissions) {
        for (SecurityPolicy securityPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
            if (securityPolicy.getEnabled() == false) {
                continue;
            }

            boolean appliesToUser = false;
            for (Identifier principalIdentity : user.getIdentifiers()) {
                if (securityPolicy.getPrincipals().contains(principalIdentity)) {
                    appliesToUser = true;
                    break;
                }
            }

            if (appliesToUser) {
                boolean appliesToScope = false;
                for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                    if (scopeIdentifier.getIdentifierType() == IdentifierType.LIBRARY_ID) {
                        appliesToScope = true;
                        break;
                    } else if (scopeIdentifier.getIdentifierType() == IdentifierType.BUILTIN && scopeIdentifier.getIdentifierName().equals(BuiltInScopeIdentifiers.ALL_LIBRARIES.name())) {
                        appliesToScope = true;
                        break;
                    }
                }

                if (appliesToScope == false) {
                    continue;
                }

                // With requireAllPermissions, one policy must hold every requested permission;
                // grants spread across policies do not add up. An empty permission list passes on
                // the first matching policy in that mode and never passes otherwise.
                if (requireAllPermissions) {
                    boolean containsAllPermissions = true;
                    for (Permission permission : permissions) {
                        if (!securityPolicy.getPermissions().contains(permission)) {
                            containsAllPermissions = false;
                            break;
                        }
                    }
                    if (containsAllPermissions) {
                        return true;
                    }
                } else {
                    for (Permission permission : permissions) {
                        if (securityPolicy.getPermissions().contains(permission)) {
                            return true;
                        }
                    }

                }
            }
        }

	    return false;
    }
}
