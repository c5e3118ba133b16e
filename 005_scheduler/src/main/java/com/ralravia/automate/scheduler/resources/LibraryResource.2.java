package com.ralravia.automate.scheduler.resources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.AddWorkflowLibrariesResponse;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrarySubmission;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);
	private final SchedulerApplication schedulerApplication;
	private Map<String, WorkflowLibrary> libraries;
	private Map<String, Map<String, Workflow>> libraryWorkflows;

	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "GetWorkflowLibraryWorkflows",
											 summary = "Get Workflows",
											 description = "Get full information of all workflows in the library with the specified ID. Only use this method if the information returned by ListWorkflowLibraryWorkflows is not sufficient",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "The list of workflows",
												 content = @Content(array = @ArraySchema(schema = @Schema(implementation = Workflow.class)))
											 )
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{libraryId}/workflows")
	@GET
	public Response getWorkflowLibraryWorkflows(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
												@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
												@io.swagger.v3.oas.annotations.Parameter(description = "The library ID") @PathParam("libraryId") String libraryId,
												@io.swagger.v3.oas.annotations.Parameter(description= "Include disabled workflows") @QueryParam("includeDisabled") boolean includeDisabled,
												@io.swagger.v3.oas.annotations.Parameter(description= "Required parameter types") @QueryParam("requiredParameterTypes") Set<ParameterType> requiredParameterTypes,
												@io.swagger.v3.oas.annotations.Parameter(description= "Forbidden parameter types") @QueryParam("forbiddenParameterTypes") Set<ParameterType> forbiddenParameterTypes)
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		boolean hasParameterTypeFilters = (requiredParameterTypes != null && requiredParameterTypes.size() > 0) ||
										  (forbiddenParameterTypes != null && forbiddenParameterTypes.size() > 0);

		// The enabled-only endpoints share LIBRARY_WORKFLOWS_ENABLED, so including disabled
		// workflows must use a separate cache key or one view would serve the other's cached
		// response.
		long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.LIBRARY_WORKFLOWS : CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);
		// Filtered responses depend on the filter values, which the shared per-library cache does
		// not key on, so the cache lookup is only tried when no parameter type filter is given.
		if(!hasParameterTypeFilters)
		{
			try
			{
				// A cached response is keyed by the library's last-modified time and the user's
				// short session id, matching the ETag built at the end of this method.
				return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
			}
			catch(CacheException ignored) { }
		}

		WorkflowLibrary workflowLibrary = libraries.get(libraryId);

		if (workflowLibrary == null)
		{
			return Response.status(Response.Status.BAD_REQUEST)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{ put("libraryId", libraryId); }}))
					.build();
		}

		List<Workflow> allowedWorkflows = new ArrayList<>();
		// Assumes every id in libraries also has an entry in libraryWorkflows; a missing entry
		// would throw here rather than return the not-found response.
		for (Workflow workflowModel : libraryWorkflows.get(libraryId).values())
		{
			if(!includeDisabled && !workflowModel.getEnabled())
			{
				continue;
			}

			if(hasParameterTypeFilters)
			{
				// See if parameters are allowed
				Set<ParameterType> workflowParameterTypes = new HashSet<>();
				// Only session parameters count toward the filter, so a type used elsewhere in the
				// workflow neither satisfies a required type nor trips a forbidden one.
				for(Parameter parameter : workflowModel.getSessionParameters())
				{
					workflowParameterTypes.add(parameter.getParameterType());
				}

				boolean workflowSatisfiesFilter = true;
				if(requiredParameterTypes != null)
				{
					// Every required type must be present; an empty required set passes because
					// containsAll of an empty set is true.
					workflowSatisfiesFilter = workflowParameterTypes.containsAll(requiredParameterTypes);
				}

				if(forbiddenParameterTypes != null)
				{
					// Any single forbidden type excludes the workflow even if all required types
					// are present, e.g. required {A}, forbidden {B}, workflow {A, B} is skipped.
					for(ParameterType forbiddenParameterType : forbiddenParameterTypes)
					{
						if(workflowParameterTypes.contains(forbiddenParameterType))
						{
							workflowSatisfiesFilter = false;
							break;
						}
					}
				}

				// If workflow does not satisfy filter criteria, skip it
				if(!workflowSatisfiesFilter)
				{
					continue;
				}
			}

			// Filtering runs before permission resolution so that workflows excluded by type never
			// incur the permission lookup.
			Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowModel);

			// Workflows without VIEW are dropped silently, so a user sees a shorter list rather
			// than a forbidden response.
			if (result.getUserPermissions().contains(Permission.VIEW))
			{
				allowedWorkflows.add(result);
				// strip the xml, parameters and icon from the list entries
				result.setOperationsXml(null);
				result.setSessionParameters(null);
				result.setIcon(null);
			}
		}
		// Sorting by name gives a stable order, which the content hash below relies on so that the
		// same set of workflows yields the same ETag.
		SortingUtils.sortList(allowedWorkflows, Workflow::getName);

		if(hasParameterTypeFilters)
		{
			// If we used parameter type filtering, we could not just reply with the
			// shared workflow for libraries cache response, we must reply with
			// a filtered response based on this user's permissions and the given
			// parameter type filters.  However, we can still leverage the cache
			// by using the hash function and ETag as a standard method for cache'ing
			// based on the full content of the response entity.
			String lastHash = ResponseCache.getInstance().hashObject(allowedWorkflows);
			try
			{
				// Returns a not-modified style response when the client's ETag matches the hash; a
				// CacheException means no match and the full body is sent.
				return ResponseCache.getInstance().getResponse(lastHash, request);
			}
			catch(CacheException cacheException)
			{
				return Response.status(Response.Status.OK).header("ETag", lastHash)
						.type(MediaType.APPLICATION_JSON_TYPE).entity(allowedWorkflows).build();
			}
		}
		else
		{
			// We would have attempted to use cache at the start, no need to try again
			// here - just reply with a user specific response
			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(allowedWorkflows).build();
		}
	}

	/**
	 * Always lists enabled workflows only, so it shares the LIBRARY_WORKFLOWS_ENABLED cache key
	 * with the unfiltered enabled view above.
	 */
	@io.swagger.v3.oas.annotations.Operation(tags = { "Workflow Libraries", "Job Submission" },
											 operationId = "ListWorkflowLibraryWorkflows",
											 summary = "List Workflows",
											 description = "List the workflows in the library with the specified ID",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "The list of workflows",
												 content = @Content(array = @ArraySchema(schema = @Schema(implementation = ConciseObject.class)))
											 )
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{libraryId}/workflows/list")
	@GET
	public Response listWorkflowLibraryWorkflows(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
												 @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
												 @io.swagger.v3.oas.annotations.Parameter(description = "The library ID") @PathParam("libraryId") String libraryId,
												 @io.swagger.v3.oas.annotations.Parameter(description = "The max number of items to return") @QueryParam("maxCount") Integer maxCount)
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);
		try
		{
			// On a cache hit the library is not looked up at all, so an unknown libraryId only
			// yields the not-found response when the cache misses.
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch(CacheException ignored)
		{
			WorkflowLibrary workflowLibrary = libraries.get(libraryId);

			if (workflowLibrary == null)
			{
				return Response.status(Response.Status.BAD_REQUEST)
						.type(MediaType.APPLICATION_JSON_TYPE)
						.entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{ put("libraryId", libraryId); }}))
						.build();
			}

			List<Workflow> allowedWorkflows = new ArrayList<>();
			for (Workflow workflowModel : libraryWorkflows.get(libraryId).values())
			{
				if(!workflowModel.getEnabled())
				{
					continue;
				}

				Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowModel);

				if (result.getUserPermissions().contains(Permission.VIEW))
				{
					allowedWorkflows.add(result);
					// strip the xml, parameters and icon from the list entries
					result.setOperationsXml(null);
					result.setSessionParameters(null);
					result.setIcon(null);
				}
			}
			SortingUtils.sortList(allowedWorkflows, Workflow::getName);

			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(ResponseUtils.getConciseList(allowedWorkflows, maxCount)).build();
		}
	}


	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "AddWorkflowLibrary",
											 summary = "Add Library",
											 description = "Add a new library",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "The library that was added",
												 content = @Content(schema = @Schema(implementation = WorkflowLibrary.class))
											)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_JSON)
	@POST
	public Response addWorkflowLibrary(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
									   @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
									   @io.swagger.v3.oas.annotations.Parameter(description = "The library to add", schema = @Schema(implementation = WorkflowLibrarySubmission.class)) WorkflowLibrary workflowLibrary)
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// Get resource identifiers appropriate for adding a workflow library
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		// Creating a library is checked against the built-in all-libraries scope, since the new
		// library has no identifier of its own yet.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));

		// Verify the users permissions to create the library
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), workflowLibrary);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
		}

		// An empty or missing name is rejected before the duplicate check, which would otherwise
		// compare against a null name.
		if (workflowLibrary.getName() == null || workflowLibrary.getName().length() == 0)
		{
			return ExceptionUtils.toResponse("libraryNameMissing", (HashMap<String,String>) null, Response.Status.BAD_REQUEST);
		}

		for (WorkflowLibrary existingWorkflowWorkflowLibrary : libraries.values())
		{
			// Names are unique without regard to case, so "Reports" and "reports" cannot both
			// exist.
			if(existingWorkflowWorkflowLibrary.getName().equalsIgnoreCase(workflowLibrary.getName()))
			{
				return ExceptionUtils.toResponse("libraryExists", new HashMap<String, String>() {{ put("existingLibraryModel", existingWorkflowWorkflowLibrary.getName()); }}, Response.Status.BAD_REQUEST);
			}
		}

		// Any id supplied by the client is replaced with a fresh random one, so callers cannot
		// choose or collide ids.
		workflowLibrary.setId(UidUtils.getRandom());
		return addWorkflowLibraryInternal(user, workflowLibrary, request);
	}

	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "LoadWorkflowLibraries",
											 summary = "Load Libraries",
											 description = "Load libraries from a folder structure",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "The load status",
												 content = @Content(schema = @Schema(implementation = AddWorkflowLibrariesResponse.class))
											)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/load")
	@POST
	public Response loadLibraries(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
								  @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
								  @io.swagger.v3.oas.annotations.Parameter(description = "The folder to load libraries from") String librariesLocation) throws IOException
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// Get resource identifiers appropriate for adding a workflow library
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		// Loading from a folder needs the same MODIFY permission on the all-libraries scope as
		// adding a single library.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));

		// Verify the users permissions to load libraries
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), BuiltInScopeIdentifiers.ALL_LIBRARIES);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
		}

		AddWorkflowLibrariesResponse response = loadLibrariesInternal(librariesLocation);

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(response).build();
	}

	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/{libraryId}/downloadZip")
	@POST
	public Response downloadLibraryZip(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
									   @PathParam("libraryId") String libraryId,
									   @FormParam("token") String token) throws AuthenticationException
	{
		// Authenticates with the form-posted UI token, then delegates to the bearer-authenticated variant
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// The token comes from a form field so a browser form post can trigger a file download,
		// which cannot carry a bearer header.
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, request);
		if(user.isPresent())
		{
			return downloadLibraryZip(user.get(), request, libraryId);
		}
		else
		{
			// A failed token gives a bare 403 with no body, unlike the translated error responses
			// used elsewhere.
			return Response.status(Response.Status.FORBIDDEN).build();
		}
	}

	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "DownloadWorkflowLibraryZip",
											 summary = "Download Library Zip",
											 description = "Download library as a zip",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "Workflow library as a zip",
												 content = @Content(schema = @Schema(implementation = String.class))
											)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/{libraryId}/downloadZip")
	@GET
	public Response downloadLibraryZip(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
									   @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
									   @PathParam("libraryId") String libraryId) throws AuthenticationException
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		WorkflowLibrary library = libraries.get(libraryId);
		if (library == null)
		{
			return ExceptionUtils.toResponse("cannotFindLibrary", new HashMap<String, String>() {{ put("libraryId", libraryId); }}, Response.Status.BAD_REQUEST);
		}
		WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library);
		// Permission is checked on the single library only; workflow-level permissions are left to
		// writeLibraryZipEntry, which is given the user.
		if(!result.getUserPermissions().contains(Permission.VIEW))
		{
			return ExceptionUtils.buildForbiddenResponse(user.toString(), request);
		}

		String sanitizedLibraryName = FormattingUtils.sanitizeFilename(library.getName());
		// The zip is written lazily while the response streams, so errors after this point cannot
		// change the status code already sent.
		StreamingOutput streamingOutput = outputStream -> {
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream)))
			{
				// Fastest compression is chosen to keep streaming latency low at the cost of a
				// larger archive.
				zipOutputStream.setLevel(Deflater.BEST_SPEED);
				try
				{
					writeLibraryZipEntry(user, zipOutputStream, library, sanitizedLibraryName);
				}
				catch (Exception e)
				{
					LOGGER.error("Error writing library " + library.getName(), e);
				}
			}
		};
		return ResponseUtils.buildStreamingOutputResponse(streamingOutput, sanitizedLibraryName + ".zip");
	}

	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/downloadZip")
	@POST
	public Response downloadLibrariesZip(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
									   @FormParam("token") String token) throws AuthenticationException
	{
		// Authenticates with the form-posted UI token, then delegates to the bearer-authenticated variant
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, request);
		if(user.isPresent())
		{
			return downloadLibrariesZip(user.get(), request);
		}
		else
		{
			return Response.status(Response.Status.FORBIDDEN).build();
		}
	}

	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "DownloadWorkflowLibrariesZip",
											 summary = "Download Libraries Zip",
											 description = "Download libraries as a zip",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "Workflow libraries as a zip",
												 content = @Content(schema = @Schema(implementation = String.class))
											)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/downloadZip")
	@GET
	public Response downloadLibrariesZip(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
								 @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request) throws AuthenticationException
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		// Listing all libraries needs VIEW on the all-libraries scope, and each library is then
		// checked again individually inside the stream.
		if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
		{
			return ExceptionUtils.buildForbiddenResponse(user.toString(), BuiltInScopeIdentifiers.ALL_LIBRARIES);
		}

		StreamingOutput streamingOutput = outputStream -> {
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream)))
			{
				zipOutputStream.setLevel(Deflater.BEST_SPEED);
				// The map is iterated when the stream is written, not when the request is handled,
				// so libraries added or removed in between affect the archive.
				for(WorkflowLibrary library : libraries.values())
				{
					WorkflowLibrary libraryResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library);
					if (libraryResult.getUserPermissions().contains(Permission.VIEW))
					{
						try
						{
							String sanitizedLibraryName = FormattingUtils.sanitizeFilename(library.getName());
							writeLibraryZipEntry(user, zipOutputStream, library, sanitizedLibraryName);
						}
						catch (Exception e)
						{
							LOGGER.error("Error writing library " + library.getName(), e);
						}
					}
				}
			}
		};

		// The file name carries the current UTC date so repeated downloads on different days get
		// distinct names.
		String fileName = "Automate Libraries " + FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC));
		return ResponseUtils.buildStreamingOutputResponse(streamingOutput, fileName + ".zip");
	}
}
