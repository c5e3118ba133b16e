/*
 * Serves read-only JSON endpoints under /v1/platform: a menu icon per application type, the
 * platform applications the caller may see, and the caller's external link services. Both list
 * endpoints walk the third-party services held by the scheduler application. They keep enabled
 * services where the caller holds VIEW or VIEW_LIMITED, and ask the caller's session for that
 * service's definitions using the caller's bearer token. A failure on one service is logged and
 * skipped, so it does not fail the whole list. Each list is hashed and given to ResponseCache with
 * the request, and a full 200 body is built only when that call throws CacheException.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.thirdparty.ThirdPartyServiceSession;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.LinkService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceDefinition;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceType;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.ui.Icons;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/v1/platform")
@Produces(MediaType.APPLICATION_JSON)
public class PlatformResource {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PlatformResource.class);

	/**
	 * Source of the third-party services, the per-user sessions and the security policy used for
	 * permission checks by both list endpoints.
	 */
	private SchedulerApplication schedulerApplication;
	private SchedulerConfiguration schedulerConfiguration;

	public PlatformResource(SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
		this.schedulerApplication = schedulerApplication;
		this.schedulerConfiguration = schedulerConfiguration;
		
		LOGGER.info("Initializing PlatformLinksResource");
	}

	// Platform Images

	@Operation( 
			tags = "Platform", operationId = "GetApplicationMenuImage", 
			summary = "Get Application Menu Image", 
			description = "Get the menu image of an application from the platform", 
			responses = {
					@ApiResponse(
							description = "The SVG image",
							content = @Content(schema = @Schema(implementation = String.class))
					)		
			}
	)
	@GET
	@Path("/application/{serviceType}")
	public Response getApplicationMenuImage(@PathParam("serviceType") ThirdPartyServiceType serviceType) {
		// one day
		long expirationMs = 1000 * 60 * 60 * 24;
		// The icon is looked up by the type's menu image URL. MediaResources gets it with a
		// lifetime of 86,400,000 ms (1000·60·60·24), which is computed in int and stays below
		// Integer.MAX_VALUE.
		String base64Image = Icons.getInstance().getImageBase64(serviceType.getMenuImageUrl());
		return MediaResources.getImageResponse(expirationMs, base64Image);
	}

	// Platform Applications

	@Operation( 
			tags = "Platform",
			operationId = "GetApplications", 
			summary = "Get Applications", 
			description = "Get full information of all platform applications along with their URL",
			responses = {
					@ApiResponse(
							description = "The list of platform applications",
							content = @Content(array = @ArraySchema(schema = @Schema(implementation = ThirdPartyServiceDefinition.class)))
					)		
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/applications")
	public Response getPlatformApplications(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request,
			@Parameter(hidden = true) @Context UriInfo uriInfo) {
		// retrieve the application with URLs from all available services - group the definition under the same services if more than one definition
		// check user permission against each configured service
		// Map a list of the Applications of each type
		Map<ThirdPartyServiceType, List<ThirdPartyServiceDefinition>> typeToApplications = new HashMap<>();
		// Boolean.TRUE.equals treats a null enabled flag as disabled, so only services explicitly
		// enabled and flagged as platform applications are queried.
		for (ThirdPartyService thirdPartyService : schedulerApplication.getThirdPartyServiceResource().getThirdPartyServices()) {
			if (Boolean.TRUE.equals(thirdPartyService.getEnabled()) && thirdPartyService.isPlatformApplication()) {
				try {
					// setUserPermissions evaluates the caller against this service and returns an
					// object whose permission set is read right away; any exception here drops
					// only this service.
					Set<Permission> thirdPartyServicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService).getUserPermissions();

					if (thirdPartyServicePermissions.contains(Permission.VIEW) || thirdPartyServicePermissions.contains(Permission.VIEW_LIMITED)) {
						// The session is keyed by service id and caller id. A null session means
						// this service contributes nothing, and its type may still get a
						// placeholder below.
						ThirdPartyServiceSession<?, ?> thirdPartyServiceSession = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(thirdPartyService.getId(), user.getId());

						if (thirdPartyServiceSession != null) {
							List<ThirdPartyServiceDefinition> servicesDefinition = thirdPartyServiceSession.getServicesDefinition(user.getBearerToken());

							if (servicesDefinition != null && !servicesDefinition.isEmpty()) {
								for (ThirdPartyServiceDefinition definition : servicesDefinition) {
									// Definitions are grouped by their own type, not by the
									// service that returned them, so two services of the same type
									// fill one list.
									List<ThirdPartyServiceDefinition> applicationsOfType = typeToApplications.computeIfAbsent(definition.getType(), k -> new ArrayList<>());
									applicationsOfType.add(definition);
								}
							}
						}
					}
				} catch (Exception e) {
					// Catches anything thrown by the permission check, the session lookup or the
					// definition fetch, so the remaining services are still processed.
					LOGGER.warn("Cannot get service definition", e);
				}
			}
		}
		// Add default definitions if no session found for the user
		// Add the default definition for Automate
		ThirdPartyServiceDefinition defaultAutomateDefinition = new ThirdPartyServiceDefinition(ThirdPartyServiceType.NUIX_AUTOMATE);
		defaultAutomateDefinition.setDefaultName();
		defaultAutomateDefinition.setUrl(ResourceUtils.getSchedulerUrl(request, uriInfo, true));
		defaultAutomateDefinition.setConfigured(true);
		defaultAutomateDefinition.setConnected(true);
		// put replaces anything the sessions returned for NUIX_AUTOMATE with a single entry that
		// points at this scheduler's own URL and is marked configured and connected.
		typeToApplications.put(ThirdPartyServiceType.NUIX_AUTOMATE, List.of(defaultAutomateDefinition));
		
		// Add the missing types of applications
		for (ThirdPartyServiceType serviceType : ThirdPartyServiceType.values()) {
			// Every platform-application type still missing gets one placeholder with no URL,
			// marked unconfigured and disconnected. As a result the response has at least one
			// entry per platform-application type.
			if (serviceType.isPlatformApplication() && !typeToApplications.containsKey(serviceType)) {
				ThirdPartyServiceDefinition defaultAppDefinition = new ThirdPartyServiceDefinition(serviceType);
				defaultAppDefinition.setDefaultName();
				defaultAppDefinition.setConfigured(false);
				defaultAppDefinition.setConnected(false);
				typeToApplications.put(serviceType, List.of(defaultAppDefinition));
			}
		}
		
		// Flat the map to a list
		List<ThirdPartyServiceDefinition> flatApplications = new ArrayList<>();
		// HashMap iteration order is unspecified, which is why the list is sorted afterwards.
		for (ThirdPartyServiceType serviceType : typeToApplications.keySet()) {
			List<ThirdPartyServiceDefinition> applicationsOfType = typeToApplications.get(serviceType);
			// With two definitions of one platform type, both are kept under their own names. A
			// type with one definition has it renamed to the default name. A non-platform type
			// returned by a session falls into the else branch, so only its first definition is
			// kept and renamed.
			if (applicationsOfType.size() > 1 && serviceType.isPlatformApplication()) {
				flatApplications.addAll(applicationsOfType);
			} else {
				applicationsOfType.get(0).setDefaultName();
				flatApplications.add(applicationsOfType.get(0));
			}
		}
		// Ordering uses the type's order value. List.sort is stable, so definitions of the same
		// type keep the order in which they were collected.
		flatApplications.sort(Comparator.comparing(o -> o.getType().getOrder()));
		
		// Call Response cache
		String lastHash = ResponseCache.getInstance().hashObject(typeToApplications);
		try {
			// ResponseCache decides from the hash and the incoming request which response to
			// return; its CacheException is the signal to build the full body below.
			return ResponseCache.getInstance().getResponse(lastHash, request);
		} catch (CacheException e) {
			// The fallback sends the hash as the ETag with the flattened, sorted list as the body.
			return Response
					.status(Response.Status.OK)
					.header(HttpHeaders.ETAG, lastHash)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(flatApplications)
					.build();
		}
	}

	@Operation( 
			tags = "Platform",
			operationId = "GetExternalApplications", 
			summary = "Get External Applications", 
			description = "Get full information of all external applications along with their URL",
			responses = {
					@ApiResponse(
							description = "The list of external applications",
							content = @Content(array = @ArraySchema(schema = @Schema(implementation = ThirdPartyServiceDefinition.class)))
					)		
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/externalApplications")
	public Response getExternalApplications(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request,
			@Parameter(hidden = true) @Context UriInfo uriInfo) {
		// retrieve the application with URLs from all available services
		List<ThirdPartyServiceDefinition> externalApplications = new ArrayList<>();
		for (ThirdPartyService thirdPartyService : schedulerApplication.getThirdPartyServiceResource().getThirdPartyServices()) {
			// Only enabled services that are LinkService instances count as external applications;
			// the platform-application flag plays no part here.
			if (Boolean.TRUE.equals(thirdPartyService.getEnabled()) && (thirdPartyService instanceof LinkService)) {
				try {
					Set<Permission> thirdPartyServicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService).getUserPermissions();
					
					if (thirdPartyServicePermissions.contains(Permission.VIEW) || thirdPartyServicePermissions.contains(Permission.VIEW_LIMITED)) {
						// Unlike the platform endpoint, a missing session or permission simply
						// leaves the service out, and no placeholder entries are added.
						ThirdPartyServiceSession<?, ?> thirdPartyServiceSession = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(thirdPartyService.getId(), user.getId());
						// skip services without a session for the user
						if (thirdPartyServiceSession != null) {
							List<ThirdPartyServiceDefinition> servicesDefinition = thirdPartyServiceSession.getServicesDefinition(user.getBearerToken());
							// Definitions are appended as returned. A null list makes addAll throw
							// NullPointerException, which the catch below logs before moving on to
							// the next service.
							externalApplications.addAll(servicesDefinition);
						}
					}
				} catch (Exception e) {
					LOGGER.warn("Cannot get external service definition", e);
				}
			}
		}
		// Sorting by service name happens before hashing, so the hash and the body see the same
		// order.
		SortingUtils.sortList(externalApplications, ThirdPartyServiceDefinition::getServiceName);
		
		// Call Response cache
		String lastHash = ResponseCache.getInstance().hashObject(externalApplications);
		try {
			return ResponseCache.getInstance().getResponse(lastHash, request);
		} catch (CacheException e) {
			// The same fallback as the platform endpoint: a 200 with the hash as the ETag and the
			// sorted external list as the body.
			return Response
					.status(Response.Status.OK)
					.header(HttpHeaders.ETAG, lastHash)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(externalApplications)
					.build();
		}
	}
}
