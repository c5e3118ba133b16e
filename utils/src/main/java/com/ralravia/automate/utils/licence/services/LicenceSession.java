/*
 * Reports a licensed product's usage to a remote licence server over one session: a start event, a
 * ping every minute, utilization batches, consumption and metrics events, and an end event on
 * close. Most tracking calls start a new thread per submission, and the synchronized try-track
 * methods then send them one at a time through the REST client built from the credentials.
 * Per-user activities stay in a map until they expire, change or are flushed, and only then are
 * reported. Subclasses decide what happens to failed submissions and whether a successful ping
 * should retry earlier failures. startSchedule must run before close has any effect.
 */
package com.ralravia.automate.utils.licence.services;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.TimerTask;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.license.ServerRestClient;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.ExecutionProfile;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.Key;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.RelativityWorkspace;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.Workflow;
import com.ralravia.automate.utils.utilization.consumption.Consumption;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Acts as the timer callback, so call() runs on each tick that startSchedule schedules.
 */
public abstract class LicenceSession implements TimerTask.Callback, Closeable {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LicenceSession.class);
	private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Milliseconds between timer ticks, so the server is pinged once a minute.
	 */
	private static final int PING_INTERVAL = 60000;

	private String id;
	private LicenceInfo licenceInfo;
	private Product product;
	private String productVersion;
	private Timer timer;
	private TimerTask timerTask;
	private ServerRestClient serverRestClient;
	private boolean closed;
	private boolean started;
	private Key key;
	private DiagnosticLevel diagnosticLevel;
	private String relativityServiceId;

	/**
	 * Holds at most one open activity per user id; every read and write happens while synchronized
	 * on this map, separately from the session's own lock.
	 */
	private Map<String, ActivityDetails> userActivities;

	public LicenceSession(Credentials credentials, LicenceInfo licenceInfo, Product product, String productVersion, Key key, DiagnosticLevel diagnosticLevel) {
		this.closed = false;
		this.started = false;
		this.licenceInfo = licenceInfo;
		this.id = UidUtils.getRandom();
		this.product = product;
		this.productVersion = productVersion;
		this.key = key;
		this.diagnosticLevel = diagnosticLevel;
		this.userActivities = new HashMap<>();
		// Without credentials or a licence id the client stays null: event and consumption sends
		// then do nothing, while utilization sends fail and go to the failure handler.
		if(credentials!=null && credentials.getLicenseId()!=null) {
			if(credentials.getLicenseId().contains(":")) {
				String[] splits = credentials.getLicenseId().split(":");
				this.serverRestClient = new ServerRestClient("https://" + splits[0],splits[1],credentials.getLicenseKey(), this.key.getSecret(), diagnosticLevel);
			} else {
				this.serverRestClient = new ServerRestClient(credentials.getLicenseId(),credentials.getLicenseKey(), this.key.getSecret(), diagnosticLevel);
			}
		}
	}

	/**
	 * Keeps one running activity per user and reports an activity only when a later event ends it.
	 * An event matching the open one in type, activity key and matter id just extends it; any
	 * difference, or expiry of the open one, closes it and opens a new one from this event.
	 */
	public void handleActivityEvent(String userId, String matterId, String activityKey, ActivityType activityType) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Activity:" + activityType + "\tuser:" + userId + "\tjobId:" + matterId + "\ttransferId:" + activityKey);
		}
		long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();

		// Create new activity
		ActivityDetails dummyActivity = new ActivityDetails();
		// The candidate activity is built outside the lock and only stored if no matching activity
		// is still open.
		dummyActivity.setUserId(userId);
		dummyActivity.setStartEpoch(currentMillis);
		dummyActivity.setActivityType(activityType);
		dummyActivity.setMatterId(matterId);
		dummyActivity.setActivityKey(activityKey);

		ActivityDetails finishedActivity = null;
		// Get existing activity for userId
		synchronized (userActivities) {
			ActivityDetails activity = userActivities.get(userId);
			if(activity!=null) {
				// found activity
				if(activity.isExpired(currentMillis)) {
					finishedActivity = activity;
					userActivities.remove(userId);
					activity=null;
				} else {
					// The end time moves forward before the comparison, so an activity closed by a
					// different event counts as lasting until that event, while an expired one
					// keeps its last update.
					activity.setLastEpoch(currentMillis);
					// Each pair of key and matter id checks treats two nulls as equal and a null
					// against a value as different; for example a stored key "A" and an incoming
					// null key count as a change.
					if(
							// for the same activity type
							!activity.getActivityType().equals(activityType)
									// same transferId
									|| ((activity.getActivityKey()!=null) && !activity.getActivityKey().equals(dummyActivity.getActivityKey()))
									|| ((dummyActivity.getActivityKey()!=null) && !dummyActivity.getActivityKey().equals(activity.getActivityKey()))
									|| ((activity.getMatterId()!=null) && !activity.getMatterId().equals(dummyActivity.getMatterId()))
									|| ((dummyActivity.getMatterId()!=null) && !dummyActivity.getMatterId().equals(activity.getMatterId()))
							) {
						// activity is different
						finishedActivity = activity;
						userActivities.remove(userId);
						activity=null;
					}
				}
			}
			if(activity==null) {
				activity=dummyActivity;
				activity.setLastEpoch(currentMillis);
				userActivities.put(activity.getUserId(), activity);
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("START " + activity);
				}
			}
		}
		// Only activities whose end time moved past their start are sent: one started at 1000 ms
		// and closed by a different event at 9000 ms is reported, while one seen once that then
		// expired keeps end equal to start and is dropped. Sending happens after leaving the lock.
		if(finishedActivity!=null && (finishedActivity.getLastEpoch()>finishedActivity.getStartEpoch())) {
			UtilizationRecords utilizationRecords = new UtilizationRecords();
			utilizationRecords.setId(UidUtils.getRandom());
			Set<ActivityDetails> activities = new HashSet<>();
			activities.add(finishedActivity);
			utilizationRecords.setActivityDetails(activities);
			tryTrackUtilizationRecordsAsync(utilizationRecords);
		}
	}

	/**
	 * The loging session should stop all activities
	 * @param user User to log out all activities, can be null
	 */
	public void finishAllActivities(User user) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("FinishAllActivities \tuser:" + user);
		}

		// The user argument is not a filter: every user's open activity is drained and sent, and
		// the user is only attached to the batch. Nothing is sent when no activity is open, and no
		// start/end check is applied here.
		UtilizationRecords utilizationRecords = null;
		synchronized (userActivities) {
			if(userActivities.size()>0) {
				utilizationRecords = new UtilizationRecords();
				utilizationRecords.setId(UidUtils.getRandom());
				Set<ActivityDetails> activities = new HashSet<>();
				activities.addAll(userActivities.values());
				userActivities.clear();
				utilizationRecords.setActivityDetails(activities);
				if(user!=null) {
					Set<User> users = new HashSet<>();
					users.add(user);
					utilizationRecords.setUsers(users);
				}
			}
		}
		if(utilizationRecords!=null) {
			tryTrackUtilizationRecordsAsync(utilizationRecords);
		}
	}

	/**
	 * Pushes the new key's secret into the existing client so later submissions use it; later
	 * start events and log lines show this key's id.
	 */
	public void setKey(Key key) {
		this.key = key;
		if (this.serverRestClient != null) {
			this.serverRestClient.setEncryptionKey(this.key.getSecret());
		}
	}

	public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
		this.diagnosticLevel = diagnosticLevel;
		if (this.serverRestClient != null) {
			this.serverRestClient.setDiagnosticLevel(this.diagnosticLevel);
		}
	}

	/**
	 * Subclasses get the client as it is now, which is null when no licence id was given or after
	 * close.
	 */
	protected ServerRestClient getServerRestClient(){
		return this.serverRestClient;
	}

	public void tryTrackOperationUtilizationAsync(Operation operation) {
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());
		Set<Operation> operations = new HashSet<>();
		operations.add(operation);
		utilizationRecords.setOperations(operations);
		tryTrackUtilizationRecordsAsync(utilizationRecords);
	}

	/**
	 * Sends two batches on separate threads: one with all the job's context entities, then one
	 * holding only the job. Both threads compete for the session lock, so the server may receive
	 * them in either order.
	 */
	public void tryTrackJobStartAsync(Client client, Matter matter, Library library, Workflow workflow, Server server, Engine engine, ResourcePool resourcePool, ExecutionProfile executionProfile, Job job, User user) {
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());

		Set<Client> clients = new HashSet<>();
		clients.add(client);
		utilizationRecords.setClients(clients);

		Set<Matter> matters = new HashSet<>();
		matters.add(matter);
		utilizationRecords.setMatters(matters);

		Set<Library> libraries = new HashSet<>();
		libraries.add(library);
		utilizationRecords.setLibraries(libraries);

		Set<Workflow> workflows = new HashSet<>();
		workflows.add(workflow);
		utilizationRecords.setWorkflows(workflows);

		Set<User> users = new HashSet<>();
		users.add(user);
		utilizationRecords.setUsers(users);

		Set<Server> servers = new HashSet<>();
		servers.add(server);
		utilizationRecords.setServers(servers);

		Set<Engine> engines = new HashSet<>();
		engines.add(engine);
		utilizationRecords.setEngines(engines);

		Set<ResourcePool> resourcePools = new HashSet<>();
		resourcePools.add(resourcePool);
		utilizationRecords.setResourcePools(resourcePools);

		Set<ExecutionProfile> executionProfiles = new HashSet<>();
		executionProfiles.add(executionProfile);
		utilizationRecords.setExecutionProfiles(executionProfiles);

		this.tryTrackUtilizationRecordsAsync(utilizationRecords);

		Set<Job> jobs = new HashSet<>();
		jobs.add(job);
		utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());
		// The second batch's id ends up as the job's id, replacing the random id set just before.
		utilizationRecords.setId(job.getJobId());
		utilizationRecords.setJobs(jobs);
		tryTrackUtilizationRecordsAsync(utilizationRecords);
	}

	public void tryTrackNuixCaseAsync(NuixCase nuixCase) {
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());

		Set<NuixCase> nuixCases = new HashSet<>();
		nuixCases.add(nuixCase);
		utilizationRecords.setNuixCases(nuixCases);

		tryTrackUtilizationRecordsAsync(utilizationRecords);
	}

	public void tryTrackRelativityWorkspaceAsync(RelativityWorkspace relativityWorkspace) {
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());

		Set<RelativityWorkspace> relativityWorkspaces = new HashSet<>();
		relativityWorkspaces.add(relativityWorkspace);
		utilizationRecords.setRelativityWorkspaces(relativityWorkspaces);

		tryTrackUtilizationRecordsAsync(utilizationRecords);
	}

	public void tryTrackJobUpdateAsync(Job job) {
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());

		Set<Job> jobs = new HashSet<>();
		jobs.add(job);
		utilizationRecords.setJobs(jobs);

		tryTrackUtilizationRecordsAsync(utilizationRecords);
	}

	/**
	 * Starts a new thread per call, always passing failures to the failure handler; the caller
	 * gets no result.
	 */
	public void tryTrackUtilizationRecordsAsync(UtilizationRecords utilizationRecords) {
		(new Thread(() -> tryTrackUtilizationRecords(utilizationRecords, true))).start();
	}

	/**
	 * Synchronized on the session, so submissions from the send threads and the timer go out one
	 * at a time. Returns true only when the client call returns normally; an I/O error or a null
	 * client returns false and, if asked, hands the batch to the failure handler. Other runtime
	 * exceptions propagate.
	 */
	public synchronized boolean tryTrackUtilizationRecords(UtilizationRecords utilizationRecords, boolean cacheFailedSubmissions) {
		boolean success = false;
		try {
			this.serverRestClient.trackUtilizationRecords(utilizationRecords);
			success = true;
		} catch(IOException|NullPointerException e) {
			if (cacheFailedSubmissions) {
				handleFailedUtilizationTracking(utilizationRecords, e);
			}
		}
		return success;
	}

	/**
	 * Runs at most once per session: it sends the start event on its own thread and schedules
	 * call() with no initial delay and then every PING_INTERVAL milliseconds, so the first ping
	 * and the start event can reach the server in either order.
	 */
	public synchronized void startSchedule(){
		if (!this.started){
			this.started = true;
			if (key != null) {
				LOGGER.info("Starting session with key " + key.getId());
			}
			this.tryTrackEventAsync(this.getSessionStartEvent());
			this.timerTask= new TimerTask(this);
			// A timer built this way runs on a non-daemon thread, which keeps going until close()
			// cancels it.
			this.timer= new Timer("Automate Session Timer");
			this.timer.scheduleAtFixedRate(this.timerTask, 0, PING_INTERVAL);
		} else {
			LOGGER.warn("Cannot start already started session " + this.id);
		}
	}

	public LicenceInfo getLicenceInfo(){
		return this.licenceInfo;
	}

	/**
	 * Failures are always cached; the outcome is not returned to the caller.
	 */
	public void tryTrackEventAsync(EventInfo eventInfo){
		(new Thread(() -> this.tryTrackEvent(eventInfo, true))).start();
	}

	/**
	 * Sends as a first attempt, so a failure is passed on for a later retry.
	 */
	public void tryTrackConsumptionAsync(Consumption consumption){
		(new Thread(() -> this.tryTrackConsumption(consumption, true, false))).start();
	}

	public synchronized boolean tryTrackEvent(EventInfo eventInfo) {
		return tryTrackEvent(eventInfo,true);
	}

	public synchronized boolean tryTrackEvent(EventInfo eventInfo, boolean cachedFailedSubmissions) {
		boolean success = false;
		try {
			this.trackEvent(eventInfo);
			success = true;
		} catch(IOException|NullPointerException e) {
			if (cachedFailedSubmissions) {
				handleFailedEventTracking(eventInfo, e);
			}
		}
		return success;
	}

	/**
	 * The retry flag is stored on the consumption before sending. A failed first attempt goes to
	 * the failure handler when caching is asked for; a failed retry is never cached again, so only
	 * the false result reports it.
	 */
	public synchronized boolean tryTrackConsumption(Consumption consumption, boolean cachedFailedSubmissions, boolean isRetry){
		boolean success = false;
		try {
			consumption.setRetry(isRetry);
			this.trackConsumption(consumption);
			success = true;
		} catch(IOException|NullPointerException e) {
			if (cachedFailedSubmissions && !isRetry) {
				handleFailedConsumptionTracking(consumption, e);
			}
		}
		return success;
	}

	/**
	 * Hook run at the start of every timer tick, before the closed check, so it also runs on ticks
	 * after close.
	 */
	protected void onBeforePing(){

	}
	/**
	 * A null client makes this a silent no-op that tryTrackEvent counts as success.
	 */
	protected synchronized void trackEvent(EventInfo eventInfo) throws IOException{
		if(this.serverRestClient!=null){
			this.serverRestClient.trackEvent(eventInfo);
		}
	}
	protected synchronized void trackConsumption(Consumption consumption) throws IOException{
		if(this.serverRestClient!=null){
			this.serverRestClient.trackConsumption(consumption);
		}
	}
	/**
	 * Called only when a caller asked for failed submissions to be cached; the exception is the
	 * I/O error or null pointer that stopped the send.
	 */
	protected abstract void handleFailedEventTracking(EventInfo eventInfo,Exception exception);
	protected abstract void handleFailedConsumptionTracking(Consumption consumption,Exception exception);
	protected abstract void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords, Exception e);
	/**
	 * Called after each successful ping; returning true triggers one extra ping on a new thread.
	 */
	protected abstract boolean retryTrackingPreviouslyFailedEvents();

	/**
	 * Product, diagnostic level and licence info must be non-null here; the key id is added only
	 * when a key is set.
	 */
	public EventInfo getSessionStartEvent(){
		EventInfo eventInfo = new EventInfo();
		eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
		eventInfo.setSessionId(this.id);
		eventInfo.setType(Type.SESSION_START);

		Map<String,Object> properties = new HashMap<>();
		properties.put("productName", this.product.name());
		properties.put("productVersion", this.productVersion);
		properties.put("diagnosticLevel", this.diagnosticLevel.name());
		properties.put("rampivaLicenseId", this.licenceInfo.getId());
		if (this.key != null) {
			properties.put("keyId", this.key.getId());
		}

		eventInfo.setProperties(properties);
		return eventInfo;
	}

	public void trackConsumptionAsync(Consumption consumption){
		this.tryTrackConsumptionAsync(consumption);
	}

	public void trackMetricsAsync(Activity activity, long volume){
		this.tryTrackEventAsync(this.getSessionMetrics(activity, volume));
	}

	/**
	 * Each metrics event gets a fresh sub-session id under the same session id; the volume is
	 * stored boxed as a Long.
	 */
	private EventInfo getSessionMetrics(Activity activity, long volume){
		EventInfo eventInfo = new EventInfo();
		eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
		eventInfo.setSessionId(id);
		eventInfo.setSubSessionId(UidUtils.getRandom());
		eventInfo.setType(Type.SESSION_METRICS);

		Map<String,Object> properties = new HashMap<>();
		properties.put("activity", activity);
		properties.put("volume", volume);

		eventInfo.setProperties(properties);
		return eventInfo;
	}

	public EventInfo getSessionEndEvent(){
		EventInfo eventInfo = new EventInfo();
		eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
		eventInfo.setType(Type.SESSION_END);
		eventInfo.setSessionId(this.id);
		// The service id property is attached only when one was set; otherwise the event carries
		// no properties.
		if(this.relativityServiceId!=null) {
			Map<String, Object> properties = new HashMap<>();
			properties.put("relativityServiceId", this.relativityServiceId);
			eventInfo.setProperties(properties);
		}
		return eventInfo;
	}

	public EventInfo getPingEvent(){
		EventInfo eventInfo = new EventInfo();
		eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
		eventInfo.setType(Type.SESSION_PING);
		eventInfo.setSessionId(this.id);

		if(this.relativityServiceId!=null) {
			Map<String, Object> properties = new HashMap<>();
			properties.put("relativityServiceId", this.relativityServiceId);
			eventInfo.setProperties(properties);
		}

		return eventInfo;
	}

	/**
	 * Removes each expired activity through the iterator, which lets entries be dropped during the
	 * loop, and wraps them in one batch; returns null when none expired so the timer skips
	 * sending. No start/end check is applied here.
	 */
	private UtilizationRecords removeExpiredUserActivities() {
		HashSet<ActivityDetails> expiredActivities = new HashSet<>();
		long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
		synchronized (userActivities) {
			Iterator<Map.Entry<String, ActivityDetails>> it = userActivities.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ActivityDetails> entry = it.next();
				ActivityDetails activity = entry.getValue();
				if(activity.isExpired(currentMillis)) {
					expiredActivities.add(activity);
					it.remove();
				}
			}
		}
		if(expiredActivities.size()>0) {
			UtilizationRecords utilizationRecords = new UtilizationRecords();
			utilizationRecords.setId(UidUtils.getRandom());
			utilizationRecords.setActivityDetails(expiredActivities);
			return utilizationRecords;
		}
		return null;
	}

	/**
	 * Each tick runs on the timer thread: the hook, then the sweep of expired activities sent in
	 * the background, then a ping sent synchronously so its result shows whether the server
	 * answered.
	 */
	@Override
	public void call() {
		this.onBeforePing();
		if (!this.closed) {
			final UtilizationRecords utilizationRecords = removeExpiredUserActivities();
			if(utilizationRecords!=null) {
				tryTrackUtilizationRecordsAsync(utilizationRecords);
			}
			final boolean serverOnline = this.tryTrackEvent(this.getPingEvent());

			// Only after a successful ping is the subclass asked to resend earlier failures, and a
			// true reply adds one more ping on a new thread.
			if (serverOnline && this.retryTrackingPreviouslyFailedEvents()) {
				this.tryTrackEventAsync(this.getPingEvent());
			}
		}
	}

	/**
	 * Acts only on the first call after startSchedule; earlier or repeated calls just log a
	 * warning.
	 */
	@Override
	public synchronized void close(){
		if (this.started) {
			if (!this.closed) {
				this.closed = true;

				this.tryTrackEventAsync(this.getSessionEndEvent());
				// A timer that fails to cancel is only logged, so closing still completes.
				try {
					this.timer.cancel();
				} catch (Throwable t) {
					LOGGER.warn("Cannot stop license session timer", t);
				}
				// With the client dropped, later event and consumption sends do nothing and
				// utilization sends go to the failure handler.
				this.serverRestClient = null;
			} else {
				LOGGER.warn("Cannot close already closed session " + this.id);
			}
		} else {
			LOGGER.warn("Cannot close not started session " + this.id);
		}
	}

	public String getId() {
		return id;
	}

	public Key getKey() {
		return key;
	}

	public Product getProduct() {
		return product;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public String getRelativityServiceId() {
		return relativityServiceId;
	}

	public void setRelativityServiceId(String relativityServiceId) {
		this.relativityServiceId = relativityServiceId;
	}
}
