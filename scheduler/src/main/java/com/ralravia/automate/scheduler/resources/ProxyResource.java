/*
 * Forwards HTTP calls arriving at this service to the scheduler API through a single ProxyWorker.
 * Most endpoints hand the servlet request, the raw body or the parsed form, and the URI info
 * straight to callApi. The login endpoints first check the requested scope against the configured
 * allowed authentication services. The dataset upload routes add their own steps: POST swaps the
 * caller's credentials for the proxy's token, PATCH is streamed by processDataSetRequest, PUT
 * sends the upload's stored digests to the scheduler, and PUT or DELETE clears those digests from
 * the worker's storage service. The "{any: .*}" routes at the end catch every path and method not
 * matched by a more specific route.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.tus.utils.Utils;
import com.ralravia.automate.scheduler.workers.Proxy.ProxyWorker;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.PasswordAuthenticationSubmission;

import io.dropwizard.jersey.PATCH;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Every method produces and consumes JSON unless its own Consumes or Produces annotation overrides
 * this class-level default.
 */
@Path("/")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ProxyResource {
    // Only processPut writes to this logger, when a finalize is refused or fails.
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProxyResource.class);

    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    // Matches a hyphenated hex identifier grouped 8-4-4-4-12 in either letter case, for example
    // "0a1b2c3d-0000-4fff-8aaa-123456789abc". There are no anchors, so a matcher's find() also
    // hits such a string inside a longer one.
    public static final String datasetIdRegex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    
    private final SchedulerApplication schedulerApplication;
    // Created once per resource instance and shared by every request this resource handles,
    // including its upload-digest storage.
    private final ProxyWorker proxyWorker;

    // Any GeneralSecurityException from building the ProxyWorker escapes here, so the resource is
    // never created half-initialised.
    public ProxyResource(SchedulerApplication schedulerApplication) throws GeneralSecurityException {
        this.schedulerApplication = schedulerApplication;
        this.proxyWorker = new ProxyWorker(this.schedulerApplication);
    }

    // Lets other code reach the same worker, and so the same token and digest storage, that this
    // resource uses.
    public ProxyWorker getProxyWorker() {
        return proxyWorker;
    }

    @POST
    @Path("/v1/users/oidcMicrosoftAuth")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response postOidcMicrosoftAuth(@Parameter(hidden = true) @Context HttpServletRequest request,
                                          @Context UriInfo uriInfo,
                                          MultivaluedMap<String, String> form)
    {
        // A null list means no restriction, and the form is forwarded without checking its scope.
        String[] configAllowedAuthenticationServices = this.schedulerApplication.getConfiguration().getAllowedAuthenticationServices();
        if (configAllowedAuthenticationServices != null) {
            Set<String> configAllowedAuthenticationServicesSet = new HashSet<>(List.of(configAllowedAuthenticationServices));
            // The form may carry repeated "scope" fields, so all of its values are read as a list.
            List<String> scopes = form.get("scope");
            // Anything other than exactly one value is rejected before the scheduler is contacted.
            // For example, two scope fields give a size of 2 and throw.
            if (scopes.size() != 1) {
                throw new IllegalArgumentException("Cannot authenticate with more than 1 scope");
            }
            // An exact, case-sensitive string match against the configured service names.
            if (!configAllowedAuthenticationServicesSet.contains(scopes.get(0))) {
                throw new IllegalArgumentException("Specified scope " + scopes.get(0) + " is not allowed");
            }
        }
        // Uses the five-argument callApi with false, unlike the generic routes below, which use
        // the four-argument form.
        return this.proxyWorker.callApi(request, null, form, uriInfo, false);
    }

    @POST
    @Path("/v1/users/oidcAuth")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response postOidcAuth(@Parameter(hidden = true) @Context HttpServletRequest request,
                                 @Context UriInfo uriInfo,
                                 MultivaluedMap<String, String> form)
    {
        // Same scope gate as the Microsoft OIDC endpoint: a null configuration skips the check,
        // otherwise there must be exactly one allowed scope.
        String[] configAllowedAuthenticationServices = this.schedulerApplication.getConfiguration().getAllowedAuthenticationServices();
        if (configAllowedAuthenticationServices != null) {
            Set<String> configAllowedAuthenticationServicesSet = new HashSet<>(List.of(configAllowedAuthenticationServices));
            List<String> scopes = form.get("scope");
            if (scopes.size() != 1) {
                throw new IllegalArgumentException("Cannot authenticate with more than 1 scope");
            }
            if (!configAllowedAuthenticationServicesSet.contains(scopes.get(0))) {
                throw new IllegalArgumentException("Specified scope " + scopes.get(0) + " is not allowed");
            }
        }
        return this.proxyWorker.callApi(request, null, form, uriInfo, false);
    }

    @POST
    @Path("/v1/users/oidcResponse")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response postOidcResponse(@Parameter(hidden = true) @Context HttpServletRequest request,
                                     @Context UriInfo uriInfo,
                                     MultivaluedMap<String, String> form)
    {
        // Only the OIDC response callback has no scope gate, so its form reaches the scheduler
        // unchanged.
        return this.proxyWorker.callApi(request, null, form, uriInfo, false);
    }

    /**
     * Authenticate with password
     */
    @POST
    @Path("v1/users/password")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response authenticateWithPassword(@Context HttpServletRequest request,
                                             @Context UriInfo uriInfo,
                                             PasswordAuthenticationSubmission passwordAuthenticationSubmission)
    {
        // The scope comes from the JSON submission's single scope value, so there is no count
        // check as with the form endpoints.
        String[] configAllowedAuthenticationServices = this.schedulerApplication.getConfiguration().getAllowedAuthenticationServices();
        if (configAllowedAuthenticationServices != null) {
            Set<String> configAllowedAuthenticationServicesSet = new HashSet<>(List.of(configAllowedAuthenticationServices));
            if (!configAllowedAuthenticationServicesSet.contains(passwordAuthenticationSubmission.getScope())) {
                throw new IllegalArgumentException("Specified scope " + passwordAuthenticationSubmission.getScope() + " is not allowed");
            }
        }
        // The submission is serialised back to JSON and sent as the body, with a null form, which
        // is the reverse of the form-based endpoints.
        return this.proxyWorker.callApi(request, SerializationUtils.toJson(passwordAuthenticationSubmission), null, uriInfo);
    }

    @POST
    @Path("/v1/scheduler/resources/logs/job")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response postLogsJob(@Parameter(hidden = true) @Context HttpServletRequest request,
                                @Context UriInfo uriInfo,
                                MultivaluedMap<String, String> form)
    {
        // Form-encoded log queries are forwarded as a form with no body.
        return this.proxyWorker.callApi(request, null, form, uriInfo);
    }

    @POST
    @Path("/v1/scheduler/resources/logs/system")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response postLogsSystem(@Parameter(hidden = true) @Context HttpServletRequest request,
                                   @Context UriInfo uriInfo,
                                   MultivaluedMap<String, String> form)
    {
        return this.proxyWorker.callApi(request, null, form, uriInfo);
    }

    @POST
    @Path("/v1/scheduler/resources/dataset/{datasetId}/upload")
    public Response processPost(@Context final HttpServletRequest request,
                                @Context final HttpServletResponse response,
                                @Context UriInfo uriInfo,
                                @PathParam("datasetId") String datasetId)
    {
        // Forward with the proxy's own token, passing the caller's authorization and origin in forwarded headers
        HttpServletRequest updatedRequest = new HttpServletRequestWrapper(request) {
            @Override
            public String getHeader(String name) {
                switch (name) {
                    // The scheduler sees the proxy's own bearer token in place of the caller's,
                    // read from the worker at the moment the header is requested.
                    case "Authorization" -> { return "Bearer " + ProxyResource.this.proxyWorker.getAuthToken(); }
                    // Calling super skips this override, so this returns the caller's original
                    // Authorization header rather than the proxy token.
                    case "X-Forwarded-Authorization" -> { return super.getHeader("Authorization"); }
                    // Remote addresses come from Utils.buildRemoteIpList on the unwrapped request.
                    case "X-Forwarded-Client-IP" -> { return Utils.buildRemoteIpList(request); }
                    case "X-Forwarded-Server-IP" -> { return request.getLocalAddr(); }
                    case "X-Forwarded-Server-Name" -> { return request.getServerName(); }
                    // Reports the configured role by its enum constant name.
                    case "X-Forwarded-Server-Role" -> { return ProxyResource.this.schedulerApplication.getConfiguration().getRole().name(); }
                    // All other headers pass through. Only getHeader is overridden, so getHeaders
                    // and getHeaderNames on the wrapper still return the caller's original values.
                    default -> { return super.getHeader(name); }
                }
            }
        };
        // The wrapped request goes out with no body or form argument.
        return this.proxyWorker.callApi(updatedRequest, null, null, uriInfo);
    }


    // Returns void because processDataSetRequest writes the servlet response itself. Any
    // IOException from that streaming leaves the method unhandled.
    @PATCH
    @Path("/v1/scheduler/resources/dataset/{datasetId}/upload/{id}")
    @Consumes(MediaType.WILDCARD)
    public void processPatch(@Context HttpServletRequest request,
                             @Context HttpServletResponse response,
                             @PathParam("datasetId") String datasetId)
            throws IOException
    {
        this.proxyWorker.processDataSetRequest(datasetId, request, response);
    }

    @HEAD
    @Path("/v1/scheduler/resources/dataset/{datasetId}/upload/{id}")
    @Consumes(MediaType.WILDCARD)
    public Response processHead(@Parameter(hidden = true) @Context HttpServletRequest request,
                                @Context UriInfo uriInfo,
                                String body)
    {
        // Upload status checks on a specific upload id are forwarded with whatever body arrived.
        return this.proxyWorker.callApi(request, body, null, uriInfo);
    }

    

    @PUT
    @Path("/v1/scheduler/resources/dataset/{datasetId}/upload/{id}")
    @Consumes(MediaType.WILDCARD)
    public Response processPut(@Parameter(hidden = true) @Context HttpServletRequest request,
                               @Context UriInfo uriInfo,
                               @PathParam("datasetId") String datasetId,
                               @PathParam("id") String id)
    {
        // A null username means the caller may not use this dataset. The request is refused with
        // 401 and an empty body, without contacting the scheduler.
        String username = this.proxyWorker.getUsernameAllowedDataset(datasetId, request);
        if (username == null) {
            LOGGER.error("Cannot finalize upload, user not authorized");
            return Response
                .status(Response.Status.UNAUTHORIZED)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
        }
        // The scheduler is told which user finalised the upload through an extra header.
        Map<String, String> additionalHeaders = new TreeMap<>();
        additionalHeaders.put("X-Forwarded-For-User", username);
        // Digests stored under this upload id become the PUT payload.
        Map<String, String> hashes = this.proxyWorker.getProxyStorageService().getUploadIdDigests(id);
        try {
            // For datasetId "abc" and id "42", this sends PUT to
            // "/v1/scheduler/resources/dataset/abc/proxyUpload/42". The returned string is
            // ignored; only a ServerException changes the outcome.
            this.proxyWorker.callApi("/v1/scheduler/resources/dataset/" + datasetId  + "/proxyUpload/" + id, "PUT", hashes, additionalHeaders, new GenericType<String>(){});
        } catch (ServerException e) {
            LOGGER.error("Cannot finalize upload", e);
            return Response
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
        }
        // Cleared only after the scheduler call succeeds, so after a failure the digests stay
        // stored and a later PUT can send them again.
        this.proxyWorker.getProxyStorageService().clearUploadIdDigests(id);
        return Response
            .status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .build();
    }

    @DELETE
    @Path("/v1/scheduler/resources/dataset/{datasetId}/upload/{id}")
    @Consumes(MediaType.WILDCARD)
    public Response processDelete(@Parameter(hidden = true) @Context HttpServletRequest request,
                                  @Context UriInfo uriInfo,
                                  @PathParam("id") String id,
                                  String body)
    {
        // The deletion is forwarded first, and the local state depends on its result.
        Response response = this.proxyWorker.callApi(request, body, null, uriInfo);
        // Any 2xx status counts as success. Other statuses leave the stored digests in place and
        // return the scheduler's response unchanged.
        if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            this.proxyWorker.getProxyStorageService().clearUploadIdDigests(id);
        }
        return response;
    }

    @GET
    @Path("/v1/authMethods")
    @Consumes(MediaType.WILDCARD)
    public Response getAuthMethods(@Parameter(hidden = true) @Context HttpServletRequest request,
                                   @Context UriInfo uriInfo)
    {
        Response response = this.proxyWorker.callApi(request, null, null, uriInfo);
        if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            // The entity is read as a string here, so this response object cannot be returned
            // after this point; a new response is built below.
            String responseString = response.readEntity(String.class);
            @SuppressWarnings("unchecked")
            Map<String, String> schedulerAuthMethods = (Map<String, String>) SerializationUtils.fromJson(responseString);
            Map<String, String> proxyAuthMethods = new HashMap<>();

            String[] configAllowedAuthenticationServices = this.schedulerApplication.getConfiguration().getAllowedAuthenticationServices();
            // With no configured list, every method the scheduler reports is passed on.
            if (configAllowedAuthenticationServices == null) {
                proxyAuthMethods.putAll(schedulerAuthMethods);
            } else {
                Set<String> configAllowedAuthenticationServicesSet = new HashSet<>(List.of(configAllowedAuthenticationServices));
                // Keeps only the scheduler's keys that are also configured. For example, scheduler
                // keys {password, oidc} with config [password] leave only password.
                for (String key : schedulerAuthMethods.keySet()) {
                    if (configAllowedAuthenticationServicesSet.contains(key)) {
                        proxyAuthMethods.put(key, schedulerAuthMethods.get(key));
                    }
                }
            }
            // A successful upstream reply is always answered with 200 and the filtered map,
            // whatever 2xx code the scheduler used.
            return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(proxyAuthMethods)
                .build();
        }
        // Non-2xx scheduler responses reach the client untouched and unfiltered.
        return response;
    }

    // JAX-RS prefers templates with more literal characters, so the specific routes above win and
    // this regex route only catches everything else.
    @GET
    @Path("{any: .*}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response proxyGet (@Parameter(hidden = true) @Context HttpServletRequest request,
                              @Context UriInfo uriInfo)
    {
        return this.proxyWorker.callApi(request, null, null, uriInfo);
    }

    @HEAD
    @Path("{any: .*}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response proxyHead (@Parameter(hidden = true) @Context HttpServletRequest request,
                               @Context UriInfo uriInfo,
                               String body)
    {
        // The catch-all HEAD, DELETE and PUT routes forward the raw body string with no form.
        return this.proxyWorker.callApi(request, body, null, uriInfo);
    }

    @DELETE
    @Path("{any: .*}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response proxyDelete (@Parameter(hidden = true) @Context HttpServletRequest request,
                               @Context UriInfo uriInfo,
                               String body)
    {
        return this.proxyWorker.callApi(request, body, null, uriInfo);
    }

    @PUT
    @Path("{any: .*}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response proxyPut (@Parameter(hidden = true) @Context HttpServletRequest request,
                               @Context UriInfo uriInfo,
                               String body)
    {
        return this.proxyWorker.callApi(request, body, null, uriInfo);
    }

    // This overload and the next share the same path and method. JAX-RS picks between them by
    // Content-Type: JSON or plain text arrives here as a string.
    @POST
    @Path("{any: .*}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    public Response proxyPost (@Parameter(hidden = true) @Context HttpServletRequest request,
                                     @Context UriInfo uriInfo,
                                     String body)
    {
        return this.proxyWorker.callApi(request, body, null, uriInfo);
    }

    // Form-encoded POSTs are parsed into a form and forwarded with a null body.
    @POST
    @Path("{any: .*}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response proxyPost (@Parameter(hidden = true) @Context HttpServletRequest request,
                               @Context UriInfo uriInfo,
                               MultivaluedMap<String, String> form)
    {
        return this.proxyWorker.callApi(request, null, form, uriInfo);
    }

    // Only JSON or form PATCH bodies match here; dataset upload PATCHes go to processPatch, which
    // accepts any media type.
    @PATCH
    @Path("{any: .*}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response postPatch(@Parameter(hidden = true) @Context HttpServletRequest request,
                              @Context UriInfo uriInfo,
                              String body)
    {
        return this.proxyWorker.callApi(request, body, null, uriInfo);
    }
}
