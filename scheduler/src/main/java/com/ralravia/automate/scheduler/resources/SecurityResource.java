/*
 * Exposes the scheduler's security policies over a JSON REST API: listing, adding, updating and
 * deleting policies, plus read-only endpoints for allowed identifier types and one-time encryption
 * keys. Every endpoint reaches shared state through the SchedulerApplication passed in at
 * construction, mainly its security policy utility, audit log DAO and webhook worker. Each change
 * first checks the caller's MODIFY permission, then persists the policy, fires a webhook event,
 * writes an audit event and finally clears the whole ResponseCache. That last step stops GET
 * endpoints from serving responses built before the change. Update and delete also run a what-if
 * permission check so that callers cannot remove their own access to security policies.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.securitypolicy.IdentifierTypes;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicySubmission;
import com.ralravia.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.event.EventType.Type;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/security")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class SecurityResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SecurityResource.class);

	// Application object that supplies every collaborator used here; all endpoint methods read
	// through it rather than holding their own references.
	private SchedulerApplication schedulerApplication;

	public SecurityResource(SchedulerApplication schedulerApplication) {
		LOGGER.info("Initializing SecurityResource");
		this.schedulerApplication = schedulerApplication;
	}

	@Operation(
		tags = "Security",
		operationId = "GetSecurityPolicies",
		summary = "Get Security Policies",
		description = "Get full information of all security policies",
		responses = @ApiResponse(
			description = "The list of security policies",
			content = @Content(
				array = @ArraySchema(
					schema = @Schema(
						implementation = SecurityPolicy.class
					)
				)
			)
		)
	)
	@SecurityRequirement(name="Bearer_Token")
	@GET
	@Path("/policies")
	public Response getSecurityPolicies(@Parameter(hidden=true) @Auth BearerUser user, @Parameter(hidden=true) @Context HttpServletRequest request) {
		// The cached last-modified value for the policy list acts as a version stamp; it feeds
		// both the cache lookup and the ETag built below, so both stay in step.
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.SECURITY_POLICIES, "");
		try {
			// Returns a cached or not-modified response when the cache has one for this version
			// and session. A CacheException means there is none, and the list is rebuilt in the
			// catch block.
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch (CacheException e) {
			// Cache miss: the visible list is computed per user, because setUserPermissions
			// attaches the caller's own permissions to each policy and filters on VIEW.
			Collection<SecurityPolicy> policies = schedulerApplication.getSecurityPolicyUtil().getPolicies();
			List<SecurityPolicy> securityPolicyModels = new ArrayList<>();
			for (SecurityPolicy securityPolicy : policies) {
				// setUserPermissions returns a policy carrying this user's permission set; only
				// that returned object is used from here on, never the raw policy.
				SecurityPolicy result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
				if (result.getUserPermissions().contains(Permission.VIEW)) {
					securityPolicyModels.add(result);
					// The list is taken from the returned policy and then extended in place, so
					// the stored audit events appear in the serialized response.
					List<AuditEvent> auditLog = result.getAuditLog();
					// Fetch the full audit log if the user may view sensitive data
					if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
						auditLog.addAll(schedulerApplication.getAuditLogDao().getAuditEvents(result.getId()));
						// Merged events are ordered by date, so stored events and any already on
						// the policy come out in one chronological sequence.
						auditLog.sort(Comparator.comparing(AuditEvent::getDate));
					}
				}
			}
			// Regular policies are sorted by name before implicit policies are added, so the
			// response lists all regular policies first and the legal-hold implicit ones after
			// them.
			SortingUtils.sortList(securityPolicyModels, SecurityPolicy::getName);

			List<SecurityPolicy> implicitPolicies = new ArrayList<>();
			// Implicit policies come from the legal hold resource instead of the policy utility,
			// and are filtered by the same VIEW rule.
			for (SecurityPolicy implicitPolicy : schedulerApplication.getLegalHoldResource().getLegalHoldImplicitPolicies()) {
				SecurityPolicy result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, implicitPolicy);
				if (result.getUserPermissions().contains(Permission.VIEW)) {
					// Clearing the set and adding back only VIEW makes implicit policies show as
					// view-only to every caller who can see them, whatever else the user's
					// permissions would allow.
					result.getUserPermissions().clear();
					result.getUserPermissions().add(Permission.VIEW);
					implicitPolicies.add(result);
				}
			}
			SortingUtils.sortList(implicitPolicies, SecurityPolicy::getName);
			securityPolicyModels.addAll(implicitPolicies);
			
			// The ETag joins the version stamp and the short session ID, for example "42-ab12".
			// Two sessions with different permissions therefore never share an ETag for the same
			// policy version.
			return Response
				.status(Status.OK)
				.header("ETag", lastModified + "-" + user.getShortSessionId())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(securityPolicyModels)
				.build();
		}
	}

	@Operation(
		tags = "Security",
		operationId = "UpdateSecurityPolicy",
		summary = "Update Security Policy",
		description = "Update the security policy with the specified ID",
		responses = {@ApiResponse(
			description = "The updated security policy",
			content = @Content(
				schema = @Schema(
					implementation = SecurityPolicy.class
				)
			)
		),
		@ApiResponse(
			responseCode = "400",
			description = "Policy name is missing"
		)}
	)
	@SecurityRequirement(name="Bearer_Token")
	@Path("/policies/{policyId}")
	@PUT
	public Response updateSecurityPolicy(@Parameter(hidden=true) @Auth BearerUser user, @Parameter(hidden=true) @Context HttpServletRequest request, 
										@Parameter(
											description = "The ID of the security policy to update"
										) @PathParam("policyId") String policyId, 
										@Parameter(
											description = "The information to update the security policy with", 
											schema = @Schema(
												implementation = SecurityPolicySubmission.class
											)
										) SecurityPolicy securityPolicy) {
		// The policy is looked up before anything else. An unknown ID gives 400 with the ID echoed
		// back, not 404.
		SecurityPolicy originalSecurityPolicy = schedulerApplication.getSecurityPolicyUtil().getPolicy(policyId);
		
		// Check if the ID is correct
		if (originalSecurityPolicy == null) {
			return Response
				.status(Status.BAD_REQUEST)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new TranslationResponseStatus("cannotFindPolicy", new HashMap<String, String>() {{ put("policyId", policyId); }}))
				.build();
		}
		
		// Submitted strings are trimmed before the name checks and the merge, so the uniqueness
		// and empty-name tests below see trimmed values.
		FormattingUtils.trimAllStrings(securityPolicy);

		// The path ID always wins over any ID in the request body.
		securityPolicy.setId(policyId);

		// Check if the current user may modify this policy
		SecurityPolicy result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSecurityPolicy);
		if (!result.getUserPermissions().contains(Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}

		// Fields missing from the submission keep their existing values
		if (securityPolicy.getName() == null) {
			securityPolicy.setName(originalSecurityPolicy.getName());
		}
		else {
			// The uniqueness scan skips the policy being updated, so resubmitting a policy's
			// current name is accepted.
			for (SecurityPolicy existingPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
				if (!existingPolicy.getId().equals(policyId) && existingPolicy.getName().equals(securityPolicy.getName())) {
					return ExceptionUtils.toResponse("securityPolicyNameExists", Status.BAD_REQUEST);
				}
			}
		}
		if (securityPolicy.getDescription() == null) {
			securityPolicy.setDescription(originalSecurityPolicy.getDescription());
		}
		if (securityPolicy.getEnabled() == null) {
			securityPolicy.setEnabled(originalSecurityPolicy.getEnabled());
		}
		// A null permission set is replaced wholesale by the stored one. The VIEW_LIMITED cleanup
		// runs only on a newly submitted set.
		if (securityPolicy.getPermissions() == null) {
			securityPolicy.setPermissions(originalSecurityPolicy.getPermissions());
		}
		else if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
			// The VIEW_LIMITED permission only makes sense if VIEW is
			// not present, so remove it if present
			securityPolicy.getPermissions().remove(Permission.VIEW_LIMITED);
		}
		if (securityPolicy.getScope() == null) {
			securityPolicy.setScope(originalSecurityPolicy.getScope());
		}
		if (securityPolicy.getPrincipals() == null) {
			securityPolicy.setPrincipals(originalSecurityPolicy.getPrincipals());
		}
		
		// Runs after the merge, so a missing name has already been filled from the stored policy.
		// Only an explicitly empty name reaches this check and is rejected.
		if (securityPolicy.getName().length() == 0) {
			return ExceptionUtils.toResponse("policyNameMissing", (HashMap<String, String>)null);
		}

		// Check that the current user keeps access to security policies after the change
		Set<Identifier> scopeIdentifiers = new HashSet<>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));

		// The third argument is null here and the fourth is the proposed policy. Delete passes the
		// policy ID and null instead, which is how the utility tells an update from a removal.
		Set<Permission> resultingPermissions = schedulerApplication.getSecurityPolicyUtil().whatIfGetPermissions(user.getIdentifiers(), scopeIdentifiers, null, securityPolicy);
		// Both MODIFY and VIEW must survive the change. Losing either one rejects the update with
		// 400 before anything is saved.
		if (!resultingPermissions.contains(Permission.MODIFY) || !resultingPermissions.contains(Permission.VIEW)) {
			return ExceptionUtils.toResponse("cannotRemoveCurrentUserAccess", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
		}

		// From here on the change is persisted; the later steps only notify, audit and shape the
		// response.
		schedulerApplication.getSecurityPolicyUtil().addOrUpdatePolicy(securityPolicy);
		
		// The webhook payload carries the caller's permissions on the updated policy, computed
		// after saving.
		SecurityPolicy eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SECURITY_POLICY_MODIFIED, eventResult, user.getName());
		// The change summary compares the stored and merged policies. When it is empty, no audit
		// event is written, so no-op updates leave no audit trail.
		String details = schedulerApplication.getSecurityPolicyUtil().policyChangesToString(originalSecurityPolicy, securityPolicy);
		if (details.length() > 0) {
			schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), policyId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), Type.SECURITY_POLICY_MODIFIED, details, ResourceUtils.getRemoteIpAddresses(request)));
		}

		// Keep warnings from default policy if they are not being updated
		if ((securityPolicy.getId().equals("84884db3-ca7f-3f1a-068b-239374b82ba2") ||
			(securityPolicy.getName().equals("Default Policy") &&
			securityPolicy.getDescription().equals("This policy allows any authenticated users to perform any action"))) &&
			(!securityPolicy.isHasWarnings() || securityPolicy.getWarnings() == null || securityPolicy.getWarnings().size() == 0)) {
			securityPolicy.setHasWarnings(originalSecurityPolicy.isHasWarnings());
			securityPolicy.setWarnings(originalSecurityPolicy.getWarnings());
		}

		// Permissions are recomputed after the warning fields are set, so the response shows the
		// final object with the caller's permissions.
		result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
		
		// Clears every cached response, not only the policy list, since a policy change can alter
		// what any cached endpoint shows.
		ResponseCache.getInstance().resetAll();

		return Response
			.status(Status.OK)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(result)
			.build();
	}

	@Operation(
		tags = "Security",
		operationId = "DeleteSecurityPolicy",
		summary = "Delete Security Policy",
		description = "Delete the security policy with the specified ID",
		responses = {@ApiResponse(
			description = "The deletion status",
			content = @Content(
				schema = @Schema(
					implementation = ResponseStatus.class
				)
			)
		), 
		@ApiResponse(
			responseCode = "400",
			description = "Cannot find the security policy with the specified ID or deletion would remove access to current user"
		)}
	)
	@SecurityRequirement(name="Bearer_Token")
	@Path("/policies/{policyId}")
	@DELETE
	public Response deleteSecurityPolicy(@Parameter(hidden=true) @Auth BearerUser user, @Parameter(hidden=true) @Context HttpServletRequest request, 
										@Parameter(
											description = "The ID of the security policy to delete"
										) @PathParam("policyId") String policyId) {
		// As in update, an unknown ID gives 400 with a translated message naming the policy ID.
		SecurityPolicy securityPolicy = schedulerApplication.getSecurityPolicyUtil().getPolicy(policyId);
		if (securityPolicy == null) {
			return Response
				.status(Status.BAD_REQUEST)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new TranslationResponseStatus("cannotFindPolicy", new HashMap<String, String>() {{ put("policyId", policyId); }}))
				.build();
		}

		// Check if the current user may modify this policy
		SecurityPolicy result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
		if (!result.getUserPermissions().contains(Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}

		// Check that the current user keeps access to security policies after the deletion
		Set<Identifier> scopeIdentifiers = new HashSet<>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));

		// The policy ID plus a null replacement asks for the caller's permissions as if this
		// policy no longer existed. Deleting the only policy that grants the caller access to
		// security policies is refused.
		Set<Permission> resultingPermissions = schedulerApplication.getSecurityPolicyUtil().whatIfGetPermissions(user.getIdentifiers(), scopeIdentifiers, policyId, null);
		if (!resultingPermissions.contains(Permission.MODIFY) || !resultingPermissions.contains(Permission.VIEW)) {
			return ExceptionUtils.toResponse("cannotRemoveCurrentUserAccess", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
		}

		// The audit event is written after deletion with empty details, unlike add and update,
		// which record policy text.
		schedulerApplication.getSecurityPolicyUtil().deletePolicy(policyId);
		schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), policyId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), Type.SECURITY_POLICY_DELETED, "", ResourceUtils.getRemoteIpAddresses(request)));
		// The webhook payload is built from the policy object fetched before deletion, with the
		// caller's permissions attached.
		SecurityPolicy eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SECURITY_POLICY_DELETED, eventResult, user.getName());

		ResponseCache.getInstance().resetAll();

		// The success status is a translation key plus the policy ID, matching the shape of the
		// error responses.
		return Response
				.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new TranslationResponseStatus("policyDeleted", new HashMap<String, String>() {{ put("policyId", policyId); }}))
				.build();
	}

	@Operation(
		tags = "Security",
		operationId = "AddSecurityPolicy",
		summary = "Add Security Policy",
		description = "Add a new security policy",
		responses = {@ApiResponse(
			description = "The security policy that was added",
			content = @Content(
				schema = @Schema(
					implementation = SecurityPolicy.class
				)
			)
		), 
		@ApiResponse(
			responseCode = "400",
			description = "Policy name is missing"
		)}
	)
	@SecurityRequirement(name="Bearer_Token")
	@POST
	@Path("/policies")
	public Response addSecurityPolicy(@Parameter(hidden=true) @Auth BearerUser user, @Parameter(hidden=true) @Context HttpServletRequest request, 
									@Parameter(
										description = "The security policy to add", 
										schema = @Schema(
											implementation = SecurityPolicySubmission.class
										)
									) SecurityPolicy securityPolicy) {
		// Check if the user has permission to add a new security policy
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		// Add has no existing policy to check against, so permission is checked on the built-in
		// SECURITY scope instead.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));

		// isAnyAllowed is passed the caller's identifiers and MODIFY, so adding needs modify
		// rights on that scope.
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), securityPolicy);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}
		
		// Name presence is checked before trimming; the uniqueness scan below compares the trimmed
		// name.
		if (securityPolicy.getName() == null || securityPolicy.getName().length() == 0) {
			return ExceptionUtils.toResponse("policyNameMissing", (HashMap<String, String>)null);
		}
		FormattingUtils.trimAllStrings(securityPolicy);
		
		// Check for name uniqueness
		for (SecurityPolicy existingPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
			// Unlike update, there is no self-exclusion here, so any existing policy with the same
			// name causes a 400.
			if (existingPolicy.getName().equals(securityPolicy.getName())) {
				return ExceptionUtils.toResponse("securityPolicyNameExists", Status.BAD_REQUEST);
			}
		}
		
		// The first policy gets a fixed ID
		String policyId;
		// When the store holds no policies, the new policy gets a fixed ID; every later policy
		// gets a random one.
		if (schedulerApplication.getSecurityPolicyUtil().getPolicies().size() == 0) {
			policyId = "100008a0-0001-49bc-a049-9ff82cf68d63";
		}
		else {
			policyId = UidUtils.getRandom();
		}
		securityPolicy.setId(policyId);
		// setDefaults runs after the ID is set and before persisting, so the stored policy, the
		// webhook payload and the audit text all include the defaults.
		securityPolicy.setDefaults();
		
		schedulerApplication.getSecurityPolicyUtil().addOrUpdatePolicy(securityPolicy);
		
		SecurityPolicy eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SECURITY_POLICY_ADDED, eventResult, user.getName());
		// The audit details hold the full text form of the new policy, not a diff as in update.
		schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), policyId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), 
															Type.SECURITY_POLICY_ADDED, schedulerApplication.getSecurityPolicyUtil().policyToString(securityPolicy), 
															ResourceUtils.getRemoteIpAddresses(request)));

		// The VIEW_LIMITED permission only makes sense if VIEW is
		// not present, so remove it if present
		if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
			// This runs after persisting and auditing, on the same submitted object, so it shapes
			// the returned policy.
			securityPolicy.getPermissions().remove(Permission.VIEW_LIMITED);
		}

		// Return policy with user permissions included
		SecurityPolicy result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);

		// Clears all cached responses so the policy list reflects the new policy on the next GET.
		ResponseCache.getInstance().resetAll();

		return Response
			.status(Status.OK)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(result)
			.build();
	}

	@Operation(
		tags = "Security",
		operationId = "GetIdentifierTypes",
		summary = "Get Identifier Types",
		description = "Get the types of identifiers possible for the security policy principals and scope, including the values allowed for the built-in types",
		responses = @ApiResponse(
			description = "The list of allowed identifier types",
			content = @Content(
				schema = @Schema(
					implementation = IdentifierTypes.class
				)
			)
		)
	)
	@SecurityRequirement(name="Bearer_Token")
	@Path("/policies/identifierTypes")
	@GET
	public Response getIdentifierTypes(@Parameter(hidden=true) @Auth BearerUser user, @Parameter(hidden=true) @Context HttpServletRequest request) {
		// LinkedHashMap keeps insertion order, so the same configuration always serializes and
		// hashes the same way.
		Map<String, Object> allowedIdentifiers = new LinkedHashMap<>();

		Map<String, Object> principalTypes = new LinkedHashMap<>();
		allowedIdentifiers.put("principal", principalTypes);
		// Built-in principal types list their allowed values. Each other type below maps to null,
		// meaning no fixed value list.
		principalTypes.put(IdentifierType.BUILTIN.name(), new BuiltInPrincipalIdentifiers[] { BuiltInPrincipalIdentifiers.AUTHENTICATED_USER, BuiltInPrincipalIdentifiers.INTERNAL_USER });
		// Each block adds principal types only when the matching authentication source is enabled,
		// so the response follows the current configuration.
		if (schedulerApplication.getUserServiceResource().getEnabledMicrosoftOidcClients().size() > 0) {
			principalTypes.put(IdentifierType.AZURE_USERNAME.name(), null);
			principalTypes.put(IdentifierType.AZURE_GROUP_ID.name(), null);
		}
		if (schedulerApplication.getUserServiceResource().isOidcAuthenticationEnabled()) {
			principalTypes.put(IdentifierType.OIDC_USERNAME.name(), null);
			principalTypes.put(IdentifierType.OIDC_GROUP.name(), null);
		}
		if (schedulerApplication.getUserServiceResource().isLdapAuthenticationEnabled()) {
			principalTypes.put(IdentifierType.LDAP_USERNAME.name(), null);
			principalTypes.put(IdentifierType.LDAP_GROUP_DN.name(), null);
		}
		if (schedulerApplication.getUserServiceResource().isUmsAuthenticationEnabled()) {
			principalTypes.put(IdentifierType.UMS_USERNAME.name(), null);
			principalTypes.put(IdentifierType.UMS_GROUP.name(), null);
			principalTypes.put(IdentifierType.UMS_PRIVILEGE.name(), null);
			principalTypes.put(IdentifierType.UMS_ROLE.name(), null);
		}
		// The internal username type depends on internal credentials being configured, not on a
		// user service flag.
		if (schedulerApplication.getConfiguration().getInternalCredentials() != null) {
			principalTypes.put(IdentifierType.INTERNAL_USERNAME.name(), null);
		}
		if ( schedulerApplication.getUserServiceResource().getEnabledRelativityUserImpersonationService().size() > 0 )
		{
			principalTypes.put(IdentifierType.RELATIVITY_USER_EMAIL.name(), null);
			principalTypes.put(IdentifierType.RELATIVITY_GROUP_ID.name(), null);
			principalTypes.put(IdentifierType.RELATIVITY_GROUP_NAME.name(), null);
		}

		// Scope types
		Map<String, Object> scopeTypes = new LinkedHashMap<>();
		allowedIdentifiers.put("scope", scopeTypes);

		// Every built-in scope identifier is offered, copied into a mutable list so it can be
		// sorted by its string form.
		List<BuiltInScopeIdentifiers> builtInScopeIdentifiers = new ArrayList<>(Arrays.asList(BuiltInScopeIdentifiers.values()));
		SortingUtils.sortList(builtInScopeIdentifiers, Enum::toString);
		scopeTypes.put(IdentifierType.BUILTIN.name(), builtInScopeIdentifiers);

		// Because the response is computed cheaply, the cache key is a hash of the content itself.
		// The same configuration yields the same hash and lets the cache answer without a rebuilt
		// body.
		String lastHash = ResponseCache.getInstance().hashObject(allowedIdentifiers);
		try {
			return ResponseCache.getInstance().getResponse(lastHash, request);
		}
		catch (CacheException e) {
			return Response
				.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(allowedIdentifiers)
				.build();
		}
	}
	
	@Operation(
		tags = "Security",
		operationId = "GetOneTimeKey",
		summary = "Get One-Time Key",
		description = "Get a one-time key used to encrypt sensitive information",
		responses = @ApiResponse(
			description = "The one-time key",
			content = @Content(
				schema = @Schema(
					implementation = SymmetricKey.class
				)
			)
		)
	)
	@SecurityRequirement(name="Bearer_Token")
	@Path("/oneTimeKey")
	@GET
	public Response getOneTimeKey(@Parameter(hidden=true) @Auth BearerUser user) {
		// A new key is generated on each call; this method keeps nothing, so any record of the key
		// is left to the encryptor.
		return Response
			.status(Status.OK)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(schedulerApplication.getAesEncryptor().generateNewKey())
			.build();
	}

	// Looks up the user through the static application instance and the security DAO, not the
	// injected field. It is a plain Java method with no HTTP annotation.
	public OfflineUser getOfflineUserFromId(String userId) {
		// Look up the offline user by ID
		OfflineUser offlineUser = com.ralravia.automate.scheduler.SchedulerApplication.getInstance().getSecurityDao().getOfflineUser(userId);
		// Whatever the DAO returns, null included, is passed straight to the caller.
		return offlineUser;
	}
}
