/*
 * Serves a GET of the system configuration that the user interface reads, for any authenticated
 * bearer user. It fills a fresh SystemConfiguration from the user's type, the scheduler
 * configuration, the logging resource, the Java runtime and the host OS. It then hashes the filled
 * object and passes the hash and the request to the shared ResponseCache. When that cache throws
 * CacheException, it sends the full object with the hash as its ETag.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.oidc.generic.OidcJwtUser;
import com.ralravia.automate.utils.api.configuration.SystemConfiguration;
import com.ralravia.automate.utils.general.JavaUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.executionprofile.WorkerTempFolder;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@PermitAll
@Path("v1/configuration")
@Produces(MediaType.APPLICATION_JSON)
public class ConfigurationResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigurationResource.class);
    /**
     * The application and the configuration fields are assigned only in the constructor and are
     * only read afterwards.
     */
    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    public ConfigurationResource(SchedulerApplication schedulerApplication,
                                 SchedulerConfiguration schedulerConfiguration) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerConfiguration;
    }

    @SecurityRequirement(name = "Bearer_Token")
    @Operation(summary = "Get System Configuration", tags = "Settings", operationId = "GetSystemConfiguration",
            description = "Returns the system configuration", responses =
            {@ApiResponse(description = "The configuration",
                    content =
                    @Content(schema = @Schema(implementation = SystemConfiguration.class)))})
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getConfiguration(@Parameter(hidden = true) @Auth BearerUser user,
                                     @Parameter(hidden = true) @Context HttpServletRequest request) {
        // A new object is built on every call, so the hash below always reflects the configuration
        // values current at request time.
        SystemConfiguration systemConfiguration = new SystemConfiguration();
        // OIDC JWT users get fixed one-year session and token lifetimes with expiration disabled,
        // whatever the scheduler configuration says; every other BearerUser type gets the
        // configured values.
        if (user instanceof OidcJwtUser) {
            // 31536000 = 365 days in seconds
            systemConfiguration.setUserSessionTimeout(31536000L);
            systemConfiguration.setAuthTokenTtl(31536000L);
            systemConfiguration.setDisableAuthTokenExpiration(true);
        } else {
            systemConfiguration.setUserSessionTimeout(schedulerConfiguration.getUserSessionTimeout());
            systemConfiguration.setAuthTokenTtl(schedulerConfiguration.getAuthTokenTtl());
            systemConfiguration.setDisableAuthTokenExpiration(schedulerConfiguration.getDisableAuthTokenExpiration());
        }
        // From here on the values apply to every user type alike.
        systemConfiguration.setLibraryFileMaxSize(schedulerConfiguration.getLibraryFileMaxSize());

        systemConfiguration.setEnableUserInterfaceDebugMode(schedulerConfiguration.getEnableUserInterfaceDebugMode());

        // Retention period and earliest log date are set only when centralized logging is enabled;
        // otherwise these two fields are not set here at all.
        if (schedulerConfiguration.getEnableCentralizedLogging()) {
            systemConfiguration.setLogRetentionPeriod(schedulerConfiguration.getCentralizedLoggingRetention());
            // Asks the logging resource for the earliest log on every request, so this value can
            // change between calls and alter the hash.
            systemConfiguration.setEarliestLogDate(schedulerApplication.getLoggingResource().getEarliestLog());
        }

        systemConfiguration.setJavaVersion(JavaUtils.getVersion());
        systemConfiguration.setJavaVendor(System.getProperty("java.vendor"));
        systemConfiguration.setJavaVersionBelowRecommended(JavaUtils.isVersionBelowRecommended());

        // Username and identifiers are part of the hashed object, so two users with identical
        // configuration still get different ETags.
        systemConfiguration.setUsername(user.getName());
        systemConfiguration.setIdentifiers(user.getIdentifiers());

        // Set the default worker temp folder option
        if (SchedulerConfiguration.getOsWindows()) {
            // The OS test is a static call on SchedulerConfiguration, not on the injected
            // instance; a Windows host gets the WINDOWS temp folder path and any other OS gets the
            // OTHER path.
            systemConfiguration.setDefaultWorkerTempFolder(WorkerTempFolder.WINDOWS.getPath());
        } else {
            systemConfiguration.setDefaultWorkerTempFolder(WorkerTempFolder.OTHER.getPath());
        }

        // The hash is taken after every field is set; a setter placed after this line would change
        // the body without changing the ETag.
        String lastHash = ResponseCache.getInstance().hashObject(systemConfiguration);
        try {
            // The cache receives the hash together with the request, and whatever response it
            // returns is passed back unchanged.
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            // Fallback path: a plain 200 carrying the whole configuration, with the freshly
            // computed hash as the ETag header.
            return Response.status(Response.Status.OK)
                    .header("ETag", lastHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(systemConfiguration)
                    .build();
        }
    }
}
