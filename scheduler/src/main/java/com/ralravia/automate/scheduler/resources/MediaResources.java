/*
 * Serves icons and branding assets over REST. Operation icons are base64 strings from Icons,
 * decoded on each request. Mime-type and file-extension icons are PNG bytes from
 * FileExtensionIconWorker. User avatars come from bundled SVG files or an initials template.
 * Branding logo, style sheets, title and favicon are read from paths in the scheduler
 * configuration. Operation, user and branding image responses set an Expires date and a
 * Cache-Control max-age from one millisecond interval. The branding endpoints call
 * assertModuleLicensed before touching any file. Missing content gives 404, except a mime-type
 * request with no mime type, which gives 204.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.workers.FileExtensionIconWorker;
import com.ralravia.automate.scheduler.workers.UserImageWorker;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.OperationMimeType;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.ui.IconType;
import com.ralravia.automate.utils.ui.Icons;
import com.ralravia.automate.utils.ui.OperationAlias;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/media")
@Produces(MediaType.APPLICATION_JSON)
public class MediaResources {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MediaResources.class);

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    /**
     * Maps an operation alias constant name to its icon type. It is filled once in the constructor
     * and read by every getOperationIcon call, so it is looked up with the normalized constant
     * name, not the raw path value.
     */
    private Map<String, IconType> operationAliasToIconType;

    /**
     * Built in the constructor and handed out through getUserImageWorker; the endpoints in this
     * class do not call it.
     */
    private UserImageWorker userImageWorker;
    private FileExtensionIconWorker fileExtensionIconWorker;

    /**
     * Both workers receive the application. The icon map is read from the Icons singleton once, so
     * requests do not rebuild it.
     */
    public MediaResources(SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerConfiguration;
        this.userImageWorker = new UserImageWorker(schedulerApplication);
        this.fileExtensionIconWorker = new FileExtensionIconWorker(schedulerApplication);

        
        LOGGER.info("Initializing MediaResources");
        operationAliasToIconType = Icons.getInstance().getOperationIcons();
    }

    @GET
    @Path("/operationIcon/{operationAlias}")
    public Response getOperationIcon(
            @PathParam("operationAlias") String operationAlias) {
        // valueOf only checks whether the path value is already a constant name. If it is not, the
        // IllegalArgumentException branch looks it up as an operation name and swaps in that
        // constant's name. If that lookup also returns null, the raw value is kept, misses the
        // map, and ends up as UNKNOWN.
        try {
            OperationAlias.valueOf(operationAlias);
        } catch (IllegalArgumentException e) {
            OperationAlias alias = OperationAlias.fromOperationName(operationAlias);
            if (alias != null) {
                operationAlias = alias.name();
            }
        }
        // 86400000 ms is 24 hours; getImageResponse turns it into max-age=86400.
        long expirationMs = 86400000;

        // An alias without a mapped icon falls back to UNKNOWN, so this endpoint answers with an
        // image even for names it does not recognize.
        IconType iconType = operationAliasToIconType.get(operationAlias);
        if (iconType == null) {
            iconType = IconType.UNKNOWN;
        }

        String base64Image = Icons.getInstance().getImageBase64(iconType);

        return getImageResponse(expirationMs, base64Image);
    }

    /**
     * Shared image builder. It decodes the base64 text to bytes, streams them, sets Expires to now
     * in UTC plus expirationMs, and sets max-age in whole seconds by integer division, so 86400000
     * gives 86400 and 1500 gives 1. The type is always svg+xml. The standard Base64 decoder throws
     * IllegalArgumentException on malformed input.
     */
    static Response getImageResponse(long expirationMs, String base64Image) {
        byte[] byteImage = Base64.getDecoder().decode(base64Image);
        InputStream streamImage = new ByteArrayInputStream(byteImage);

        return Response
                .ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + expirationMs))
                .type(new MediaType("image", "svg+xml"))
                .cacheControl(CacheControl.valueOf("max-age=" + expirationMs / 1000))
                .build();
    }

    /**
     * Requires an authenticated bearer user and takes the mime type from the JSON body.
     * getLargeIcon is false when the query parameter is absent.
     */
    @POST
    @Path("/mimeTypeIcon")
    public Response getMimeTypeIcon(
            @Parameter(hidden = true) @Auth BearerUser user,
            OperationMimeType operationMimeType,
            @QueryParam("getLargeIcon") boolean getLargeIcon) {
        String mimeType = operationMimeType.getMimeType();
        // A body without a mime type gets 204 No Content before the worker is asked.
        if (mimeType == null) {
            return Response.noContent().build();
        }

        byte[] byteImage = fileExtensionIconWorker.getMimeTypeIcon(mimeType, getLargeIcon);
        // The worker returns null when it has no icon, which becomes a 404 with no body.
        if (byteImage == null) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).build();
        }

        InputStream streamImage = new ByteArrayInputStream(byteImage);

        return Response
                .ok(streamImage)
                .type(new MediaType("image", "PNG"))
                .build();
    }


    /**
     * Same flow as getMimeTypeIcon, but keyed by the extension path segment. Path parameters are
     * always present here, so there is no null check before the worker call.
     */
    @GET
    @Path("/fileIcon/{extension}")
    public Response getFileIconFromExtension(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("extension") String extension,
            @QueryParam("getLargeIcon") boolean getLargeIcon) {

        byte[] byteImage = fileExtensionIconWorker.getExtensionIcon(extension, getLargeIcon);
        if (byteImage == null) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).build();
        }

        InputStream streamImage = new ByteArrayInputStream(byteImage);

        return Response
                .ok(streamImage)
                .type(new MediaType("image", "PNG"))
                .build();
    }

    
    /**
     * Returns 404 whenever user icons are disabled in configuration, because byteImage stays null.
     * Otherwise it tries a bundled SVG for a built-in principal, then an initials SVG built from
     * the template. Any failure in the template step also leaves byteImage null and ends in the
     * 404 below.
     */
    @GET
    @Path("/userIcon/{username}")
    public Response getUserIcon(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("username") String username) throws IOException {

        byte[] byteImage = null;
        MediaType mediaType = null;

        if(!schedulerApplication.getConfiguration().getDisableUserIcons()) {

            // Check if username represents a built-in user
            BuiltInPrincipalIdentifiers identifier = BuiltInPrincipalIdentifiers.fromString(username);
            // Only names that fromString recognizes as built-in principals are used to build a
            // classpath resource name.
            if (identifier != null) {
                try {
                    String resourceName = "/icons/users/" + username + ".svg";
                    InputStream stream = getClass().getResourceAsStream(resourceName);
                    byteImage = IOUtils.toByteArray(stream);
                    // A zero-length resource counts as absent, so the initials template below
                    // still runs.
                    if (byteImage.length == 0)
                        byteImage = null;

                    // mark MIME Type
                    mediaType = new MediaType("image", "svg+xml");
                } catch (IOException e) {
                    // fall through to try userInitialsTemplate
                }
            }

            // Reached for ordinary users, and for built-in ones whose SVG was empty or failed to
            // read.
            if (byteImage == null) {
                try {
                    String resourceName = "/icons/users/userInitialsTemplate.svg"; // never changes
                    InputStream stream = getClass().getResourceAsStream(resourceName);
                    String svgTemplateString = IOUtils.toString(stream, StandardCharsets.UTF_8);

                    // Obtain the user display name
                    String displayName = username;
                    // The username path value is looked up as an email address. If no account is
                    // found, the username itself is used as the display name.
                    UserAccount userAccount = this.schedulerApplication.getUserServiceResource().getUserWithEmail(username);

                    if(userAccount != null) {
                        Object userDisplayName = userAccount.getAttributes().get("displayName");
                        // A displayName that is blank after trim, such as "  ", is ignored and the
                        // username stays.
                        if(userDisplayName != null && !userDisplayName.toString().trim().isEmpty()) {
                            displayName = userDisplayName.toString();
                        }
                    }

                    // put the initials of the display name into the template
                    svgTemplateString = svgTemplateString.replace(
                        ">O<", ">" + FormattingUtils.usernameToInitials(displayName) + "<"
                    );
                    // The template's literal ">O<" text node is replaced with the initials, and
                    // the result is served as UTF-8 bytes.
                    byteImage = svgTemplateString.getBytes(StandardCharsets.UTF_8);

                    // mark MIME Type
                    mediaType = new MediaType("image", "svg+xml");
                } catch (Exception e) {
                    // no image, answered as not found below
                }
            }
        }

        // The 404 body carries the translation key plus the requested username as its parameter.
        if (byteImage == null) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus(
                            "cannotFindUserImage", new HashMap<String, String>() {{
                        put("username", username);
                    }}))
                    .build();
        }

        InputStream streamImage = new ByteArrayInputStream(byteImage);

        // The keep-alive is in milliseconds and max-age in seconds, so a keep-alive of 3600000
        // gives max-age=3600.
        return Response
                .ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getUserImageCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getUserImageCacheKeepAlive()/1000)))
                .build();
    }

    /**
     * The branding licence check runs before any configuration or file access.
     */
    @GET
    @Path("/branding/logoImage")
    public Response getBrandingLogoImage() {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.BRANDING);

        byte[] byteImage = null;
        MediaType mediaType = null;

        try {
            if (schedulerConfiguration.getBranding() != null && schedulerConfiguration.getBranding().getLogoImagePath() != null) {
                // The type is picked by the lowercased path suffix: ".svg" gives svg+xml, ".png"
                // gives png, and anything else, such as "Logo.JPEG", gives jpg.
                String logoLowerCase = schedulerConfiguration.getBranding().getLogoImagePath().toLowerCase();
                if (logoLowerCase.endsWith(".svg")) {
                    mediaType = new MediaType("image", "svg+xml");
                } else if(logoLowerCase.endsWith(".png")) {
                    mediaType = new MediaType("image", "png");
                } else {
                    mediaType = new MediaType("image", "jpg");
                }

                // A read failure is only logged. byteImage stays null and the request ends as 404.
                byteImage = Files.readAllBytes(Paths.get(schedulerConfiguration.getBranding().getLogoImagePath()));
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read brandingLogoImage", e);
        }

        if (byteImage == null) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus(
                            "cannotFindBrandingLogoImage"))
                    .build();
        }

        InputStream streamImage = new ByteArrayInputStream(byteImage);

        return Response
                .ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()/1000)))
                .build();
    }

    /**
     * Serves the configured logo CSS. An unset path and an unreadable file both end as 404.
     */
    @GET
    @Path("/branding/logoStyle")
    public Response getBrandingLogoStyle() {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.BRANDING);

        byte[] byteData = null;
        MediaType mediaType = new MediaType("text", "css");

        try {
            if (schedulerConfiguration.getBranding() != null && schedulerConfiguration.getBranding().getLogoStylePath() != null) {
                byteData = Files.readAllBytes(Paths.get(schedulerConfiguration.getBranding().getLogoStylePath()));
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read brandingLogoStyle", e);
        }

        if (byteData == null) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus(
                            "cannotFindBrandingLogoStyle"))
                    .build();
        }

        InputStream streamImage = new ByteArrayInputStream(byteData);

        return Response
                .ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()/1000)))
                .build();
    }

    /**
     * Serves the configured header CSS with the same unset-or-unreadable-gives-404 rule as the
     * logo style.
     */
    @GET
    @Path("/branding/headerStyle")
    public Response getBrandingHeaderStyle() {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.BRANDING);

        byte[] byteData = null;
        MediaType mediaType = new MediaType("text", "css");

        try {
            if (schedulerConfiguration.getBranding() != null &&
            schedulerConfiguration.getBranding().getHeaderStylePath() != null) {
                byteData = Files.readAllBytes(Paths.get(schedulerConfiguration.getBranding().getHeaderStylePath()));
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read brandingLogoStyle", e);
        }

        if (byteData == null) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new TranslationResponseStatus(
                "cannotFindBrandingHeaderStyle"))
            .build();
        }
        
        InputStream streamImage = new ByteArrayInputStream(byteData);

        return Response
                .ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()/1000)))
                .build();
    }

    /**
     * Licensed branding title. The string is returned directly as the JSON entity, and it is 404
     * when branding or its title is unset.
     */
    @GET
    @Path("/branding/title")
    public Response getTitle() {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.BRANDING);

        if (schedulerConfiguration.getBranding() == null || schedulerConfiguration.getBranding().getTitle() == null) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus(
                            "cannotFindBrandingTitle"))
                    .build();
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(schedulerConfiguration.getBranding().getTitle()).build();
    }


    /**
     * Serves the configured favicon as image/x-icon, using the branding cache keep-alive like the
     * other branding files.
     */
    @GET
    @Path("/branding/favicon")
    public Response getBrandingFavicon() {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.BRANDING);

        byte[] byteData = null;
        MediaType mediaType = new MediaType("image", "x-icon");
        try {
            if (schedulerConfiguration.getBranding() != null && schedulerConfiguration.getBranding().getFaviconPath() != null) {
                byteData = Files.readAllBytes(Paths.get(schedulerConfiguration.getBranding().getFaviconPath()));
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read cannotFindBrandingFavicon", e);
        }

        if (byteData == null) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus(
                            "cannotFindBrandingFavicon"))
                    .build();
        }

        InputStream streamImage = new ByteArrayInputStream(byteData);

        return Response
                .ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()/1000)))
                .build();
    }

    public UserImageWorker getUserImageWorker() {
        return userImageWorker;
    }

}
