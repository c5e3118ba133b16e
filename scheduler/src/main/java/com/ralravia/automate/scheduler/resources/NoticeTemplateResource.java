/*
 * Serves REST endpoints to list, add, update and delete notice templates and to read a template's
 * survey form options, keeping an in-memory map of templates in step with the scheduler
 * configuration DAO. initializeDefaults writes the bundled JSON templates only to the store, so
 * they reach the endpoints only once initializeNoticeTemplatesFromStore has loaded every stored
 * template into the map. Each endpoint starts with a licence assertion. The changing endpoints
 * then check the caller's MODIFY permission through the security policy utility, validate and
 * normalize the submitted data, write to the DAO, update the map, and reset response-cache keys so
 * the list is rebuilt. The list endpoint answers from the response cache when it can, and
 * otherwise filters the map by the caller's VIEW permission.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.NoticeUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.notice.FormElementType;
import com.ralravia.automate.utils.models.api.notice.FormOption;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplateSubmission;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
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

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.io.IOUtils;

/**
 * @se.class.responsibility Encapsulates all business logic for managing notice
 * templates
 */
@Path("/v1/scheduler/resources/noticeTemplate")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NoticeTemplateResource {
    
    // Class variables
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NoticeTemplateResource.class);
    
    /**
     * Classpath locations of the bundled default templates, read in this order by
     * initializeDefaults; each entry becomes one stored template with its own generated ID.
     */
    private static final String[] defaultNoticeTemplateResources = { "/templates/holdNoticeTemplate.json",
                                                                     "/templates/releaseNoticeTemplate.json",
                                                                     "/templates/reminderNoticeTemplate.json",
                                                                     "/templates/escalationNoticeTemplate.json",
                                                                     "/templates/sampleSurveyNoticeTemplate1.json",
                                                                     "/templates/sampleSurveyNoticeTemplate2.json",
                                                                     "/templates/recurringNoticeTemplate.json" };
    
    // Instance variables
    private final SchedulerApplication schedulerApplication;
    /**
     * Copy of every loaded template keyed by its ID; it serves all lookups, the list endpoint and
     * the duplicate-name checks. The add and delete endpoints put and remove entries after their
     * store writes, while update edits the held object in place.
     */
    private final Map<String, NoticeTemplate> noticeTemplates;
    
    /**
     * CONSTRUCTOR
     * 
     * @param schedulerApplication - The Scheduler application
     */
    public NoticeTemplateResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        // Starts empty; nothing is served until initializeNoticeTemplatesFromStore fills it from
        // the data store.
        this.noticeTemplates = new HashMap<String, NoticeTemplate>();
    }
    
    //
    // Initialization Methods
    //
    
    /**
     * Loads the default notice templates to the data store.
     */
    public void initializeDefaults() {
        LOGGER.info("Setting default Notice Templates");
        for (String noticeTemplateResource : defaultNoticeTemplateResources) {
            // Each resource has its own try block, so a missing file, a JSON parse failure or a
            // store error is logged for that resource and the loop still goes on to the next one.
            try {
                // There can be multiple, because there are different attributes to each Notice Template
                // Configure all of them as the default Notice Template
                InputStream stream = getClass().getResourceAsStream(noticeTemplateResource);
                // The resource is decoded as UTF-8; a path not on the classpath gives a null
                // stream, which fails here and is handled by the catch below.
                String templateJson = IOUtils.toString(stream, StandardCharsets.UTF_8);
                NoticeTemplate noticeTemplate = SerializationUtils.fromJson(templateJson, NoticeTemplate.class);
                // A fresh random ID replaces any ID read from the JSON, so each call stores new
                // records instead of overwriting records stored by an earlier call.
                noticeTemplate.setId(UidUtils.getRandom());
                
                // We are good to set this to be added
                schedulerApplication.getSchedulerConfigurationDao().addNoticeTemplate(noticeTemplate);
            } catch (Exception e) {
                LOGGER.error("Error setting default Notice Template: " + noticeTemplateResource, e);
            }
        }
    }
    
    /**
     * Loads all notice templates from the data store.
     */
    public void initializeNoticeTemplatesFromStore() {
        LOGGER.info("Initializing Notice Templates from store");
        // Entries are put in the map before the fixes below run, and since the map holds these
        // same objects, the in-place edits below also show through the map.
        List<NoticeTemplate> noticeTemplates = schedulerApplication.getSchedulerConfigurationDao().getNoticeTemplates();
        for (NoticeTemplate noticeTemplate : noticeTemplates) {
            this.noticeTemplates.put(noticeTemplate.getId(), noticeTemplate);
            
            // A template with a null or empty version is given one through resetVersion and
            // written back, so the version comparison in getNoticeTemplateSurveyFormOptions has a
            // value to match against.
            if (noticeTemplate.getVersion() == null || noticeTemplate.getVersion().length() == 0) {
                noticeTemplate.resetVersion();
                schedulerApplication.getSchedulerConfigurationDao().updateNoticeTemplate(noticeTemplate);
            }
            
            if (noticeTemplate.getSurveyFormOptions() != null) {
                for (FormOption surveyFormOption : noticeTemplate.getSurveyFormOptions()) {
                    // Data-upload options lacking a naming pattern get a default pattern; this
                    // runs after the store update above and only edits the in-memory object, so
                    // this default is not written by that update.
                    if (surveyFormOption.getType() == FormElementType.DATA_UPLOAD &&
                        surveyFormOption.getModelNamingPattern() == null) {
                        surveyFormOption.setModelNamingPattern("{custodian_name} - Files");
                    }
                }
            }
        }
    }
    
    /**
     * Gets the existing notice template with the specified ID.
     *
     * @param id The notice template ID
     * @return The notice template, or <code>null</code> if it doesn't exist
     */
    public NoticeTemplate getNoticeTemplate(String id) {
        // Reads only the in-memory map, so a template that is in the store but not yet loaded
        // gives null.
        return noticeTemplates.get(id);
    }    
    
    //
    // RESTful APIs
    //
    
    /**
     * Gets the survey form options of a notice template.
     * <br>
     * GET /resources/noticeTemplate/{noticeTemplateId}/surveyFormOptions/{version}
     *
     * @param user The current user
     * @param noticeTemplateId The ID of the notice template
     * @param noticeTemplateVersion The current version of the notice template
     * @return The response containing all form options for the notice template
     */
    @Operation(tags = "Resources", operationId = "GetNoticeTemplatesSurveyFormOptions",
               summary = "Get Notice Templates Survey Form Options",
               description = "Get full information of all notice templates survey form options",
               responses = {
               @ApiResponse(description = "The list of notice templates survey form options",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = FormOption.class))))
               })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{noticeTemplateId}/surveyFormOptions/{noticeTemplateVersion}")
    @GET
    public Response getNoticeTemplateSurveyFormOptions(@Auth @Parameter(hidden = true) BearerUser user,
                                                       @Parameter(description = "The ID of the notice template")
                                                       @PathParam("noticeTemplateId")
                                                       String noticeTemplateId,
                                                       @Parameter(description = "The version of the notice template")
                                                       @PathParam("noticeTemplateVersion")
                                                       String noticeTemplateVersion) {
    	
		// This read-only endpoint needs only the standard scheduler module, while add, update and
		// delete also assert the legal hold module.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
        // Find the notice template
    	Object noticeTemplate = getNoticeTemplate(noticeTemplateId);
    	
    	// Make sure the version is up to date before returning result
    	if (noticeTemplate != null && !((NoticeTemplate)noticeTemplate).getVersion().equals(noticeTemplateVersion)) {
    		// A version mismatch discards the current template so the lookup falls back to
    		// notices; for example, if the template now has version B and the request asks for A,
    		// only a notice whose configuration records this template ID and version A can answer.
    		noticeTemplate = null;
    	}
    	
    	if (noticeTemplate == null) {
    		// The variable is typed Object because it may end up holding either the template or a
    		// matching notice; the first notice whose configuration names this template ID and the
    		// requested version wins, and notices without a configuration or template ID are
    		// skipped.
    		for (Notice notice : schedulerApplication.getNoticeResource().getNotices()) {
    			NoticeConfiguration configuration = notice.getConfiguration();
                if (configuration != null &&
                    configuration.getNoticeTemplateId() != null &&
                    configuration.getNoticeTemplateId().equals(noticeTemplateId) &&
                    configuration.getNoticeTemplateVersion().equals(noticeTemplateVersion)) {
    				
    				noticeTemplate = notice;
    				break;
    			}
    		}
    	}
    	
    	// Still null means neither the current template at that version nor any notice matched, so
    	// the caller gets 404 with the requested ID as a message parameter.
    	if (noticeTemplate == null) {
        	// The parameter map uses double-brace initialization, an anonymous HashMap subclass
        	// whose initializer captures the effectively final path parameter.
        	return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
                put("noticeTemplateId", noticeTemplateId);
            }}, Status.NOT_FOUND);
        }
        
        Set<Permission> noticePermissions;
        // Permissions are computed against whichever object was found, so in the fallback case the
        // caller's access to the matched notice, not to the live template, decides the outcome.
        if (noticeTemplate instanceof Notice) {
        	noticePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, (Notice)noticeTemplate)
        															        .getUserPermissions();
        } else {
        	noticePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, (NoticeTemplate)noticeTemplate)
													.getUserPermissions();
        }

        // Ensure requesting user has permissions to this notice template
        if (!noticePermissions.contains(Permission.VIEW)) {
            // A caller without VIEW gets 403 and the denial is logged with the found object.
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeTemplate);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                                             Status.FORBIDDEN);
        }
        
        // The options come from the found object, so in the fallback case they are the ones held
        // by the matched notice.
        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(((NoticeTemplate)noticeTemplate).getSurveyFormOptions())
                       .build();
    }
    
    /**
     * Gets the information for all notice templates.
     * <br>
     * GET /resources/noticeTemplate
     * 
     * @param user The current user
     * @param request The current HTTP servlet request
     * @return The response containing all notice templates for this user
     */
    @Operation(tags = "Resources", operationId = "GetNoticeTemplates",
               summary = "Get Notice Templates",
               description = "Get full information of all notice templates",
               responses = {
               @ApiResponse(description = "The list of notice templates",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = NoticeTemplate.class))))
               })
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getNoticeTemplates(@Auth @Parameter(hidden = true) BearerUser user,
                                       @Context @Parameter(hidden = true) HttpServletRequest request) {
    	
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
        // The last-modified stamp belongs to the shared NOTICE_TEMPLATES key with an empty sub-ID;
        // add, update and delete all reset this key, which is how the list is invalidated after
        // any change.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICE_TEMPLATES, "");

        try {
            // getResponse tries to answer from the cache for this stamp, request and session; a
            // CacheException sends the method to build the list below.
            return ResponseCache.getInstance().getResponse(lastModified,
                                                           request,
                                                           user.getShortSessionId());
        } catch (CacheException e) {
            List<NoticeTemplate> viewableNoticeTemplates = new ArrayList<NoticeTemplate>();
            // Permissions are set per template for this user and only templates granting VIEW are
            // kept, so the list differs by caller; that is why the ETag below includes the session
            // ID.
            for (NoticeTemplate noticeTemplate : noticeTemplates.values()) {
            	NoticeTemplate result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeTemplate);
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    viewableNoticeTemplates.add(result);
                }
            }
            // Sorting by name makes the output order independent of HashMap iteration order.
            SortingUtils.sortList(viewableNoticeTemplates, NoticeTemplate::getName);
            
	        // The ETag joins the stamp and the short session ID, e.g. stamp 1700 and session ab
	        // give 1700-ab, so the tag differs between sessions for the same stamp.
	        return Response.status(Response.Status.OK)
					       .header("ETag", lastModified + "-" + user.getShortSessionId())
	                       .type(MediaType.APPLICATION_JSON_TYPE)
	                       .entity(viewableNoticeTemplates)
	                       .build();
        }
    }
    
    /**
     * Adds a new notice template with the specified configuration.
     * <br>
     * POST /resources/noticeTemplate
     * 
     * @param user The current user
     * @param noticeTemplate The notice template to add
     * @return The response containing the added notice template
     */
    @Operation(tags = "Resources", operationId = "AddNoticeTemplate",
               summary = "Add Notice Template",
               description = "Add a new notice template",
               responses = {
               @ApiResponse(description = "The notice template that was added",
                            content = @Content(schema = @Schema(implementation = NoticeTemplate.class))),
               @ApiResponse(responseCode = "400", description = "A notice template with the same name already exists")
               })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addNoticeTemplate(@Auth @Parameter(hidden = true) BearerUser user,
                                      @Parameter(description = "The notice template to create",
                                                 schema = @Schema(implementation = NoticeTemplateSubmission.class))
                                      NoticeTemplate noticeTemplate) {
    	
    	// Adding asserts both the standard scheduler and the legal hold module licences.
    	schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    	
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);
    	
    	// Validate the user
    	Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    	// No template exists yet to take permissions from, so creation is checked with MODIFY
    	// against two built-in scope identifiers, resources and all notice templates, passed
    	// together to isAnyAllowed.
    	resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
    	resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeTemplate);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
    				 						 Status.FORBIDDEN);
    	}
    	
        FormattingUtils.trimAllStrings(noticeTemplate);
        
    	// The name cannot be empty and cannot exist in the data store
    	String name = noticeTemplate.getName();
    	// A null or whitespace-only name is rejected before the duplicate scan.
    	if (name == null || name.trim().length() == 0) {
            return ExceptionUtils.toResponse("noticeTemplateNameMissing", Status.BAD_REQUEST);
    	} else {
    	    name = name.trim();
            // Duplicate names are matched case-insensitively after trimming, e.g. an existing Hold
            // Notice blocks a new hold notice; an existing entry whose ID equals the submitted ID
            // is skipped, though that submitted ID is replaced further down anyway.
            for (NoticeTemplate existingNoticeTemplate : noticeTemplates.values()) {
                if (!existingNoticeTemplate.getId().equals(noticeTemplate.getId()) &&
                        name.equalsIgnoreCase(existingNoticeTemplate.getName())) {
                    return ExceptionUtils.toResponse("noticeTemplateNameExists",
                                                     Status.BAD_REQUEST);
                }
            }        	    
    	}
    	
    	// The trimmed name is stored so later duplicate checks compare trimmed names with each
    	// other.
    	noticeTemplate.setName(name);
    	
    	// The subject cannot be empty
    	String subject = noticeTemplate.getSubject();
    	// Besides the name, only the subject is required here; message, description and type are
    	// not checked.
    	if (subject == null || subject.trim().length() == 0) {
            return ExceptionUtils.toResponse("noticeSubjectMissing", Status.BAD_REQUEST);
    	}
    	
    	// Before saving the notice, make sure the parameters are normalized and not built-in parameter names
    	if (noticeTemplate.getParameters() != null) {
    	    // Parameters are normalized first and the built-in name check runs on the normalized
    	    // keys, so a name that only becomes built-in after normalizing is still rejected; the
    	    // first clash found returns 400 naming that parameter.
    	    noticeTemplate.setParameters(schedulerApplication.getNoticeUtils().normalizeParameters(noticeTemplate.getParameters()));
    	    for (String parameterName : noticeTemplate.getParameters().keySet()) {
    	        if (NoticeUtils.builtInParameterNames.contains(parameterName)) {
                    return ExceptionUtils.toResponse("cannotUseBuiltInParameter",
                                                     new HashMap<String, String>() {{
                                                         put("parameter", parameterName);
                                                     }}, Status.BAD_REQUEST);
                }
            }
    	}
        
        if (noticeTemplate.getSurveyFormOptions() != null) {
            for(FormOption formOption : noticeTemplate.getSurveyFormOptions()) {
                if (formOption.getAllowedValues() != null) {
                    // Null or blank allowed values are removed in place from each survey option's
                    // list.
                    formOption.getAllowedValues().removeIf(v -> v == null || v.trim().length() == 0);
                }
            }
        }
        
        // Set the version and generated notice template ID before adding
        String noticeTemplateId = UidUtils.getRandom();
        // The server always sets a newly generated ID, replacing any ID in the body, and
        // resetVersion runs before the store write so the stored and mapped copies, being the same
        // object, carry the same version.
        noticeTemplate.setId(noticeTemplateId);
        noticeTemplate.resetVersion();
                
    	// The store write comes before the map put, so if the write throws, the map is left
    	// unchanged.
    	schedulerApplication.getSchedulerConfigurationDao().addNoticeTemplate(noticeTemplate);
        noticeTemplates.put(noticeTemplateId, noticeTemplate);
    	
        // Make sure to set permission per user
        NoticeTemplate result = schedulerApplication.getSecurityPolicyUtil()
											   	    .setUserPermissions(user, noticeTemplate);
    	
        // Reset the cache, so new noticeTemplates show up
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATES,
                                               "");

        // The body is the permission view of the new template for this user, as returned by
        // setUserPermissions.
        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(result)
                       .build();
    }
    
    /**
     * Updates the notice template with the specified ID.
     * <br>
     * PUT /resources/noticeTemplate/{noticeTemplateId}
     * 
     * @param user The current user
     * @param noticeTemplateId The ID of the notice template to update
     * @param noticeTemplate The updated information for the notice template
     * @return The response containing the updated notice template
     */
    @Operation(tags = "Resources", operationId = "UpdateNoticeTemplate",
               summary = "Update Notice Template",
               description = "Update the notice template with the specified ID",
               responses = {
               @ApiResponse(description = "The updated notice template",
                            content = @Content(schema = @Schema(implementation = NoticeTemplate.class)))
               })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{noticeTemplateId}")
    @PUT
    public Response updateNoticeTemplate(@Auth @Parameter(hidden = true) BearerUser user,
                                         @Parameter(description = "The ID of the notice template to update")
                                         @PathParam("noticeTemplateId")
                                         String noticeTemplateId,
                                         @Parameter(description = "The information to update the notice template with",
                                        		    schema = @Schema(implementation = NoticeTemplateSubmission.class))
                                         NoticeTemplate noticeTemplate) {
    	
    	// Updating asserts the same two licences as adding.
    	schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    	
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);
    	
    	// Find the notice template
    	NoticeTemplate originalNoticeTemplate = getNoticeTemplate(noticeTemplateId);    			
        if (originalNoticeTemplate == null) {
        	return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
                put("noticeTemplateId", noticeTemplateId);
            }}, Status.NOT_FOUND);
        }
        
        // Unlike add, update checks MODIFY against the existing template's own permissions for
        // this user.
        Set<Permission> noticeTemplatePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalNoticeTemplate)
																						        .getUserPermissions();
        // Ensure requesting user has permissions to this notice template
        if (!noticeTemplatePermissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeTemplateId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                                             Status.FORBIDDEN);
        }
        
        FormattingUtils.trimAllStrings(noticeTemplate);
        
        String name = noticeTemplate.getName();
        // Only a supplied name is checked; a null name skips the scan and leaves the stored name
        // unchanged.
        if (name != null) {
            for (NoticeTemplate existingNoticeTemplate : noticeTemplates.values()) {
                // The duplicate check compares against the path ID, so the template being updated
                // is skipped.
                if (!existingNoticeTemplate.getId().equals(noticeTemplateId) &&
                    name.equalsIgnoreCase(existingNoticeTemplate.getName())) {
                    return ExceptionUtils.toResponse("noticeTemplateNameExists",
                                                     Status.BAD_REQUEST);
                }
            }
        }
        
        // From here on, each field left null in the body keeps its stored value, and supplied
        // fields are copied onto the stored object.
        Map<String, com.ralravia.automate.utils.models.api.job.Parameter> parameters = noticeTemplate.getParameters();
        if (parameters != null) {
            // Normalized and checked as in add; every rejection in this method happens before the
            // first change to the stored object, so a 400 leaves it untouched.
            parameters = schedulerApplication.getNoticeUtils().normalizeParameters(parameters);
            for (String parameterName : parameters.keySet()) {
                if (NoticeUtils.builtInParameterNames.contains(parameterName)) {
                    return ExceptionUtils.toResponse("cannotUseBuiltInParameter",
                                                     new HashMap<String, String>() {{
                                                         put("parameter", parameterName);
                                                     }}, Status.BAD_REQUEST);
                }
            }
            // A supplied parameter map replaces the whole stored map rather than being merged key
            // by key.
            originalNoticeTemplate.setParameters(parameters);
        }
        
        List<FormOption> surveyFormOptions = noticeTemplate.getSurveyFormOptions();
        if (surveyFormOptions != null) {
            for (FormOption formOption : surveyFormOptions) {
                if (formOption.getAllowedValues() != null) {
                    formOption.getAllowedValues().removeIf(v -> v == null || v.trim().length() == 0);
                }
            }
            // The cleaned survey option list replaces the stored list as a whole.
            originalNoticeTemplate.setSurveyFormOptions(surveyFormOptions);
        }
        
        // A blank name is ignored here rather than rejected as it is in add.
        if (name != null && name.trim().length() > 0) {
            originalNoticeTemplate.setName(name.trim());
        }
        
        NoticeType type = noticeTemplate.getType();
        if (type != null) {
            originalNoticeTemplate.setType(type);
        }
        
        String description = noticeTemplate.getDescription();
        if (description != null) {
            originalNoticeTemplate.setDescription(description);
        }
        
        Boolean enabled = noticeTemplate.getEnabled();
        if (enabled != null) {
            originalNoticeTemplate.setEnabled(enabled);
        }
        
        String subject = noticeTemplate.getSubject();
        // A blank subject is likewise ignored, so update can never clear the stored subject.
        if (subject != null && subject.trim().length() > 0) {
            originalNoticeTemplate.setSubject(subject);
        }
        
        String message = noticeTemplate.getMessage();
        // Message and description may be set to empty text, since only null is treated as absent.
        if (message != null) {
            originalNoticeTemplate.setMessage(message);
        }        
    	
    	// resetVersion runs on every successful update, even when no field changed;
    	// getNoticeTemplateSurveyFormOptions compares requested versions against the value it
    	// leaves.
    	originalNoticeTemplate.resetVersion();
        
        // Update the notice template in the data store
    	schedulerApplication.getSchedulerConfigurationDao().updateNoticeTemplate(originalNoticeTemplate);
    	
    	// The map needs no put because the stored object was edited in place; the result is its
    	// permission view for this user.
    	NoticeTemplate result = schedulerApplication.getSecurityPolicyUtil()
    								   				.setUserPermissions(user, originalNoticeTemplate);
    	
        // Reset the cache for all notice templates, as well as properties for the specific notice template
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATES,
                                               "");

        // The per-template key, addressed by the path ID, is reset in addition to the list key.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATE,
                                               noticeTemplateId);

        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(result)
                       .build();
    }
    
    /**
     * Deletes the notice template with the specified ID.
     * <br>
     * DELETE /resources/noticeTemplate/{noticeTemplateId}
     * 
     * @param user The current user
     * @param noticeTemplateId The ID of the notice template to delete
     * @return The response stating whether the deletion was successful
     */
    @Operation(tags = "Resources", operationId = "DeleteNoticeTemplate",
               summary = "Delete Notice Template",
               description = "Delete the notice template with the specified ID",
               responses = {
               @ApiResponse(description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
               @ApiResponse(responseCode = "400", description = "Cannot find notice template with the specified ID")
               })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{noticeTemplateId}")
    @DELETE
    public Response deleteNoticeTemplate(@Auth @Parameter(hidden = true) BearerUser user,
                                         @PathParam("noticeTemplateId")
                                         String noticeTemplateId) {
    	
		// Deleting asserts both licences, as add and update do.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);

        // Find the notice template
    	NoticeTemplate originalNoticeTemplate = getNoticeTemplate(noticeTemplateId);    	
        if (originalNoticeTemplate == null) {
        	return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
                put("noticeTemplateId", noticeTemplateId);
            }}, Status.NOT_FOUND);
        }
    	
        // As in update, deletion needs MODIFY on the template itself.
        Set<Permission> noticeTemplatePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalNoticeTemplate)
										                                .getUserPermissions();

        // Ensure requesting user has permissions to this notice
        if (!noticeTemplatePermissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeTemplateId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                                             Status.FORBIDDEN);
        }
    	
        // Make sure the notice template is not currently used in legal holds
        boolean templateIsUsedInLegalHold = schedulerApplication.getLegalHoldResource().getLegalHolds().stream().anyMatch(legalHold -> {
        	// For each legal hold the hold, release and every survey notice configuration are
        	// gathered; null entries are skipped by the check below.
        	List<NoticeConfiguration> configurations = new ArrayList<NoticeConfiguration>();
        	configurations.add(legalHold.getHoldNoticeConfiguration());
        	configurations.add(legalHold.getReleaseNoticeConfiguration());
        	configurations.addAll(legalHold.getSurveyNoticeConfigurations().values());
        	
        	for (NoticeConfiguration configuration : configurations) {
                if (configuration != null &&
                    noticeTemplateId.equals(configuration.getNoticeTemplateId())) {
					// Any one configuration naming this template ID ends anyMatch with true, which
					// blocks the delete.
					return true;
				}
			}
        	
			return false;
		});
        
        // A template still referenced by any legal hold gets 400 and nothing is removed from the
        // store or the map.
        if (templateIsUsedInLegalHold) {
        	return ExceptionUtils.toResponse("cannotDeleteUsedNoticeTemplate",
                                             Status.BAD_REQUEST);
        }
        
        // Remove the notice template from the data store
        schedulerApplication.getSchedulerConfigurationDao().deleteNoticeTemplate(noticeTemplateId);
        // The map entry is removed after the store delete, so if that delete throws, the entry
        // stays in place.
        noticeTemplates.remove(noticeTemplateId);

        // Reset the cache for all notice templates, as well as properties for the specific notice template
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATES,
                                               "");

        // As in update, both the list key and the per-template key are reset.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATE,
                                               noticeTemplateId);
        
        // The body is a translation status keyed by noticeTemplateDeleted rather than the removed
        // template.
        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(new TranslationResponseStatus("noticeTemplateDeleted"))
                       .build();
    }
    
}
