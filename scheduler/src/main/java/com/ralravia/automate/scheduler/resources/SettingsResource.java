/*
 * Stores scheduler settings as JSON strings, keyed by category and setting name, through the
 * scheduler configuration DAO, and exposes them both over REST and to other scheduler code.
 * getCategorySetting and putCategorySetting are the shared read and write paths. The key,
 * diagnostic level, OIDC flag and database version helpers build on them, and several of them save
 * a default when nothing readable is stored. The GET endpoint serves a cached response when it can
 * and otherwise builds a map of categories to settings, while the PUT endpoint writes one setting
 * and then resets that same cache entry.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.utils.api.internal.configuration.SettingModel;
import com.ralravia.automate.utils.api.internal.configuration.SettingsModel;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Key;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jdbi.v3.core.statement.StatementException;

@Path(value = "/v1/scheduler/settings")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public class SettingsResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SettingsResource.class);
    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    /**
     * Category and setting-name pairs used by the helpers below; the two "Key" names do not clash
     * because each is paired with a different category.
     */
    public static final String DIAGNOSTIC_CATEGORY = "Diagnostic";
    public static final String DIAGNOSTIC_KEY_SETTING = "Key";
    public static final String DIAGNOSTIC_LEVEL_SETTING = "Level";
    public static final String LOGIN_LINK_CATEGORY = "LoginLink";
    public static final String LOGIN_LINK_KEY_SETTING = "Key";
    public static final String CLOUD_RESOURCE_POOL_INSTANCES = "CloudResourcePoolInstances";
    public static final String DATABASE = "Database";
    public static final String VERSION = "Version";
    public static final String OIDC = "ContainsOidcConfiguration";

    public SettingsResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerApplication.getConfiguration();
    }

    /**
     * Returns null both when no value is stored and when the stored JSON cannot be read as the
     * requested type, so callers cannot tell the two apart and treat both as "unset".
     * Deserialization failures are logged at warn and are not rethrown.
     */
    public <T> T getCategorySetting(String category, String settingKey, Class<T> type) {
        String value = schedulerApplication.getSchedulerConfigurationDao()
                .getCategorySettingKeyValue(category, settingKey);
        if (value != null) {
            try {
                T deserializedValue = SerializationUtils.fromJson(value, type);
                return deserializedValue;
            } catch (Exception e) {
                LOGGER.warn("Cannot deserialize category " + category + " setting " + settingKey, e);
            }
        }

        return null;
    }

    /**
     * Serializes the value to JSON and tries an insert first. Any StatementException from that
     * insert falls through to an update of the same category and setting with the same encoded
     * value.
     */
    public void putCategorySetting(String category, String setting, Object value) {
        String encodedValue = SerializationUtils.toJson(value);
        try {
            schedulerApplication.getSchedulerConfigurationDao().addSetting(category, setting, encodedValue);
        } catch (StatementException e) {
            // The setting already exists, so update it instead
            schedulerApplication.getSchedulerConfigurationDao().updateSetting(category, setting, encodedValue);
        }
    }

    @Operation(tags = "Settings",
               operationId = "GetSystemSettings",
               summary = "Get System Settings",
               description = "Get full information of all of the system settings, or the default value if the current user does not define a specific setting",
               responses = @ApiResponse(description = "The settings",
                                        content = @Content(schema = @Schema(ref = "#/components/schemas/SettingsCategoriesNamesValues"))))
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getSettings(@Parameter(hidden = true) @Auth BearerUser user, 
                                @Parameter(hidden = true) @Context HttpServletRequest request) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get settings");
        }
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The cache key SYSTEM_SETTINGS with an empty id is the same one that updateSetting
        // resets, so its last-modified value ties cached bodies to the latest write.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.SYSTEM_SETTINGS, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Everything below runs only when the cache call throws CacheException; the permission
            // check and the database read happen on this path.
            Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            if (!schedulerApplication.getSecurityPolicyUtil()
                    .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW_SENSITIVE)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
                return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                                                 (HashMap<String, String>) null,
                                                 Response.Status.FORBIDDEN);
            }
            else {

                SettingsModel settingsModel = new SettingsModel();
                // Rows are grouped by category into nested maps, e.g. rows (Diagnostic, Level) and
                // (Diagnostic, Key) become one "Diagnostic" map holding both keys. Each stored
                // value is parsed back from JSON to a plain Object, so objects come out as nested
                // maps rather than typed models.
                List<SettingModel> settings = schedulerApplication.getSchedulerConfigurationDao().getUserSettings();
                for (SettingModel settingModel : settings) {
                    if (!settingsModel.containsKey(settingModel.getCategory())) {
                        settingsModel.put(settingModel.getCategory(), new HashMap<>());
                    }
                    Object value = SerializationUtils.fromJson(settingModel.getValue(), Object.class);
                    ((Map) settingsModel.get(settingModel.getCategory())).put(settingModel.getKey(), value);
                }
                // The ETag joins the cache timestamp and the caller's short session id, e.g. 42
                // and "s1" give "42-s1", so each session gets its own tag for the same data.
                return Response.status(Response.Status.OK)
                               .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                               .type(MediaType.APPLICATION_JSON_TYPE)
                               .entity(settingsModel)
                               .build();
            }
        }
    }

    @Operation(tags = "Settings",
               operationId = "UpdateSystemSetting",
               summary = "Update System Setting",
               description = "Update the system setting from the category with the specified name",
               responses = @ApiResponse(description = "The update status",
                                        content = @Content(schema = @Schema(implementation = ResponseStatus.class))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path(value = "/{category}/{setting}")
    @PUT
    public Response updateSetting(@Parameter(hidden = true) @Auth BearerUser user, 
                                  @Parameter(description = "The category from which to update the setting", example = "CategoryA") @PathParam("category") String category,
                                  @Parameter(description = "The name of the setting to update", example = "SettingA1") @PathParam("setting") String setting,
                                  @Parameter(description = "The new value of the setting", example = "TOP_LEFT") Object value) {
        // The licence is asserted before the permission check, and MODIFY is required here where
        // the GET asks for VIEW_SENSITIVE.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        if (!schedulerApplication.getSecurityPolicyUtil()
                .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), category + " " + setting);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                                             (HashMap<String, String>) null,
                                             Response.Status.FORBIDDEN);
        }
        else {
            // The write must come before the cache reset so a GET that follows cannot rebuild its
            // body from the old value.
            putCategorySetting(category, setting, value);
            ResponseCache.getInstance().resetKeyId(CacheKey.SYSTEM_SETTINGS, "");
            return Response.status(Response.Status.OK)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("settingUpdatedSuccessfully"))
                           .build();
        }
    }

    public Key getDiagnosticKey() {
        return getKey(DIAGNOSTIC_CATEGORY, DIAGNOSTIC_KEY_SETTING);
    }

    public Key getLoginLinkKey() {
        return getEncryptedKey(LOGIN_LINK_CATEGORY, LOGIN_LINK_KEY_SETTING);
    }

    /**
     * Expects the stored Key to hold an encrypted secret and returns it with the secret decrypted.
     * If decryption fails, the stored key is dropped and a new one is generated, overwriting the
     * old setting, so the previous secret is lost.
     */
    public Key getEncryptedKey(String category, String settingKey) {
        Key key = getCategorySetting(category, settingKey, Key.class);
        if (key != null) {
            try {
                key.setSecret(schedulerApplication.getEncryptor().decrypt(key.getSecret()));
            } catch (IOException e) {
                LOGGER.error("Failed to decrypt " + category + " " + settingKey + ": " + key.getId(), e);
                key = null;
            }
        }
        // A new key's secret is encrypted on the object before it is saved, then the plain secret
        // is put back, so the caller always receives the usable secret.
        if (key == null) {
            key = Key.generate();
            String secret = key.getSecret();
            try {
                key.setSecret(schedulerApplication.getEncryptor().encrypt(secret));
            } catch (IOException e) {
                LOGGER.error("Failed to encrypt " + category + " " + settingKey + ": " + key.getId(), e);
            }
            LOGGER.info("Generated " + category + " " + settingKey + ": " + key.getId());
            putCategorySetting(category, settingKey, key);
            key.setSecret(secret);
        }
        return key;
    }

    /**
     * Same get-or-create pattern as getEncryptedKey, but the secret is stored and returned as is.
     * A new key is saved before returning, so later calls get the same id.
     */
    public Key getKey(String category, String settingKey) {
        Key key = getCategorySetting(category, settingKey, Key.class);
        if (key == null) {
            key = Key.generate();
            LOGGER.info("Generated " + category + " " + settingKey + ": " + key.getId());
            putCategorySetting(category, settingKey, key);
        }
        return key;
    }

    /**
     * When no level is stored or it cannot be read, ENHANCED is saved as well as returned, so
     * later reads find a stored value.
     */
    public DiagnosticLevel getDiagnosticLevel() {
        DiagnosticLevel diagnosticLevel = getCategorySetting(DIAGNOSTIC_CATEGORY, DIAGNOSTIC_LEVEL_SETTING, DiagnosticLevel.class);
        if (diagnosticLevel == null) {
            diagnosticLevel = DiagnosticLevel.ENHANCED;
            setDiagnosticLevel(diagnosticLevel);
        }
        return diagnosticLevel;
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        putCategorySetting(DIAGNOSTIC_CATEGORY, DIAGNOSTIC_LEVEL_SETTING, diagnosticLevel);
    }

    public void setOidcMigrated() {
        putCategorySetting(DATABASE, OIDC, true);
    }

    /**
     * Boolean.TRUE.equals maps a missing or unreadable value (null) to false.
     */
    public boolean getOidcMigrated() {
        return Boolean.TRUE.equals(getCategorySetting(DATABASE, OIDC, Boolean.class));
    }

    public void setDatabaseVersion(String version) {
        putCategorySetting(DATABASE, VERSION, version);
    }

    /**
     * Null when no version has been stored or the stored value is not a JSON string.
     */
    public String getDatabaseVersion() {
        return getCategorySetting(DATABASE, VERSION, String.class);
    }
}
