/*
 * Serves the REST endpoints that read, post and mark as viewed the comments users leave on
 * scheduler objects, where jobs are the only type that passes the type check. Every request first
 * asserts the scheduler licence and then resolves the caller's permission set for the object
 * through getObjectPermissions. The endpoints check that set and pass it on when each returned
 * comment is given user permissions. Comments are cached per object ID in a time-limited map, and
 * each entry carries a lock, the loaded list and a flag marking a list that holds only the latest
 * comment. Each access to an entry goes through getUserComments and holds the entry's lock, and
 * each change is written to the DAO and then resets the response-cache key for the object.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.comment.ObjectType;
import com.ralravia.automate.utils.models.api.comment.UserComment;
import com.ralravia.automate.utils.models.internal.cache.CachedObjectMap;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;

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
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path( "/v1/scheduler/userComment" )
@Produces( MediaType.APPLICATION_JSON )
@Consumes( MediaType.APPLICATION_JSON )
public class UserCommentResource {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger( UserCommentResource.class );

	private final InternationalizationUtils iu = InternationalizationUtils.getInstance( "SchedulerText" );

	private final SchedulerApplication schedulerApplication;

	/**
	 * Per-object comment state keyed by object ID; once an entry expires here, the next access
	 * creates a fresh, unloaded entry that reloads from the DAO.
	 */
	private final CachedObjectMap<UserComments> cachedUserCommentInfos;

	public UserCommentResource( SchedulerApplication schedulerApplication ) {
		this.schedulerApplication = schedulerApplication;

		cachedUserCommentInfos = new CachedObjectMap<>( 60000L );
		// Expired entries are purged on the shared executor, starting immediately and then one
		// minute after each run finishes, because scheduleWithFixedDelay waits between runs rather
		// than firing at a fixed rate.
		schedulerApplication.getScheduledExecutorService()
				.scheduleWithFixedDelay( cachedUserCommentInfos::clearExpired, 0L, 1L, TimeUnit.MINUTES );
	}

	@Operation(
			tags = "UserComments",
			operationId = "GetUserCommentsForObject",
			summary = "Get User Comments For Object",
			description = "Get user comments for object",
			responses = {
					@ApiResponse(
							description = "User notice comments",
							content = {
									@Content(
											array = @ArraySchema(
													schema = @Schema(
															implementation = UserComment.class
													)
											)
									)
							}
					)
			}
	)
	@SecurityRequirement( name = "Bearer_Token" )
	@GET
	@Path( "/{objectType}/{objectId}" )
	public Response getUserComments(
			@Parameter( hidden = true ) @Auth BearerUser user,
			@Parameter( hidden = true ) @Context HttpServletRequest request,
			@Parameter( description = "The object type" ) @PathParam( "objectType" ) String objectType,
			@Parameter( description = "The object ID" ) @PathParam( "objectId" ) String objectId
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed( ModuleType.SCHEDULER_STANDARD );

		// Check for a cached response
		long lastModified = ResponseCache.getInstance().getLastModified( CacheKey.USER_COMMENTS, objectId );
		try {
			// A cached body is returned only when the response cache yields one for this object's
			// last-modified value, the request and the caller's session ID; on a hit the
			// permission checks below are not run, and otherwise CacheException falls through to a
			// full build.
			return ResponseCache.getInstance().getResponse( lastModified, request, user.getShortSessionId() );
		} catch( CacheException e ) {
			// No cached response available
		}

		// Get retrieval permissions for the object type
		Set<Permission> objectPermissions;
		try {
			// No required permissions are passed, so this only rejects unsupported types and
			// unknown jobs; a caller lacking VIEW still gets 200 with an empty list.
			objectPermissions = validateAndGetObjectPermissions( user, objectType, objectId );
		} catch( ResponseException e ) {
			return e.getResponse();
		}

		List<UserComment> userComments = new ArrayList<>();
		if( objectPermissions.contains( Permission.VIEW ) ) {
			// Retrieve the user comments
			UserComments lockedComments = getUserComments( objectId );
			try {
				// getUserCommentsForObject takes this same lock again, which ReentrantLock allows
				// for the holding thread; keeping it across the loop stops posts from appending to
				// the shared list while it is iterated.
				lockedComments.lock.lock();
				List<UserComment> cachedComments = getUserCommentsForObject( objectId );
				for( UserComment userComment : cachedComments ) {
					// Results go into a local list, so the sort below never reorders the cached
					// list.
					userComments.add( schedulerApplication.getSecurityPolicyUtil()
							.setUserPermissions( user, userComment, objectPermissions ) );
				}
			} finally {
				lockedComments.lock.unlock();
			}
			// Sorts oldest first, so comments created at 1000 and 500 come back as 500 then 1000;
			// the ETag below joins the last-modified value and the session ID, so 1700 and ab give
			// 1700-ab, because the body depends on that caller's permissions.
			userComments.sort( Comparator.comparing( UserComment::getCreatedDate ) );
		}

		// Otherwise, build and return cached response
		return Response.status( Response.Status.OK )
				.header( "ETag", lastModified + "-" + user.getShortSessionId() )
				.type( MediaType.APPLICATION_JSON_TYPE ).entity( userComments ).build();
	}

	@Operation(
			tags = "UserComments",
			operationId = "PostUserCommentForObject",
			summary = "Post User Comment For Object",
			description = "Post user comment for object",
			responses = {
					@ApiResponse(
							description = "The user comment",
							content = {
									@Content(
											schema = @Schema( implementation = UserComment.class )
									)
							}
					)
			}
	)
	@SecurityRequirement( name = "Bearer_Token" )
	@POST
	@Path( "/{objectType}/{objectId}" )
	public Response postUserComment(
			@Parameter( hidden = true ) @Auth BearerUser user,
			@Parameter( description = "The object type" ) @PathParam( "objectType" ) String objectType,
			@Parameter( description = "The object ID" ) @PathParam( "objectId" ) String objectId,
			@Parameter( description = "The comment", schema = @Schema( implementation = UserComment.class ) ) UserComment userComment
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed( ModuleType.SCHEDULER_STANDARD );

		// Validate the user has the permissions to perform the action
		Set<Permission> objectPermissions;
		try {
			// Posting requires both VIEW and MODIFY, and getObjectPermissions grants MODIFY to
			// holders of SUBMIT_JOB or MODIFY_CHILDREN.
			objectPermissions = validateAndGetObjectPermissions( user, objectType, objectId, Permission.VIEW,
					Permission.MODIFY );
		} catch( ResponseException e ) {
			return e.getResponse();
		}

		// Validate the comment data
		final String message = userComment.getMessage();
		// Whitespace-only messages count as empty and are rejected before any metadata is set or
		// anything is stored.
		if( message == null || message.trim().isEmpty() ) {
			return ExceptionUtils.toResponse( "userCommentMessageEmpty", Response.Status.BAD_REQUEST );
		}

		// Populate metadata for the user comment
		String id = UidUtils.getRandom();
		userComment.setId( id );
		userComment.setObjectId( objectId );
		userComment.setUserId( user.getId() );
		// The author is counted as having already viewed their own comment.
		userComment.getViewedByUserIds().add( user.getId() );
		populateUsername( userComment );
		// Cannot be null here, since getObjectPermissions has already rejected unknown types.
		ObjectType type = ObjectType.fromString( objectType );
		userComment.setObjectType( type );
		// Creation time is UTC epoch milliseconds, which is the value the GET sort orders by.
		long createdDate = DateTime.now( DateTimeZone.UTC ).getMillis();
		userComment.setCreatedDate( createdDate );

		// Persist the comment
		UserComments userComments = getUserComments( objectId );
		try {
			userComments.lock.lock();

			// Stored under the lock and before the cache is touched; if this DAO call throws, the
			// cached list and the response cache are left unchanged.
			schedulerApplication.getSchedulerConfigurationDao().addUserComment( userComment );
			// Appended only when a list is loaded, because an unloaded entry picks the comment up
			// from the DAO later; in latest-only mode, appending keeps the new comment last, which
			// is the element getLatestUserCommentForObject returns.
			if( userComments.values != null ) {
				userComments.values.add( userComment );
			}
			// Resets the cache key for this object so that GET builds a fresh response instead of
			// reusing one from before this comment.
			ResponseCache.getInstance().resetKeyId( CacheKey.USER_COMMENTS, objectId );

		} finally {
			userComments.lock.unlock();
		}

		// Generate notifications for the user comment
		EventType.Type eventType = null;
		// Only JOB comments raise an event; other types leave eventType null and the webhook is
		// skipped.
		switch( type ) {
			case JOB:
				eventType = EventType.Type.JOB_USER_COMMENT_ADDED;
				break;
			default:
				// No notifications generated for this object type
				break;
		}

		UserComment eventResult = schedulerApplication.getSecurityPolicyUtil()
				.setUserPermissions( user, userComment, objectPermissions );
		if( eventType != null ) {
			// The webhook receives the permission-annotated comment together with the poster's
			// name.
			SchedulerApplication.getInstance().getWebhookWorker().triggerEvent( eventType, eventResult, user.getName() );
		}

		// Return the updated user comment
		eventResult = schedulerApplication.getSecurityPolicyUtil()
				.setUserPermissions( user, userComment, objectPermissions );
		return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_JSON_TYPE ).entity( eventResult ).build();
	}

	@Operation(
			tags = "UserComments",
			operationId = "ViewUserComment",
			summary = "View User Comment",
			description = "View user comment",
			responses = {
					@ApiResponse(
							description = "The user comment",
							content = {
									@Content(
											schema = @Schema( implementation = UserComment.class )
									)
							}
					)
			}
	)
	@SecurityRequirement( name = "Bearer_Token" )
	@POST
	@Path( "/{objectType}/{objectId}/{userCommentId}/viewed" )
	public Response postViewedUserComment(
			@Parameter( hidden = true ) @Auth BearerUser user,
			@Parameter( description = "The object type" ) @PathParam( "objectType" ) String objectType,
			@Parameter( description = "The object ID" ) @PathParam( "objectId" ) String objectId,
			@Parameter( description = "The user comment ID" ) @PathParam( "userCommentId" ) String userCommentId
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed( ModuleType.SCHEDULER_STANDARD );

		// Validate the user has the permissions to perform the action
		Set<Permission> objectPermissions;
		try {
			// Marking as viewed needs only VIEW, so users holding VIEW_LIMITED are refused here.
			objectPermissions = validateAndGetObjectPermissions( user, objectType, objectId, Permission.VIEW );
		} catch( ResponseException e ) {
			return e.getResponse();
		}

		UserComment userComment = null;

		// Update the user comment to indicate it has been viewed by the user
		UserComments userComments = getUserComments( objectId );
		try {
			userComments.lock.lock();

			// Retrieve the cached comment or fetch from the database if the comment is not currently cached
			if( userComments.values != null ) {
				// The cached list is searched first so that the update lands on the shared
				// instance that later GETs return.
				for( UserComment cachedComment : userComments.values ) {
					if( cachedComment.getId().equals( userCommentId ) ) {
						userComment = cachedComment;
						break;
					}
				}
			}
			// A full cached list that lacks the ID is treated as final, with no store lookup; only
			// an unloaded entry or a latest-only list falls back to the DAO.
			if( userComment == null && ( userComments.values == null || userComments.trackingLatest ) ) {
				// Without a full cached list the comment is read straight from storage and the cache
				// is not filled here, so the next GET loads the updated data.
				for( UserComment storedComment : schedulerApplication.getSchedulerConfigurationDao().getUserComments( objectId ) ) {
					if( storedComment.getId().equals( userCommentId ) ) {
						userComment = storedComment;
						break;
					}
				}
				if( userComment != null ) {
					populateUsername( userComment );
				}
			}

			if( userComment == null ) {
				// The error response carries the requested comment ID under the key id.
				return ExceptionUtils.toResponse( "cannotFindUserComment", new HashMap<String, String>() {{
					put( "id", userCommentId );
				}}, Response.Status.BAD_REQUEST );
			}

			// Update the user comment with viewed data
			if( !userComment.getViewedByUserIds().contains( user.getId() ) ) {
				userComment.getViewedByUserIds().add( user.getId() );
				schedulerApplication.getSchedulerConfigurationDao().updateUserComment( userComment );

				ResponseCache.getInstance().resetKeyId( CacheKey.USER_COMMENTS, objectId );
			}

		} finally {
			userComments.lock.unlock();
		}

		// Build and return the response
		UserComment result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions( user, userComment, objectPermissions );
		return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_JSON_TYPE ).entity( result ).build();

	}

	/**
	 * Retrieve a list of the user comments for the object. Note, the returned values will not be
	 * permissions sanitized.
	 */
	public List<UserComment> getUserCommentsForObject( String objectId ) {
		UserComments userComments = getUserComments( objectId );
		try {
			userComments.lock.lock();
			// Loads the full list when nothing is cached or only the latest comment was loaded;
			// clearing trackingLatest marks the list as complete, so later calls reuse it.
			if( userComments.values == null || userComments.trackingLatest ) {
				userComments.values = schedulerApplication.getSchedulerConfigurationDao().getUserComments( objectId );
				userComments.trackingLatest = false;

				for( UserComment userComment : userComments.values ) {
					populateUsername( userComment );
				}
			}
			// Returns the shared cached list itself, so a caller that reads it after the lock is
			// released can see later appends; GET copies it while still holding the lock.
			return userComments.values;

		} finally {
			userComments.lock.unlock();
		}
	}

	/**
	 * Returns the newest comment for the object, or null when there is none; when nothing is
	 * cached yet, it loads only that one comment rather than the full list.
	 */
	public UserComment getLatestUserCommentForObject( String objectId ) {
		UserComments userComments = getUserComments( objectId );
		try {
			userComments.lock.lock();
			// An empty list together with trackingLatest marks the entry as latest-only, and that
			// flag makes a later full read replace the list from the DAO.
			if( userComments.values == null ) {
				userComments.values = new ArrayList<>();
				userComments.trackingLatest = true;

				UserComment latestUserComment = schedulerApplication
						.getSchedulerConfigurationDao().getLatestUserComment( objectId );
				if( latestUserComment != null ) {
					userComments.values.add( latestUserComment );
					populateUsername( latestUserComment );
				}
			}
			if( userComments.values.isEmpty() ) {
				return null;
			}
			// The last element is taken as the newest, which holds for the single loaded comment
			// and for comments appended by postUserComment.
			return userComments.values.get( userComments.values.size() - 1 );

		} finally {
			userComments.lock.unlock();
		}
	}

	/**
	 * Retrieves the cached user comments for an object. Note this gets access to the lock object that
	 * should be used to guard access to the user comments. This access will reset the cache time to live.
	 */
	private UserComments getUserComments( String objectId ) {
		UserComments userComments = cachedUserCommentInfos.get( objectId, true );
		if( userComments == null ) {
			// Misses go through a synchronized create so that callers racing on the same ID share
			// one entry and one lock.
			userComments = createUserCommentInfo( objectId );
		}
		return userComments;
	}

	private void populateUsername( UserComment userComment ) {
		// Retrieve user information for the comment
		OfflineUser offlineUser = schedulerApplication.getSecurityDao().getOfflineUser( userComment.getUserId() );
		// If no offline user is found, the username is left as it was.
		if( offlineUser != null ) {
			userComment.setUsername( offlineUser.getMainIdentifier().getIdentifierName() );
		}
	}

	private synchronized UserComments createUserCommentInfo( String objectId ) {
		// computeIfAbsent returns an entry another thread has just created instead of replacing
		// it.
		return cachedUserCommentInfos.computeIfAbsent( objectId, k -> new UserComments() );
	}

	/**
	 * Retrieves the permissions the user has against an object
	 */
	private Set<Permission> getObjectPermissions(
			BearerUser user, String objectType, String objectId
	) throws ResponseException {
		// Unknown type strings map to null and give the not-supported response; JOB is the only
		// type that yields permissions.
		ObjectType type = ObjectType.fromString( objectType );
		if( type == null ) {
			throw new ResponseException( ExceptionUtils.toResponse( "userCommentObjectTypeNotSupported" ) );
		}

		switch( type ) {
			case JOB:
				// A missing job yields a 404 response that includes its ID.
				JobDetailsModel jobDetails = schedulerApplication.getJobResource().getJobDetailsModel( objectId );
				if( jobDetails == null ) {
					throw new ResponseException( ExceptionUtils.toResponse( "cannotFindJobIdNotExists", new HashMap<String, String>() {{
						put( "jobId", objectId );
					}}, Response.Status.NOT_FOUND ) );
				}

				// Validate the user has the permission to do this
				Set<Permission> objectPermissions = schedulerApplication.getSecurityPolicyUtil()
						.setUserPermissions( user, jobDetails.getSettings() ).getUserPermissions();

				// Users able to submit jobs or modify children may add comments
				if( objectPermissions.contains( Permission.SUBMIT_JOB ) ) {
					// Submit rights and, below, modify-children rights each add MODIFY, so holders
					// of either can post comments.
					objectPermissions.add( Permission.MODIFY );
				}
				if( objectPermissions.contains( Permission.MODIFY_CHILDREN ) ) {
					objectPermissions.add( Permission.MODIFY );
				}

				// Users with limited view cannot view user comments
				if( objectPermissions.contains( Permission.VIEW_LIMITED ) ) {
					// VIEW_LIMITED removes VIEW even when both are set, which hides comments in
					// GET and blocks posting and marking as viewed.
					objectPermissions.remove( Permission.VIEW );
				}

				return objectPermissions;
			default:
				// User comments are not supported for this object type
				throw new ResponseException( ExceptionUtils.toResponse( "userCommentObjectTypeNotSupported" ) );
		}
	}

	/**
	 * Validates the user has the permissions necessary to operate on an object
	 */
	private Set<Permission> validateAndGetObjectPermissions(
			BearerUser user, String objectType, String objectId, Permission... permissions
	) throws ResponseException {
		Set<Permission> objectPermissions = getObjectPermissions( user, objectType, objectId );
		// Every listed permission must be present, and the first missing one gives a forbidden
		// response; an empty list passes with only the lookup checks.
		for( Permission permission : permissions ) {
			if( !objectPermissions.contains( permission ) ) {
				throw new ResponseException( ExceptionUtils.buildForbiddenResponse() );
			}
		}
		return objectPermissions;
	}

	/**
	 * Per-object cache entry: values null means nothing is loaded, and trackingLatest true means
	 * values holds only the latest stored comment plus any posted since, not the full list.
	 */
	private static class UserComments {
		/**
		 * Guards values and trackingLatest; it is reentrant so that the GET handler can call
		 * getUserCommentsForObject while already holding it.
		 */
		Lock lock = new ReentrantLock();
		List<UserComment> values;
		boolean trackingLatest;
	}

}
