/*
 * Keeps the scheduler's view of one user service's accounts in step with that service, both on a
 * timer and on demand. The constructor schedules run on a shared pool after the boot delay, and
 * reset and cancel replace that schedule when settings change. run fetches accounts through the
 * service client and diffs them against the application-wide user cache. It updates that cache in
 * place and persists only new or changed accounts through the users DAO. tryUpdateUsers adds
 * accounts from uploaded CSV rows instead, and a single-permit semaphore keeps it and run from
 * overlapping on one worker.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.ldap.LdapClient;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ThreadPoolUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.api.userservice.UpdateUsersResponse;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObject;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UserServiceWorker implements Runnable
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserServiceWorker.class);
	/**
	 * Static, so every worker instance shares these same four scheduler threads.
	 */
	private static final ScheduledThreadPoolExecutor userServiceScheduledThreadPool =
					ThreadPoolUtils.createScheduledThreadPoolExecutor(UserServiceWorker.class.getSimpleName(), 4);
	protected final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	protected final SchedulerApplication schedulerApplication;
	protected final UserService userService;
	/**
	 * Handle of the current periodic schedule; reset replaces it and cancel uses it to stop the
	 * schedule.
	 */
	protected ScheduledFuture<?> scheduledFuture;
	/**
	 * Holds one permit: whichever of run or tryUpdateUsers takes it first shuts out the other
	 * until it is released. Callers that cannot get it give up instead of waiting.
	 */
	private Semaphore runSemaphore;

	public UserServiceWorker(SchedulerApplication schedulerApplication, UserService userService)
	{
		this.schedulerApplication = schedulerApplication;
		this.userService = userService;
		this.runSemaphore = new Semaphore(1);

		// Scheduling in the constructor means the first run fires after the configured boot delay,
		// even before the application reports that it has started.
		this.reset(schedulerApplication.getConfiguration().getUserServiceWorkerBootDelay());
	}

	/**
	 * Returns false only when a run or an upload holds the lock at that moment. It returns true
	 * otherwise, including when the service is disabled and nothing runs.
	 */
	public boolean tryRun()
	{
		final boolean lockAvailable = runSemaphore.tryAcquire();
		if (lockAvailable) {
			try {
				LOGGER.info(userService + " explicit sync lock is available");
			} finally {
				// The permit is handed back before run is called, because run takes it itself with
				// tryAcquire and would otherwise skip its work.
				runSemaphore.release();
			}

			if (userService.getEnabled())
				run();

			return true;
		} else
			return false;
	}

	/**
	 * Each record is an array of CSV cells, and columnIndex maps header names to positions.
	 * Counters on response record how many rows were added, skipped or invalid. Returns true
	 * whenever the lock was obtained, even if persisting then threw.
	 */
	public boolean tryUpdateUsers(Map<String, Integer> columnIndex, List<Object[]> records,
																UpdateUsersResponse response)
	{
		final boolean lockAvailable = runSemaphore.tryAcquire();
		if (lockAvailable) {

			try {
				Map<String, UserAccount> applicationCachedUsers =
					schedulerApplication.getUserServiceResource().getUsers();

				// This name index holds only this service's accounts, so a principal name can
				// match an existing user whose id differs from the ids in the CSV row.
				Map<String, UserAccount> userAccountsByName = new HashMap<>();
				// TODO: should we consider putting the user service id in the name mapping?
				//  What would happen if we have two manually uploaded user accounts with the same name but
				//  across different service ids?
				for (UserAccount userAccount : applicationCachedUsers.values())
			 		if (userAccount.getUserServiceId().equals(userService.getId()))
						 userAccountsByName.put(userAccount.getName(), userAccount);

				List<UserAccount> usersToPersist = new ArrayList<>();
				// Here we check the user id, or the user principal name:
				for (Object[] record : records) {
					try {
						final String exchangeGuid = record[columnIndex.get("ExchangeGuid")].toString();
						final String externalDirectoryObjectId = record[columnIndex.get("ExternalDirectoryObjectId")].toString();
						final String userPrincipalName = record[columnIndex.get("UserPrincipalName")].toString();
						final String displayName = record[columnIndex.get("DisplayName")].toString();
						final String primarySmtpAddress = record[columnIndex.get("PrimarySmtpAddress")].toString();

						final String newUserId;
						UserAccount existingUser;
						// The directory object id is preferred as the account id, and a blank one
						// falls back to the exchange guid. For example, a row with a blank object
						// id and guid g1 looks up g1 first, then the principal name.
						if (externalDirectoryObjectId.trim().isEmpty()) {
							newUserId = exchangeGuid;
							existingUser = applicationCachedUsers.get(exchangeGuid);
							if (existingUser == null)
								existingUser = userAccountsByName.get(userPrincipalName);
						} else {
							newUserId = externalDirectoryObjectId;
							existingUser = applicationCachedUsers.get(externalDirectoryObjectId);
							if (existingUser == null)
								existingUser = userAccountsByName.get(userPrincipalName);
						}

						// A match on either the id or the principal name counts the row as
						// skipped, so an upload never overwrites an account that is already there.
						if (existingUser != null) {
							// We already have this user, skip
							response.incrementUsersSkipped();
							continue;
						} else
							response.incrementUsersAdded();
							//TODO support exchange guid in the user account object?
						UserAccount userAccount = new UserAccount();
						userAccount.setUserServiceId(userService.getId());
						// Uploaded accounts start in the DELETED state, with the MANUAL_UPLOAD
						// platform.
						userAccount.setUserAccountState(UserAccountState.DELETED);
						userAccount.setPlatform(UserAccountPlatform.MANUAL_UPLOAD);
						userAccount.setId(newUserId);
						userAccount.setName(userPrincipalName);
						userAccount.setEmail(primarySmtpAddress);

						Map<String, Object> attributes = new HashMap<>();
						attributes.put("displayName", displayName);
						userAccount.setAttributes(attributes);

						// Putting the account into the shared cache at once means a later row in
						// the same upload with the same id is counted as skipped, not added a
						// second time.
						applicationCachedUsers.put(userAccount.getId(), userAccount);
						usersToPersist.add(userAccount);
					} catch (Exception e) {
						response.incrementInvalidEntries();
						LOGGER.warn("Error handling CSV row", e);
					}
				}

				LOGGER.info("Persisting " + usersToPersist.size() + " updated users from CSV ...");
				schedulerApplication.getUsersDao().addOrUpdateUsers(usersToPersist);

			} catch (Exception e) {
				LOGGER.error("Error updating users " + this.userService.getName(), e);
			} finally {
				runSemaphore.release();
			}
		return true;
		} else
			return false;
	}

	@Override
	public void run()
	{
		// If an upload or another run holds the permit, this tick is skipped and only a warning is
		// logged.
		final boolean lockAvailable = runSemaphore.tryAcquire();
		if (lockAvailable) {
			try {
				UserServiceClient userServiceClient =
					schedulerApplication.getUserServiceResource().getUserServiceClient(this.userService.getId());

				// Managed services are not synchronized here; the finally block still releases the
				// permit on this early return.
				if (userService.getUserServiceType() == UserServiceType.MANAGED)
					return;

				Status status = userService.getStatus();
				// Clearing an earlier error or warning first lets the outcome of this run set the
				// status afresh.
				if (status.getCode() == State.ERROR || status.getCode() == State.WARNING)
					status.reset();

				// Synchronize users and objects if enabled:
				int synchronizedObjectsCount = 0;
				// Becomes true if either the user or the object synchronization finishes without
				// throwing. A failure in one part still lets the other part's count and the
				// timestamp be saved.
				boolean successfulSynchronize = false;
				if (Boolean.TRUE.equals(this.userService.getSynchronizeUsers())){
					try {
						synchronizedObjectsCount += synchronizeUsers(userServiceClient);
						successfulSynchronize = true;
					}
					catch (Exception e){
						LOGGER.error("Could not synchronize " + this.userService + " users", e);
						userService.getStatus().setError(
								iu.getFormattedString("UsersResource.ScheduledQueryError",
								userService.getName(), e));
					}
				}
				// Objects are synchronized when that setting is on, and also for an LDAP client
				// when computer synchronization is on.
				if (Boolean.TRUE.equals(this.userService.getSynchronizeObjects())
						|| (userServiceClient instanceof LdapClient
								&& Boolean.TRUE.equals(this.userService.getSynchronizeComputers())))
				{
					try {
						synchronizedObjectsCount += synchronizeObjects(userServiceClient);
						successfulSynchronize = true;
					}
					catch (Exception e){
						LOGGER.error("Could not synchronize " + this.userService + " objects", e);
						userService.getStatus().setError(
								iu.getFormattedString("UsersResource.ScheduledQueryError",
								userService.getName(), e));
					}
				}

				// The stored object count is the sum of unique users and objects from whichever
				// parts succeeded.
				if (successfulSynchronize) {
					userService.setObjectCount(synchronizedObjectsCount);
					userService.setLastSynchronized(DateTime.now(DateTimeZone.UTC).getMillis());
					schedulerApplication.getSchedulerConfigurationDao().updateUserService(userService);
				}

				// Reset response cache for user-service-configuration, user-service-configurations, and all users
				ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
				// These cache resets run even when both synchronize steps failed. They are skipped
				// only when an exception reaches the outer catch.
				ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, this.userService.getId());
				ResponseCache.getInstance().resetKeyId(CacheKey.USERS);
			} catch (Exception e ) {
				LOGGER.error("Error in scheduled query for " + this.userService.getName(), e);
				userService.getStatus().setError(
								iu.getFormattedString("UsersResource.ScheduledQueryError",
																						 userService.getName(), e));
			} finally {
				runSemaphore.release();
			}
		} else
			LOGGER.warn(userService + " run lock not available");
	}

	/**
	 * Queries active and inactive accounts separately and marks each fetched account ACTIVE or
	 * INACTIVE. Cached accounts of this service that the service no longer returns are marked
	 * DELETED. Returns the number of distinct account ids fetched, or 0 when the active query
	 * returns null.
	 */
	public int synchronizeUsers(UserServiceClient userServiceClient) throws Exception {
		// Query the authentication service for user accounts
		LOGGER.info("Querying " + this.userService + " accounts");
		long startMs = DateTime.now(DateTimeZone.UTC).getMillis();
		List<UserAccount> serviceUserAccounts = userServiceClient.getUserAccounts(this.userService, false, false);
		List<UserAccount> inactiveServiceUserAccounts =
				userServiceClient.getUserAccounts(this.userService, false, true);
		long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
		LOGGER.info("Querying " + this.userService + " accounts took " + (endMs - startMs) / 1000 + " s");
		if (serviceUserAccounts != null) {
			LOGGER.info("Authentication Service " + this.userService.getName() + " found "
							+ serviceUserAccounts.size() + " active users and "
							+ inactiveServiceUserAccounts.size() + " inactive users");

			Set<String> serviceUserAccountIds = new HashSet<>();
			Map<String, UserAccount> applicationCachedUsers =
					schedulerApplication.getUserServiceResource().getUsers();
			// Separate users into new users and existing users that have changed:
			List<UserAccount> newServiceUsers = new ArrayList<>();
			Map<String, UserAccount> changedExistingUsers = new HashMap<>();
			int count = 0;
			for (UserAccount serviceUserAccount : serviceUserAccounts) {
				// A progress message is posted every 500 accounts. count carries over into the
				// inactive loop: with 700 active accounts, messages show 0 and 500, then 1000 once
				// count reaches it among the inactive ones.
				if (count % 500 == 0)
					this.userService.setUpdateMessage(iu.getFormattedString("UserServiceWorker.ValidateUsers",
																																	count));
				count++;

				if (applicationCachedUsers.containsKey(serviceUserAccount.getId())) {
					UserAccount applicationCacheAccount = applicationCachedUsers.get(serviceUserAccount.getId());
					if (!applicationCacheAccount.equals(serviceUserAccount)) {
						changedExistingUsers.put(serviceUserAccount.getId(), serviceUserAccount);
					}
				} else {
					newServiceUsers.add(serviceUserAccount);
				}

				serviceUserAccountIds.add(serviceUserAccount.getId());
				// The fetched object replaces the cache entry, so the cache holds the service's
				// current copy even when nothing changed.
				applicationCachedUsers.put(serviceUserAccount.getId(), serviceUserAccount);

				serviceUserAccount.setUserAccountState(UserAccountState.ACTIVE);
			}

			// This loop runs after the active one, so an id returned by both queries ends up
			// cached as INACTIVE.
			for (UserAccount serviceUserAccount : inactiveServiceUserAccounts) {
				if (count % 500 == 0)
					this.userService.setUpdateMessage(iu.getFormattedString("UserServiceWorker.ValidateUsers",
																																	count));
				count++;

				if (applicationCachedUsers.containsKey(serviceUserAccount.getId())) {
					UserAccount applicationCacheAccount = applicationCachedUsers.get(serviceUserAccount.getId());
					if (!applicationCacheAccount.equals(serviceUserAccount)) {
						changedExistingUsers.put(serviceUserAccount.getId(), serviceUserAccount);
					}
				} else {
					newServiceUsers.add(serviceUserAccount);
				}

				serviceUserAccountIds.add(serviceUserAccount.getId());
				applicationCachedUsers.put(serviceUserAccount.getId(), serviceUserAccount);

				serviceUserAccount.setUserAccountState(UserAccountState.INACTIVE);
			}

			// Only accounts of this service that are not already DELETED are flipped, so repeated
			// runs do not persist the same deletions again.
			for (UserAccount applicationCachedUser : applicationCachedUsers.values()) {
				if (this.userService.getId().equals(applicationCachedUser.getUserServiceId())) {
					if (!serviceUserAccountIds.contains(applicationCachedUser.getId())
									&& applicationCachedUser.getUserAccountState() != UserAccountState.DELETED) {
						applicationCachedUser.setUserAccountState(UserAccountState.DELETED);
						changedExistingUsers.put(applicationCachedUser.getId(), applicationCachedUser);
					}
				}
			}

			// Persist new/changed users:
			startMs = DateTime.now(DateTimeZone.UTC).getMillis();

			int persistedUsers = 0;

			LOGGER.info("New users: " + newServiceUsers.size());
			// Collecting into a set merges the new and changed lists, so an account found in both
			// is stored once when the two objects compare equal.
			Set<UserAccount> usersToPersist = new HashSet<>(newServiceUsers);
			LOGGER.info("Changed users: " + changedExistingUsers.values().size());
			usersToPersist.addAll(changedExistingUsers.values());
			LOGGER.info("Persisting " + usersToPersist.size() + " new/changed users ...");
			this.userService.setUpdateMessage(iu.getFormattedString(
											"UserServiceWorker.PersistUsers", persistedUsers));
			schedulerApplication.getUsersDao().addOrUpdateUsers(usersToPersist);

			// The progress figure counts only new accounts, not changed or deleted ones.
			persistedUsers += newServiceUsers.size();
			this.userService.setUpdateMessage(iu.getFormattedString(
							"UserServiceWorker.PersistUsers", persistedUsers));

			endMs = DateTime.now(DateTimeZone.UTC).getMillis();
			LOGGER.info("Persisting " + this.userService + " " + persistedUsers + " accounts took " +
							(endMs - startMs) / 1000 + " s");

			this.userService.setUpdateMessage(null);

			LOGGER.info("Authentication Service " + this.userService.getName() + " found "
							+ serviceUserAccountIds.size() + " unique users");
			return serviceUserAccountIds.size();
		}
		return 0;
	}

	/**
	 * Returns 0 here, so object synchronization adds nothing to the count and, in run, always
	 * counts as successful.
	 */
	public int synchronizeObjects(UserServiceClient userServiceClient) {
		return 0;
	}

	/**
	 * Sorts fetched objects of one type into new and changed by checking the cache of all
	 * services. It finds disappeared objects against this service's own cache map, which it
	 * updates in place. Disappeared ids are deleted through the DAO before new and changed objects
	 * are stored, and the method returns the number of distinct ids fetched.
	 */
	protected <T extends UserServiceObject> int persistUserServiceObjects(
					UserServiceObjectType objectType, List<T> userServiceObjects)
	{
		Set<String> userServiceObjectIds = new HashSet<>();

		Map<String, T> allCachedObjects = schedulerApplication.getUserServiceResource()
							.getAllUserServiceObjects(objectType);
		Map<String, T> userServiceCachedObjects = schedulerApplication.getUserServiceResource()
							.getUserServiceObjects(objectType, this.userService.getId());

		// Separate objects into new objects and existing objects that have changed:
        List<T> newObjects = new ArrayList<>();
        Map<String, T> changedExistingObjects = new HashMap<>();
        int count = 0;
        for (T object : userServiceObjects) {
        	if (count % 500 == 0)
        		this.userService.setUpdateMessage(
								iu.getFormattedString("UserServiceWorker.Validate" + objectType, count));
        	count++;

            if (allCachedObjects.containsKey(object.getId())) {
	            T cachedObject = allCachedObjects.get(object.getId());
                if (!cachedObject.equals(object)) {
                    changedExistingObjects.put(object.getId(), object);
                }
            }
            else
	            newObjects.add(object);

	        userServiceObjectIds.add(object.getId());

	        // Only the per-service map is written; the all-services map is read but not changed
	        // here.
	        userServiceCachedObjects.put(object.getId(), object);
        }

		// Remove any disappeared objects:
		List<String> disappearedObjectIds = new ArrayList<>();
		for (T cachedObject : userServiceCachedObjects.values()) {
			if (!userServiceObjectIds.contains(cachedObject.getId()))
				disappearedObjectIds.add(cachedObject.getId());
		}

		// Removal happens after the scan so the map is not modified while its values are being
		// iterated.
		for (String disappearedObjectId : disappearedObjectIds)
			userServiceCachedObjects.remove(disappearedObjectId);

		// Persist new/changed objects:
		long startMs = DateTime.now(DateTimeZone.UTC).getMillis();

		int persistedObjects = 0;
		// The plural is formed by appending an s to the localized name and is used only in log
		// text.
		String objectPrintableNamePlural = objectType.toLocalizedString() + "s";

		LOGGER.info("Deleting " + disappearedObjectIds.size() + " disappeared " + objectPrintableNamePlural + " ...");
		schedulerApplication.getUsersDao().deleteUserServiceObjects(disappearedObjectIds);
		int deletedObjects = disappearedObjectIds.size();

		LOGGER.info("New "  + objectPrintableNamePlural + ": " + newObjects.size());
		List<UserServiceObject> objectsToPersist = new ArrayList<>(newObjects);
		LOGGER.info("Changed " + objectPrintableNamePlural + ": " + changedExistingObjects.values().size());
		objectsToPersist.addAll(changedExistingObjects.values());
		LOGGER.info("Persisting " + objectsToPersist.size() + " new/changed " + objectPrintableNamePlural + " ...");
		this.userService.setUpdateMessage(iu.getFormattedString(
						"UserServiceWorker.Persist" + objectType, persistedObjects));
		schedulerApplication.getUsersDao().addOrUpdateUserServiceObjects(objectsToPersist);

		persistedObjects += newObjects.size();
		this.userService.setUpdateMessage(iu.getFormattedString(
						"UserServiceWorker.Persist" + objectType, persistedObjects));

		long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
		// Logs the new count and the deleted count as a pair, for example 12-3 for twelve new and
		// three deleted.
		LOGGER.info("Persisting " + this.userService + " " + persistedObjects + "-" + deletedObjects + " " +
										objectPrintableNamePlural + " took " + (endMs - startMs) / 1000 + " s");

		this.userService.setUpdateMessage(null);

		LOGGER.info("Authentication Service " + this.userService.getName() + " found "
						+ userServiceObjectIds.size() + " unique " + objectPrintableNamePlural);

		return userServiceObjectIds.size();
	}

	/**
	 * Once the application has started, the next run fires at once; during startup the boot delay
	 * applies instead.
	 */
	public void reset()
	{
		if (schedulerApplication.getApplicationStarted())
			reset(0);
		else
			reset(schedulerApplication.getConfiguration().getUserServiceWorkerBootDelay());
	}

	/**
	 * Any existing schedule is cancelled first, so each worker keeps at most one schedule. The
	 * period is the search delay in minutes turned into seconds, so 15 gives 900 s. With no search
	 * delay the period is Integer.MAX_VALUE seconds, about 68 years, so the task in effect runs
	 * once. When synchronization is inactive, nothing is scheduled and the status is cleared.
	 */
	public void reset(long delaySeconds)
	{
		cancel();

		if (this.userService.isSynchronizeActive()) {
			LOGGER.info("Resetting " + this.userService.getName() + " scheduled user query");
			if (this.userService.getSearchDelay() != null)
				scheduledFuture = userServiceScheduledThreadPool.scheduleAtFixedRate(this, delaySeconds,
								this.userService.getSearchDelay() * 60, TimeUnit.SECONDS);
			else
				scheduledFuture = userServiceScheduledThreadPool.scheduleAtFixedRate(this, delaySeconds,
								Integer.MAX_VALUE, TimeUnit.SECONDS);
		} else
			userService.getStatus().reset();
	}

	public void cancel()
	{
		// Passing true interrupts a run in progress; run's finally block still releases the
		// semaphore.
		if (scheduledFuture != null && !scheduledFuture.isDone())
			scheduledFuture.cancel(true);
	}
}
