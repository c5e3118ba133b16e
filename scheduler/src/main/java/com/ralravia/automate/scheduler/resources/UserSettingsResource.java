/*
 * Serves the scheduler's per-user settings REST endpoints and keeps an in-memory copy of every
 * user's settings, keyed by username, then category, then setting key, with each value held as a
 * JSON string. The constructor fills that map from the settings DAO, and the endpoints that change
 * settings write to both the map and the DAO while holding the map's lock, then reset the
 * USER_SETTINGS response cache key. Reads stack several layers: configured defaults, then the
 * built-in default user's values, then the requesting user's own values, decoding the JSON on the
 * way out. Job card designer entries get extra handling: cards sharing a type and position are
 * dropped at load time, and their position and size are normalized when read.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.utils.api.configuration.Setting;
import com.ralravia.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.LicenceSession;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.user.UserSettings;
import com.ralravia.automate.utils.models.internal.job.JobQueueSortSettings;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every request handled by this object shares its fields, so the settings map is used as the lock
 * whenever it is changed.
 */
@Path("/v1/scheduler")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserSettingsResource {

    public static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserSettingsResource.class);
    /**
     * Category and key that together make updateUserSetting record the user's timezone in the
     * utilization data.
     */
    public static final String BUILTIN_CATEGORY_NAME = "BUILTIN";
    /**
     * Category whose settings starting with "logApi" also switch API logging on or off for the
     * calling user.
     */
    public static final String TROUBLESHOOT = "troubleshoot";
    public static final String TIMEZONE_SETTING = "TIMEZONE";
    /**
     * Category holding one entry per job card, each decoding to a map with at least "type" and
     * "position" fields, which is what deduplication and migration read.
     */
    public static final String JOB_CARD_DESIGNER_CATEGORY = "jobCardDesigner";
    public static final String DEFAULT_VALUES_CATEGORY = "defaultValues";
    public static final String RESOURCE_POOL_ID_SETTING = "resourcePoolId";
    public static final String EXECUTION_PROFILE_ID_SETTING = "executionProfileId";

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;
    /**
     * Username to category to key to JSON-encoded string. Values here are never decoded objects,
     * so every reader passes them through fromJson.
     */
    private Map<String, UserSettings> userSettings;
    /**
     * Created empty here; this class only hands it out through getUser.
     */
    private ThreadLocal<BearerUser> user;

    /**
     * Loads the whole settings store eagerly, so the map is complete before any request reads it.
     * The configuration is captured once and supplies the base layer of defaults.
     */
    public UserSettingsResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerApplication.getConfiguration();

        initializeUserSettingsFromStore();
        this.user = new ThreadLocal<>();
    }

    /**
     * Rebuilds the map from scratch, one DAO query per known username, and cleans duplicate job
     * cards while loading, so a store holding duplicates is repaired on startup.
     */
    private void initializeUserSettingsFromStore() {
        LOGGER.info("Initializing User Settings from store");

        userSettings = new HashMap<>();
        final List<String> userSettingsUsernames = schedulerApplication.getUserSettingsDao().getUsernames();

        for (final String username : userSettingsUsernames) {
            final UserSettings settings = new UserSettings();
            final List<UserSettingLineModel> userSettingsLineModels = schedulerApplication.getUserSettingsDao()
                    .getUserSettings(username);

            // Groups flat DAO rows into categories, creating each category on its first row. A
            // later row with the same category and key overwrites an earlier one.
            for (final UserSettingLineModel userSettingLineModel : userSettingsLineModels) {
                if (!settings.containsKey(userSettingLineModel.getCategory())) {
                    settings.put(userSettingLineModel.getCategory(), new Setting());
                }

                settings.get(userSettingLineModel.getCategory()).put(userSettingLineModel.getKey(), userSettingLineModel.getValue());
            }

            // Drop duplicate jobCardDesigner entries and persist the cleaned-up category
            boolean changePerformed = removeDuplicateJobCardDesignerSettings(settings);
            // Rewrites the category as a whole: every stored row is deleted, then each surviving
            // key is added back. Without the delete, the removed duplicates would reappear on the
            // next load.
            if (changePerformed) {
                schedulerApplication.getUserSettingsDao().deleteUserCategorySettings(username, JOB_CARD_DESIGNER_CATEGORY);
                final Setting updatedJobCardSettings = settings.get(JOB_CARD_DESIGNER_CATEGORY);
                // Values at this point are still the raw strings read from the DAO, so toString
                // stores them back unchanged.
                for (final String key : updatedJobCardSettings.keySet()) {
                    schedulerApplication.getUserSettingsDao().addSetting(username, JOB_CARD_DESIGNER_CATEGORY, key, updatedJobCardSettings.get(key).toString());
                }
            }

            userSettings.put(username, settings);
        }
    }

    /**
     * Seeds a default sort for each of the three job queues, only where no value exists yet, so
     * values persisted earlier are kept. For example, when nothing is stored for BACKLOG, it gets
     * PRIORITY_SUBMISSION_DATE in NORMAL order, while FINISHED falls back to CHANGED_DATE in
     * REVERSED order.
     */
    public void initializeJobQueueSortSettings() {
        JobQueueSortSettings sortSettings = getUserCategorySetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.BACKLOG.name(), JobQueueSortSettings.class);
        if (sortSettings == null) {
            sortSettings = new JobQueueSortSettings();
            sortSettings.setSortField(JobQueueSortSettings.Field.PRIORITY_SUBMISSION_DATE);
            sortSettings.setSortOrder(JobQueueSortSettings.Order.NORMAL);
            updateDefaultSettingInternal("JOB_QUEUE_SORT", JobQueueSortSettings.Queue.BACKLOG.name(), sortSettings);
        }

        sortSettings = getUserCategorySetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.RUNNING.name(), JobQueueSortSettings.class);
        if (sortSettings == null) {
            sortSettings = new JobQueueSortSettings();
            sortSettings.setSortField(JobQueueSortSettings.Field.PRIORITY_CHANGED_DATE);
            sortSettings.setSortOrder(JobQueueSortSettings.Order.NORMAL);
            updateDefaultSettingInternal("JOB_QUEUE_SORT", JobQueueSortSettings.Queue.RUNNING.name(), sortSettings);
        }

        sortSettings = getUserCategorySetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.FINISHED.name(), JobQueueSortSettings.class);
        if (sortSettings == null) {
            sortSettings = new JobQueueSortSettings();
            sortSettings.setSortField(JobQueueSortSettings.Field.CHANGED_DATE);
            sortSettings.setSortOrder(JobQueueSortSettings.Order.REVERSED);
            updateDefaultSettingInternal("JOB_QUEUE_SORT", JobQueueSortSettings.Queue.FINISHED.name(), sortSettings);
        }
    }

    /**
     * Looks the key up in the user's own settings first and then in the default user's, and
     * decodes the JSON string into the requested type. It returns null when neither layer has the
     * key or decoding fails; the failure is logged as a warning and not thrown.
     */
    public <T> T getUserCategorySetting(final String username, final String category, final String settingKey, final Class<T> type) {
        String value = null;

        if (userSettings.containsKey(username) && userSettings.get(username) != null &&
                userSettings.get(username).containsKey(category) && userSettings.get(username).get(category) != null) {

            value = (String) userSettings.get(username).get(category).get(settingKey);
        }

        // The fallback is per key, so a user who owns the category but lacks this key still gets
        // the default user's value.
        if (value == null && userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()) != null &&
                userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).containsKey(category) &&
                userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).get(category) != null) {

            value = (String) userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).get(category).get(settingKey);
        }

        if (value != null) {
            try {
                T deserializedValue = SerializationUtils.fromJson(value, type);

                return deserializedValue;
            } catch (final Exception e) {
                LOGGER.warn("Cannot deserialize user " + username + " category " + category + " setting " + settingKey, e);
            }
        }

        return null;
    }

    @Operation(
            tags = "Settings",
            operationId = "GetUserSettings",
            summary = "Get User Settings",
            description = "Get full information of all of the settings of the current user, or the default value if the current user does not define a specific setting",
            responses = {
                    @ApiResponse(
                            description = "The settings",
                            content = @Content(
                                    schema = @Schema(
                                            ref = "#/components/schemas/SettingsCategoriesNamesValues"
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings")
    @GET()
    public Response getUserSettings(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Received request to get user settings");

        // Builds the merged view on every call; the cache below is only consulted with the hash of
        // this result.
        final UserSettings specificUserSettings = getUserSettingsInternal(user);
        // The hash of the merged settings acts as the ETag, so any change in any layer gives a
        // different tag.
        final String lastHash = ResponseCache.getInstance().hashObject(specificUserSettings);
        try {
            // A cached response is tried first; a CacheException falls through to a full 200
            // response that carries the hash as its ETag.
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(specificUserSettings).build();
        }
    }

    /**
     * Layers settings in this order, each overwriting the one before: configured defaults, the
     * default user's cached values, the user's cached values, the default user's DAO rows, and the
     * user's DAO rows. For example, if the configuration gives a key the value A, the default
     * user's row says B and the user's row says C, the result is C; without the user's row it is
     * B.
     */
    public UserSettings getUserSettingsInternal(@Parameter(hidden = true) @Auth BearerUser user) {
        final UserSettings specificUserSettings = getDefaultUserSettings();

        synchronized (userSettings) {
            if (userSettings.containsKey(user.getName())) {
                // putAll replaces whole categories, so a category the user owns in memory drops
                // the configured keys of that category instead of merging with them.
                specificUserSettings.putAll(deserializeSettings(userSettings.get(user.getName())));
            }
        }

        // Re-reading the DAO puts the default user's stored values back over any user value just
        // merged for the same key, which is why the user's rows must be applied after this loop.
        final List<UserSettingLineModel> defaultUserSettingLines = schedulerApplication.getUserSettingsDao()
                .getUserSettings(BuiltInPrincipalIdentifiers.DEFAULT_USER.name());

        for (final UserSettingLineModel userSettingLineModel : defaultUserSettingLines) {
            if (!specificUserSettings.containsKey(userSettingLineModel.getCategory())) {
                specificUserSettings.put(userSettingLineModel.getCategory(), new Setting());
            }

            final Object value = SerializationUtils.fromJson(userSettingLineModel.getValue(), Object.class);
            specificUserSettings.get(userSettingLineModel.getCategory()).put(userSettingLineModel.getKey(), value);
        }

        // Applied last, so the user's stored rows win over every other layer for any key they
        // define.
        final List<UserSettingLineModel> userSettingLines = schedulerApplication.getUserSettingsDao()
                .getUserSettings(user.getName());

        for (final UserSettingLineModel userSettingLineModel : userSettingLines) {
            if (!specificUserSettings.containsKey(userSettingLineModel.getCategory())) {
                specificUserSettings.put(userSettingLineModel.getCategory(), new Setting());
            }

            final Object value = SerializationUtils.fromJson(userSettingLineModel.getValue(), Object.class);
            specificUserSettings.get(userSettingLineModel.getCategory()).put(userSettingLineModel.getKey(), value);
        }

        // Normalizes only the returned object; nothing it changes is written back to the map or
        // the DAO.
        migrateUserSettings(specificUserSettings);

        return specificUserSettings;
    }

    /**
     * Starts from the configured defaults and lays the default user's cached settings over them,
     * category by category.
     */
    private UserSettings getDefaultUserSettings() {
        final UserSettings userSettings = new UserSettings();

        // get from the settings
        for (final String category : schedulerConfiguration.getDefaultUserSettings().keySet()) {
            final Map<String, Object> defaultSettings = schedulerConfiguration.getDefaultUserSettings().get(category);
            final Setting settings = new Setting();
            // Each category map is new, so adding or replacing keys in the result leaves the
            // configuration's own maps untouched.
            settings.putAll(defaultSettings);

            userSettings.put(category, settings);
        }

        // now check for any persisted default user settings and overwrite as needed
        synchronized (this.userSettings) {
            // A cached default category replaces the configured one as a whole. If the
            // configuration lists cards a and b and the default user has stored only card c, the
            // result holds only c.
            userSettings.putAll(deserializeSettings(this.userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name())));
        }

        return userSettings;
    }

    /**
     * Returns decoded copies and never changes the input. Keys are always kept: a null value stays
     * null, and a value that is not a String or is not valid JSON becomes null, because the cast
     * and the parse share the catch.
     */
    private Map<String, Setting> deserializeSettings(final Map<String, Setting> serializedSettings) {
        final Map<String, Setting> deserializedSettings = new HashMap<>();

        for (final Map.Entry<String, Setting> entry : serializedSettings.entrySet()) {
            final Setting serializedSetting = entry.getValue();
            final Setting deserializedSetting = new Setting();

            for (final Map.Entry<String, Object> settingEntry : serializedSetting.entrySet()) {
                Object value = null;

                if (settingEntry.getValue() != null) {
                    try {
                        value = SerializationUtils.fromJson((String) settingEntry.getValue(), Object.class);
                    } catch (Exception e) {
                        value = null;
                    }
                }

                deserializedSetting.put(settingEntry.getKey(), value);
            }
            deserializedSettings.put(entry.getKey(), deserializedSetting);
        }
        return deserializedSettings;
    }

    // NOTE this code decides what is a duplicate job card in the user settings by considering only the card type and position
    private boolean removeDuplicateJobCardDesignerSettings(final UserSettings userSettings) {
        boolean changePerformed = false;
        final Set<String> typePositions = new HashSet<>();
        final Set<String> duplicateKeys = new HashSet<>();

        @SuppressWarnings("unchecked")
        final Map<String, Setting> deserializedSettings = deserializeSettings(userSettings);
        @SuppressWarnings("unchecked")
        final Map<String, Object> jobCardDesignerSettings = (Map<String, Object>) deserializedSettings.get(JOB_CARD_DESIGNER_CATEGORY);

        if (jobCardDesignerSettings != null) {
            for (final String jobCardKey : jobCardDesignerSettings.keySet()) {
                try {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> jobCardMap = (Map<String, Object>) jobCardDesignerSettings.get(jobCardKey);

                    // A card with type CHART and position TOP gives "CHART_TOP". A missing field
                    // shows up as "null" in the string, so two cards both missing the position
                    // still count as duplicates of each other.
                    final String typePosition = jobCardMap.get("type") + "_" + jobCardMap.get("position");

                    // The first card met for a given type and position is kept and every later one
                    // is marked. Which card comes first depends on the map's iteration order.
                    if (typePositions.contains(typePosition)) {
                        duplicateKeys.add(jobCardKey);
                    }

                    typePositions.add(typePosition);
                } catch (Exception e) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Cannot normalize user settings key " + jobCardKey, e);
                }

            }

            // The duplicate keys are removed only after the scan finishes, so the map being walked
            // is never changed during iteration.
            for (final String duplicateKey : duplicateKeys) {
                try {
                    // DO NOT remove from jobCardDesignerSettings as that's a new map
                    userSettings.get(JOB_CARD_DESIGNER_CATEGORY).remove(duplicateKey);
                    changePerformed = true;
                } catch (Exception e){
                    LOGGER.error("Cannot remove duplicate key");
                }
            }
        }

        return changePerformed;
    }

    @SuppressWarnings("unchecked")
    private void migrateUserSettings(final UserSettings userSettings) {
        final List<String> migrateKeys = new ArrayList<>();
        migrateKeys.add("position");
        migrateKeys.add("size");

        final Map<String, Object> jobCardDesignerSettings = (Map<String, Object>) userSettings.get(JOB_CARD_DESIGNER_CATEGORY);

        if (jobCardDesignerSettings != null) {
            for (final String jobCardKey : jobCardDesignerSettings.keySet()) {
                try {
                    final Map<String, Object> jobCardMap = (Map<String, Object>) jobCardDesignerSettings.get(jobCardKey);

                    for (final String migrateKey : migrateKeys) {
                        // A card without this key yields null and throws at the comparison below.
                        // The catch then skips the rest of that card's keys.
                        final String setting = (String) jobCardMap.get(migrateKey);
                        final String migratedSetting = FormattingUtils.toConstantName(setting);

                        // Writes only when normalization actually changes the value, so cards
                        // already in the expected form are left untouched.
                        if (!setting.equals(migratedSetting)) {
                            jobCardMap.put(migrateKey, migratedSetting);
                        }
                    }
                } catch (Exception e) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Cannot normalize user settings key " + jobCardKey, e);
                }
            }
        }
    }

    /**
     * Upserts one default user setting in memory and in the DAO while holding the map's lock. A
     * null category or setting is ignored without error. It does not reset the response cache, so
     * callers that serve HTTP do that themselves.
     */
    public void updateDefaultSettingInternal(final String category, final String setting, final Object value) {
        synchronized(userSettings) {
            if (category == null || setting == null)
                return;

            if (!userSettings.containsKey(BuiltInPrincipalIdentifiers.DEFAULT_USER.name())
                    || userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()) == null) {
                // Creates the default user entry and category on first use, so the write below
                // always has a map to put into.
                userSettings.put(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), new UserSettings());
            }

            if (!userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).containsKey(category)
                    || userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).get(category) == null) {

                userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).put(category, new Setting());
            }

            // Encodes once and stores the same string in the map and the DAO, so both layers hold
            // identical text.
            String encodedValue = SerializationUtils.toJson(value);
            userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).get(category)
                    .put(setting, encodedValue);

            // When updateSetting reports zero, the row is created with addSetting instead.
            if (schedulerApplication.getUserSettingsDao().updateSetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(),
                    category, setting, encodedValue) == 0) {

                schedulerApplication.getUserSettingsDao().addSetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(),
                        category, setting, encodedValue);
            }
        }
    }

    @Operation(
            tags = "Settings",
            operationId = "UpdateDefaultUserSetting",
            summary = "Update Default User Setting",
            description = "Update the default user setting from the category with the specified name",
            responses = {
                    @ApiResponse(
                            description = "The update status",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = ResponseStatus.class
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/defaultUserSettings/{category}/{setting}")
    @PUT()
    public Response updateDefaultUserSetting(@Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(
                    description = "The category from which to update the setting"
            ) @PathParam("category") String category,
            @Parameter(
                    description = "The name of the setting to update"
            ) @PathParam("setting") String setting,
            @Parameter(
                    description = "The new value of the setting"
            ) Object value) {
        // The licence check runs before the permission check.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Changing a default needs MODIFY on the built-in USER_SETTINGS scope, granted to any one
        // of the caller's identifiers.
        final Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SETTINGS));

        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), category + " " + setting);

            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        } else {
            updateDefaultSettingInternal(category, setting, value);

            // Clears cached settings responses, because every user's merged view includes these
            // defaults.
            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("settingUpdatedSuccessfully")).build();
        }
    }

    @Operation(
            tags = "Settings",
            operationId = "UpdateUserSetting",
            summary = "Update User Setting",
            description = "Update the specified user setting from the category with the specified name",
            responses = {
                    @ApiResponse(
                            description = "The update status",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = ResponseStatus.class
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings/{category}/{setting}")
    @PUT()
    public Response updateUserSetting(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(
                    description = "The category from which to update the setting"
            ) @PathParam("category") String category,
            @Parameter(
                    description = "The name of the setting to update"
            ) @PathParam("setting") String setting,
            @Parameter(
                    description = "The new value of the setting"
            ) Object value) {
        // Changes only the caller's own entry. The user and category entries are created first,
        // which also ensures the job card category exists when the branch below decodes it.
        synchronized (userSettings) {
            if (!userSettings.containsKey(user.getName())
                    || userSettings.get(user.getName()) == null) {

                userSettings.put(user.getName(), new UserSettings());
            }

            if (!userSettings.get(user.getName()).containsKey(category)
                    || userSettings.get(user.getName()).get(category) == null) {

                userSettings.get(user.getName()).put(category, new Setting());
            }

            // Before a single job card key changes, the user's record is filled with the full set
            // of cards currently in effect, so the user's stored category holds the whole set and
            // not only the one card being changed.
            if (category.equals(JOB_CARD_DESIGNER_CATEGORY)) {
                UserSettings previousUserSettings = getDefaultUserSettings();
                Setting previousJobCardDesignerSettings = previousUserSettings.get(JOB_CARD_DESIGNER_CATEGORY);

                if (userSettings.containsKey(user.getName())) {
                    // The put above guarantees this category is present in the decoded copy, so
                    // currentUserJobCardDesigner is an existing map, possibly empty.
                    Map<String, Setting> currentUserSettings = deserializeSettings(userSettings.get(user.getName()));
                    Setting currentUserJobCardDesigner = currentUserSettings.get(JOB_CARD_DESIGNER_CATEGORY);
                    // The user's own cards replace the defaults only when there is at least one of
                    // them; an empty category means the default cards are copied in.
                    if (currentUserJobCardDesigner.keySet().size() > 0) {
                        previousJobCardDesignerSettings = currentUserJobCardDesigner;
                    }
                }

                if (previousJobCardDesignerSettings != null) {
                    for (String key : previousJobCardDesignerSettings.keySet()) {
                        // The values were decoded for the check above, so they are encoded again
                        // before they go into the map and the DAO.
                        String encodedValue = SerializationUtils.toJson(previousJobCardDesignerSettings.get(key));
                        userSettings.get(user.getName()).get(category).put(key, encodedValue);
                        
                        if (schedulerApplication.getUserSettingsDao().updateSetting(user.getName(),
                                category, key, encodedValue) == 0) {

                            schedulerApplication.getUserSettingsDao().addSetting(user.getName(),
                                    category, key, encodedValue);
                        }
                    }
                }
            }

            // Written after the copy above, so the requested value wins over any copied card that
            // has the same key.
            String encodedValue = SerializationUtils.toJson(value);
            userSettings.get(user.getName()).get(category)
                    .put(setting, encodedValue);

            if (schedulerApplication.getUserSettingsDao().updateSetting(user.getName(),
                    category, setting, encodedValue) == 0) {

                schedulerApplication.getUserSettingsDao().addSetting(user.getName(),
                        category, setting, encodedValue);
            }

            // Only the BUILTIN category's TIMEZONE key triggers tracking, and the username is
            // lowercased before tracking.
            if(category.equals(BUILTIN_CATEGORY_NAME) && setting.equals(TIMEZONE_SETTING)) {
                trackUserTimezone(user.getName().toLowerCase(), value.toString());
            }

            if(category.equals(TROUBLESHOOT) && setting.startsWith("logApi")){
                // parseBoolean gives true only for the text "true", in any letter case; every
                // other value, the text "false" included, turns logging off.
                final  Boolean logEnabled = Boolean.parseBoolean(value.toString());

                schedulerApplication.getLogsResource().getWriter().setApiLogEnabled(setting, user.getName(), logEnabled != null && logEnabled);
            }

            // Reset inside the lock, so no reader can serve a cached response built before this
            // write once the lock is released.
            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("settingUpdatedSuccessfully")).build();
    }

    /**
     * Builds a utilization record for one user and the given timezone, sends it to the licence
     * session when one exists, and stores the user through the utilization DAO in either case.
     */
    private void trackUserTimezone(String username, String timezone) {
        final User user = new User();

        user.setUserName(username.toLowerCase());
        user.setUserTimeZone(timezone);
        // The user id comes from the name together with the diagnostic key's secret, so the same
        // name and secret always give the same id.
        user.setUserId(User.getIdFromName(username, schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        // Each call creates a record with a new random id, so repeated timezone changes produce
        // separate records.
        utilizationRecords.setId(UidUtils.getRandom());

        Set<User> users = new HashSet<>();
        utilizationRecords.setUsers(users);
        users.add(user);


        LicenceSession licenseSession = schedulerApplication.getAutomateLicenceResource().getLicenceSession();
        // Without a licence session the remote tracking is skipped, but the local replace below
        // still runs.
        if(licenseSession != null) {
            licenseSession.tryTrackUtilizationRecordsAsync(utilizationRecords);
        }

        // Replaces any earlier stored entry for this user, so the latest timezone is the one kept.
        schedulerApplication.getUtilizationDaoV2().replaceUser(user);
    }

    @Operation(
            tags = "Settings",
            operationId = "ResetUserSetting",
            summary = "Reset UserSetting",
            description = "Reset the specified user setting from the category with the specified name",
            responses = {
                    @ApiResponse(
                            description = "The reset status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings/{category}/{setting}")
    @DELETE()
    public Response resetAllUserSettings(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(
                    description = "The category from which to reset the setting"
            ) @PathParam("category") String category,
            @Parameter(
                    description = "The name of the setting to reset"
            ) @PathParam("setting") String setting) {
        // Removes one key for the caller only. Once it is gone, reads fall back to the default
        // user's value and then to the configured one.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        synchronized (userSettings) {
            if (userSettings.containsKey(user.getName())
                    && userSettings.get(user.getName()) != null
                    && userSettings.get(user.getName()).containsKey(category)) {

                userSettings.get(user.getName()).get(category).remove(setting);
            }

            // The DAO delete runs whether or not the key was cached, so a row missing from memory
            // is still removed from the store.
            schedulerApplication.getUserSettingsDao().deleteUserSetting(user.getName(),
                    category, setting);
        }

        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("settingResetSuccessfully")).build();
    }

    @Operation(
            tags = "Settings",
            operationId = "ResetUserSettings",
            summary = "Reset User Settings",
            description = "Reset the all user settings from the category with the specified name",
            responses = {
                    @ApiResponse(
                            description = "The reset status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings/{category}")
    @DELETE()
    public Response resetAllUserSettings(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(
                    description = "The category for which to reset the settings"
            ) @PathParam("category") String category) {
        // Drops the caller's whole category from memory and from the store; other categories are
        // left alone.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        synchronized (userSettings) {
            if (userSettings.containsKey(user.getName())
                    && userSettings.get(user.getName()) != null) {

                userSettings.get(user.getName()).remove(category);
            }

            schedulerApplication.getUserSettingsDao().deleteUserCategorySettings(user.getName(), category);
        }

        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("settingResetSuccessfully")).build();
    }

    @Operation(
            tags = "Settings",
            operationId = "ResetAllUserSettings",
            summary = "Reset All User Settings",
            description = "Reset the all user settings from all categories",
            responses = {
                    @ApiResponse(
                            description = "The reset status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings")
    @DELETE()
    public Response resetAllUserSettings(@Parameter(hidden = true) @Auth BearerUser user) {
        // Resets every category for the caller only. Other users and the default user are not
        // touched.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        synchronized (userSettings) {
            // An empty entry is put in place rather than the username being removed, so later
            // writes find the user already present and reads fall back to the defaults.
            userSettings.put(user.getName(), new UserSettings());

            schedulerApplication.getUserSettingsDao().deleteAllUserSettings(user.getName());
        }

        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("settingResetSuccessfully")).build();
    }

    /**
     * Returns the same ThreadLocal instance on every call; each thread sees only the value it set
     * itself.
     */
    public ThreadLocal<BearerUser> getUser() {
        return user;
    }
}
