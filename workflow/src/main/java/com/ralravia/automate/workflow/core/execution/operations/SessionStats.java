/*
 * Rebuilds one user session from a sequence of Nuix case history events and turns it into
 * Operation records with per-MIME-type volume figures. Callers pass each event to processEvent,
 * which first tracks runs of events outside batch-type events as non-worker operations, then reads
 * session-type markers, then decides session start and end from open and close events, marker
 * searches, user changes and gaps over one minute, and finally builds load and export operations.
 * Load operations are matched to a case batch load and measured with count queries per item type,
 * while export operations are measured from the event's affected items. State such as
 * previousEvent, previousEventUser, the pending non-worker run and the operation counter carries
 * from one call to the next. endSession closes the session at the last kept event's end, and
 * getOperations adds a fallback operation when none were recorded.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.InvalidCustomDigestSizeException;
import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.HashingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.DatatypeConverter;

import nuix.BatchLoadDetails;
import nuix.Case;
import nuix.CaseStatistics;
import nuix.HistoryEvent;
import nuix.Item;
import nuix.ItemType;
import nuix.Utilities;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.GrowingChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * The gap and overlap checks compare each event with previousEvent, so the results depend on the
 * order in which the caller passes events to processEvent.
 */
public class SessionStats {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(SessionStats.class);
	/**
	 * Session id set by setIdFromEvent from the event that starts the session, and copied into
	 * session at the same time.
	 */
	private String id;
	private String user;
	
	/**
	 * Long name of the last event that had a user; it stays null until such an event is seen, so
	 * the first event can never trigger the user-change end.
	 */
	private String previousEventUser;
	
	/**
	 * Replaced by an operating system, processor and memory summary when a load event is matched
	 * to a batch load.
	 */
	private String serverName = "Unknown";
	
	private List<Operation> operations;
	private Session session;
	
	/**
	 * Incremented before each new Operation is built, so positions start at 1 and operation ids
	 * read "<sessionId>-1", "<sessionId>-2" and so on.
	 */
	private int operationId;
	
	private Case nuixCase;
	private Utilities nuixUtilities;
	
	/**
	 * Taken from the "version" detail of the event that starts the session; a matched batch load
	 * later overrides the session's version with its own software version.
	 */
	private String nuixVersion;
	
	private ScanCaseStatisticsOperationImplementation scanCaseStatisticsOperation;
	
	private Set<String> batchTypeEvents;
	
	private boolean sessionStarted = false;
	private boolean sessionEnded = false;
	
	private boolean sessionEndedUnexpectedly = false;
	private boolean sessionStartedUnexpectedly = false;
	
	private DateTime sessionStartDate;
	private DateTime sessionEndDate;
	
	/**
	 * Last event kept as the reference for gap and overlap checks; events that start before its
	 * end are not stored here.
	 */
	private HistoryEvent previousEvent;
	
	/**
	 * Null until a session-type marker search or the setter supplies a product name.
	 */
	private String rampivaSessionProductName;
	
	/**
	 * True only for the event processed directly after an openSession event, so a start-marker
	 * search right after an open does not count as a second start.
	 */
	private boolean pastEventOpenSession;
	
	private String matterId;
	
	private String customDigestSizeMetadataFieldName;
	private boolean computeDigests;
	
	/**
	 * Start of the pending run of non-batch events, or null when no run is open; the end date is
	 * only set while a run is being turned into an operation.
	 */
	private DateTime nonWorkerBasedBatchStartDate;
	private DateTime nonWorkerBasedBatchEndDate;
	
	/**
	 * True once a session-type marker was seen in a search event or the product name was set
	 * directly.
	 */
	public boolean getIsRampivaSession() {
		return (rampivaSessionProductName != null);
	}
	
	public String getRampivaSessionProductName() {
		return rampivaSessionProductName;
	}
	
	public void setRampivaSessionProductName(String rampivaSessionProductName)
	{
		this.rampivaSessionProductName = rampivaSessionProductName;
	}
	
	public String getCustomDigestSizeMetadataFieldName() {
		return customDigestSizeMetadataFieldName;
	}

	public void setCustomDigestSizeMetadataFieldName(String customDigestSizeMetadataFieldName) {
		this.customDigestSizeMetadataFieldName = customDigestSizeMetadataFieldName;
	}

	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setUser(String user)
	{
		this.user = user;
	}
	
	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}
	
	public void setOperations(List<Operation> operations)
	{
		this.operations = operations;
	}
	
	public void setSessionStarted(boolean sessionStarted)
	{
		this.sessionStarted = sessionStarted;
	}
	
	public void setSessionEnded(boolean sessionEnded)
	{
		this.sessionEnded = sessionEnded;
	}
	
	public void setSessionEndedUnexpectedly(boolean sessionEndedUnexpectedly)
	{
		this.sessionEndedUnexpectedly = sessionEndedUnexpectedly;
	}
	public void setSessionStartedUnexpectedly(boolean sessionStartedUnexpectedly)
	{
		this.sessionStartedUnexpectedly = sessionStartedUnexpectedly;
	}
	
	

	/**
	 * When no operation was recorded and both session dates are known, this adds one
	 * OTHER_NON_WORKER operation named "Unknown" that lasts at most one minute. The list is
	 * changed in place, so later calls find it non-empty and add nothing more.
	 */
	public List<Operation> getOperations(){
		if (operations.size() == 0 && sessionStartDate != null && sessionEndDate != null) {
			Operation operation = new Operation();
		  	operationId++;
		  	operation.setOperationExecutionPosition(operationId);
		  	operation.setOperationId(session.getSessionId() + "-" + operationId);
		  	operation.setMimeTypeVolumes(new ArrayList<MimeTypeVolume>());
		  	
		  	operation.setOperationType(OperationType.OTHER_NON_WORKER);
		  	operation.setSessionId(id);
		  	operation.setOperationStartEpoch(sessionStartDate.getMillis());
			// The end is capped at one minute after the start: a session from 10:00:00 to 10:05:00
			// gives an end of 10:01:00, while one ending at 10:00:20 keeps 10:00:20.
			long sessionInactivityMillis = sessionStartDate.getMillis() + 60000;
		  	long eventEndDate = Math.min(sessionInactivityMillis, sessionEndDate.getMillis());
		  	operation.setOperationEndEpoch(eventEndDate);
		  	operation.setOperationName("Unknown");
		  	operations.add(operation);
		}
		return operations;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public String getUser(){
		return user;
	}
	
	public String getId(){
		return id;
	}
	
	public DateTime getSessionStartDate() {
		return sessionStartDate;
	}

	public void setSessionStartDate(DateTime sessionStartDate) {
		this.sessionStartDate = sessionStartDate;
	}

	public DateTime getSessionEndDate() {
		return sessionEndDate;
	}

	public void setSessionEndDate(DateTime sessionEndDate) {
		this.sessionEndDate = sessionEndDate;
	}

	/**
	 * Leaves operations, session and the Nuix handles unset, so setOperations must be called
	 * before getOperations.
	 */
	public SessionStats()
	{
		
	}
	
	/**
	 * Reads the digest settings from the scan operation and prepares a Session with default
	 * product and version values that later events may override.
	 */
	public SessionStats(Case nuixCase, Utilities nuixUtilities, String matterId, ScanCaseStatisticsOperationImplementation scanCaseStatisticsOperation)
	{
		this.operations = new ArrayList<Operation>();
		
		this.nuixCase = nuixCase;
		this.nuixUtilities = nuixUtilities;
		this.scanCaseStatisticsOperation = scanCaseStatisticsOperation;
		
		this.customDigestSizeMetadataFieldName = scanCaseStatisticsOperation.getCustomDigestSizeMetadataFieldName();
		this.computeDigests = scanCaseStatisticsOperation.computeDigestSize;
		
		session = new Session();
		// The worker count starts at 1 and only grows, through the maximum taken against each
		// matched batch load's worker count.
		session.setSessionWorkers(1);
		session.setNuixVersion("Unknown");
		session.setProductName("Nuix");
		session.setProductVersion("via SCS "+SessionStats.class.getPackage().getImplementationVersion());
		
		
		
		
		// Events of these types close any pending run of non-worker events; every other type
		// starts or extends such a run.
		batchTypeEvents = new HashSet<String>();
		batchTypeEvents.add("loadData");
		
		batchTypeEvents.add("openSession");
		batchTypeEvents.add("closeSession");
		
		// Try to filter exports as batch-based
		batchTypeEvents.add("export");
		
		previousEventUser = null;
	
		operationId = 0;
		
		nuixVersion = "Unknown";
		
		this.matterId = matterId;
		this.computeDigests = scanCaseStatisticsOperation.computeDigestSize;
	}
	
	/**
	 * Classifies an export by the text of its "target" detail and returns null when there is no
	 * target, in which case no operation is created. The order of the checks matters: "Item load
	 * format" is tested before the broader "load format", so a native export is not classified as
	 * a legal export.
	 */
	private OperationType getExportType(HistoryEvent event){
		Map<String, Object> exportDetails = event.getDetails();
		Object exportTarget = exportDetails.get("target");
		if (exportTarget == null) {
			return null;
		}
		
		if (exportTarget.toString().contains("bulk OCR"))
  			return OperationType.OCR;
  		if (exportTarget.toString().contains("to generate printed"))
  			return OperationType.IMAGE;
  		if (exportTarget.toString().startsWith("Item load format"))
  			return OperationType.NATIVE_EXPORT;
  		if (exportTarget.toString().contains("load format") || exportTarget.toString().startsWith("Ringtail"))
  			return OperationType.LEGAL_EXPORT;
  		return OperationType.OTHER_EXPORT;
	}
	
	/**
	 * Besides setting the id and user, this copies the event details into a new map before reading
	 * "version"; if that detail is absent, nuixVersion keeps its previous value.
	 */
	private void setIdFromEvent(HistoryEvent event){
		id = getIdFromEvent(event);
		session.setSessionId(id);
		user = event.getUser().toString();
		Map<String, Object> eventDetails = new HashMap<String, Object>();
  		eventDetails.putAll(event.getDetails());
  		Object version = eventDetails.get("version");
  		if (version != null) {
  			nuixVersion = version.toString();
  			
  		}
		
	}
	
	/**
	 * Returns the lower-case hexadecimal MD5 digest of the UTF-8 bytes of the input, always 32
	 * characters long.
	 */
	private String getIdFromString (String id) {
		id  = DatatypeConverter.printHexBinary(HashingUtils.digestMd5(id.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		return id;
	}
	
	/**
	 * Builds the session id from the case GUID joined by "-" to the event's string form, passed to
	 * UidUtils with the "session" label.
	 */
	private String getIdFromEvent(HistoryEvent event){
		String id = nuixCase.getGuid() +  "-" + event.toString();
		id = UidUtils.fromString(id, "session").toString();
		return id;
	}
	
	/**
	 * For a batch-type event, any pending run is closed at the earlier of the previous event's end
	 * and this event's start; for example, if the previous event ended at 10:05 and a loadData
	 * event starts at 10:04, the run ends at 10:04. Any other event starts a run, or, after a gap
	 * of more than 60000 ms, closes the run at the previous event's end and starts a new one. A
	 * run only becomes an operation when a later event closes it.
	 */
	public void handleNonWorkerBasedBatch(HistoryEvent event) {
		if (batchTypeEvents.contains(event.getTypeString())){
			// Any worker-based batched event will kill any non-worker batch in the making
			// if there was one
			if (nonWorkerBasedBatchStartDate != null && previousEvent != null){
				// Check if previous event ends after this event starts
				if (previousEvent.getEndDate().getMillis() > event.getStartDate().getMillis()){
					nonWorkerBasedBatchEndDate = event.getStartDate();
				}else{
					nonWorkerBasedBatchEndDate = previousEvent.getEndDate();
				}
				
				Operation operation = new Operation();
	    	  	operationId++;
			  	operation.setOperationExecutionPosition(operationId);
			  	operation.setOperationId(session.getSessionId() + "-" + operationId);
			  	operation.setMimeTypeVolumes(new ArrayList<MimeTypeVolume>());
			  	
			  	// The session's version is refreshed whenever an operation is created, so it
			  	// reflects the version read from the session's first event.
			  	session.setNuixVersion(nuixVersion);
			  	
			    operation.setOperationType(OperationType.OTHER_NON_WORKER);
			    operation.setOperationStartEpoch(nonWorkerBasedBatchStartDate.getMillis());
			    operation.setOperationEndEpoch(nonWorkerBasedBatchEndDate.getMillis());
			    operation.setOperationName("Unknown");
			    operations.add(operation);
			    LOGGER.info("   Detected other non-worker " + nonWorkerBasedBatchStartDate.toString() + " to " + nonWorkerBasedBatchEndDate.toString());
			    
			    // Cleared so that the next non-batch event starts a fresh run.
			    nonWorkerBasedBatchStartDate = null;
			    nonWorkerBasedBatchEndDate = null;
			}
		}else{
			// This event is a potentially interesting event happening outside of a worker-based batch 
			if (nonWorkerBasedBatchStartDate == null){
				// This event is the start of a potential non-worker batch
				nonWorkerBasedBatchStartDate = event.getStartDate();
			}else{
				// Is there a gap from previous event to this event that is bigger than a minute?
				if (previousEvent != null){
					// For example, a previous event ending at 10:00:00 and this one starting at
					// 10:01:30 gives 90000 ms, which closes the run; a gap of exactly 60000 ms
					// extends it.
					long timeElapsedSinceLastEvent = event.getStartDate().getMillis() - previousEvent.getEndDate().getMillis();
					if (timeElapsedSinceLastEvent > 60000) {
						// Yes, a new batch should start
						nonWorkerBasedBatchEndDate = previousEvent.getEndDate();
						
						Operation operation = new Operation();
			    	  	operationId++;
				  	operation.setOperationExecutionPosition(operationId);
				  	operation.setOperationId(session.getSessionId() + "-" + operationId);
				  	operation.setMimeTypeVolumes(new ArrayList<MimeTypeVolume>());
				  	
				  	session.setNuixVersion(nuixVersion);
				  	
				    operation.setOperationType(OperationType.OTHER_NON_WORKER);
				    operation.setOperationStartEpoch(nonWorkerBasedBatchStartDate.getMillis());
				    operation.setOperationEndEpoch(nonWorkerBasedBatchEndDate.getMillis());
				    operation.setOperationName("Unknown");
				    operations.add(operation);
				    LOGGER.info("   Detected other non-worker " + nonWorkerBasedBatchStartDate.toString() + " to " + nonWorkerBasedBatchEndDate.toString());
				    
						// The event that followed the gap becomes the first event of the new run.
						nonWorkerBasedBatchStartDate = event.getStartDate();
						nonWorkerBasedBatchEndDate = null;
					}
				}
			}
		}
	}
	
	/**
	 * Has a side effect on pastEventOpenSession, so it must be called exactly once per event for
	 * the follow-on suppression to work.
	 */
	private boolean isEventOpenSession(HistoryEvent event){
		// An open session event or an Automate session start search marks the start of a session
		
		if (event.getTypeString().equals("openSession"))
			{
				this.pastEventOpenSession = true;
				return true;
			}
		
		if (this.pastEventOpenSession == false && event.getTypeString().equals("search")) {
			Map<String, Object> eventDetails = event.getDetails();
			Object searchString = eventDetails.get("searchString");
			if (searchString != null) {
				if (searchString.toString().contains("Automate_Session_Start_")) {
					LOGGER.info("Detected Automate session start from " + searchString);
					return true;
				}
			}
		}
		this.pastEventOpenSession = false;
		return false;
	}
	
	/**
	 * A later marker overwrites an earlier product name. Each branch accepts either of two
	 * prefixes for the same session type, and the first branch that matches wins.
	 */
	private void checkSessionRampiva(HistoryEvent event) {
		if (event.getTypeString().equals("search")) {
			Map<String, Object> eventDetails = event.getDetails();
			Object searchString = eventDetails.get("searchString");
			if (searchString != null) {
				if (searchString.toString().contains("Automate_Session_Type_EngineLicenceSession") || searchString.toString().contains("Rampiva_Session_Type_EngineLicenceSession")) {
					LOGGER.info(" Session is Automate Engine session from " + searchString);
					rampivaSessionProductName = "Automate Engine";
					return;
				} else if (searchString.toString().contains("Automate_Session_Type_WorkflowExecutionLicenceSession") || searchString.toString().contains("Rampiva_Session_Type_WorkflowExecutionLicenceSession")) {
					LOGGER.info(" Session is Automate Workflow session from " + searchString);
					rampivaSessionProductName = "Automate Workflow";
					return;
				} else if (searchString.toString().contains("Automate_Session_Type_UtilizationExtractionLicenceSession") || searchString.toString().contains("Rampiva_Session_Type_UtilizationExtractionLicenceSession")) {
					LOGGER.info(" Session is Automate UE session from " + searchString);
					rampivaSessionProductName = "Automate UE";
					return;
				} else if (searchString.toString().contains("Automate_Session_Type_BaselineEngineLicenceSession") || searchString.toString().contains("Rampiva_Session_Type_BaselineEngineLicenceSession")) {
					LOGGER.info(" Session is Automate Baseline session from " + searchString);
					rampivaSessionProductName = "Automate Baseline";
					return;
				}
			}
		}
	}
	
	/**
	 * A closeSession event or a search whose text contains the end marker closes the session.
	 */
	private boolean isEventCloseSession(HistoryEvent event)
	{
		if (event.getTypeString().equals("closeSession"))
			return true;
		
		if (event.getTypeString().equals("search")) {
			Map<String, Object> eventDetails = event.getDetails();
			Object searchString = eventDetails.get("searchString");
			if (searchString != null) {
				if (searchString.toString().contains("Automate_Session_End_")) {
					LOGGER.info("Detected Automate session end");
					return true;
				}	
			}
		}
		return false;
	}
	
	/**
	 * Steps run in a fixed order: non-worker run tracking and marker detection come before the
	 * start and end checks, and previousEvent is replaced only at the very end, so every check
	 * compares against the earlier event.
	 */
	public void processEvent(HistoryEvent event){
		
		// Check if we stopped having non-worker contiguous events
		handleNonWorkerBasedBatch(event);
		
		// Check if we are given hints about Rampiva sessions
		checkSessionRampiva(event);
		
		if (isEventOpenSession(event)){
			if (!sessionStarted){
				sessionStarted = true;
				setIdFromEvent(event);
				sessionStartDate = event.getStartDate();
				LOGGER.info("Session started at " + sessionStartDate);
			}else{
				// A second open while a session is running ends it at the earlier of the previous
				// event's end and this event's start, and flags the end as unexpected.
				if (previousEvent.getEndDate().getMillis() > event.getStartDate().getMillis()){
					sessionEndDate = event.getStartDate();
				}else{
					sessionEndDate = previousEvent.getEndDate();
				}
				sessionEnded = true;
				sessionEndedUnexpectedly = true;
			}
		}
		
		// A session that was inferred rather than opened ends at the previous event's end once a
		// gap of more than one minute appears.
		if (sessionStartedUnexpectedly && previousEvent != null){
			long timeElapsedSinceLastEvent = event.getStartDate().getMillis() - previousEvent.getEndDate().getMillis();
  		if (timeElapsedSinceLastEvent > 60000){
  			sessionEndDate = previousEvent.getEndDate();
  			sessionEnded = true;
				sessionEndedUnexpectedly = true;
  		}
		}
		
		// A change in the user's long name ends the session at the previous event's end; if no
		// event was kept yet, only the flags change.
		if (previousEventUser != null && event.getUser() != null){
			if (!previousEventUser.equals(event.getUser().getLongName())){
				if (previousEvent != null){
					sessionEndDate = previousEvent.getEndDate();
				}
  			sessionEnded = true;
				sessionEndedUnexpectedly = true;
  		}
		}
		// An event without a user keeps the last known user for the next comparison.
		if (event.getUser() != null){
			previousEventUser = event.getUser().getLongName();
		}
		
		if (isEventCloseSession(event)){
			// A close event uses its own end date, not the previous event's end.
			sessionEndDate = event.getEndDate();
			LOGGER.info("Session ended at " + sessionEndDate);
			sessionEnded = true;
		} else {
			// The first event that is not an open event still starts the session, but marks it as
			// started unexpectedly so the gap rule above applies to it.
			if (!sessionStarted){
				sessionStarted = true;
				sessionStartedUnexpectedly = true;
				setIdFromEvent(event);
				sessionStartDate = event.getStartDate();
				LOGGER.info("Session started at " + sessionStartDate);
			}
			
				// Each loadData event creates one LOAD operation named "Add Evidence", which is
				// then matched to a case batch load to fill its volumes.
				if (event.getTypeString().equals("loadData")) {
					LOGGER.info("   Detected load data " + event.getStartDate() +" to " + event.getEndDate());
					Operation operation = new Operation();
		    	  	operationId++;
				  	operation.setOperationExecutionPosition(operationId);
				  	operation.setOperationId(session.getSessionId() + "-" + operationId);
				  	operation.setMimeTypeVolumes(new ArrayList<MimeTypeVolume>());
				  	
				  	session.setNuixVersion(nuixVersion);
				  	
				    operation.setOperationType(OperationType.LOAD);
				    operation.setOperationStartEpoch(event.getStartDate().getMillis());
				    operation.setOperationEndEpoch(event.getEndDate().getMillis());
				    operation.setOperationName("Add Evidence");
				    operations.add(operation);
				   
				    
				    
				    
				    
				    // Any failure while matching or measuring is logged here, and the operation
				    // stays in the list with whatever volumes were added before the failure.
				    try {
				    // Find the latest batch loaded before the event ended
				    BatchLoadDetails bestMatch = null;
				    long bestEventToBatchStart = 0;
				    
				    // Among the batches loaded at or before the event's end, the one with the
				    // latest load time wins. For an event from 10:00 to 10:30 with batches loaded
				    // at 09:58, 10:20 and 10:40, the 10:40 batch is skipped and 10:20 wins, with
				    // an offset of 1200000 ms over -120000.
				    for (BatchLoadDetails batchLoadDetails : this.nuixCase.getBatchLoads()) 
				    {
				    		if (event.getEndDate().compareTo(batchLoadDetails.getLoaded()) >= 0) 
				    		{
				    			long eventToBatchStart = batchLoadDetails.getLoaded().getMillis() - event.getStartDate().getMillis();
				    			if (bestMatch == null || eventToBatchStart > bestEventToBatchStart) 
				    			{
				    				bestEventToBatchStart = eventToBatchStart;
				    				bestMatch = batchLoadDetails;
				    			}
				    		}
				    }
				    
				    // A negative offset means the batch was loaded before the event started; it is
				    // only logged here.
				    if (bestMatch != null && bestEventToBatchStart < 0)
				    {
				    	LOGGER.warn("       Best batch match "+bestMatch.getBatchId() + " starts " + bestEventToBatchStart + " ms before event, at " + bestMatch.getLoaded().toString() + ", vs event start " + event.getStartDate().toString());
				    }
				    
				    // A batch loaded up to one minute before the event start is still accepted: an
				    // offset of -30000 ms is used, while -90000 ms is rejected.
				    if (bestMatch != null && bestEventToBatchStart > -60000)
				    {
				    	BatchLoadDetails batchLoadDetails = bestMatch;
							scanCaseStatisticsOperation.setScanEventType(operation.getOperationType().toString());
							// The cast to int requires the "Worker count" value to be an Integer;
							// any other type throws and is caught by the outer handler.
							session.setSessionWorkers(Math.max(session.getSessionWorkers(), (int) batchLoadDetails.getParallelProcessingSettings().get("Worker count")));
				      session.setNuixVersion(batchLoadDetails.getDataSettings().get("Software version").toString());
							String batchLoadGuid = batchLoadDetails.getBatchId();
							String query = "batch-load-guid:" + batchLoadGuid;
										serverName = "Unknown (" + batchLoadDetails.getOperatingSystem() +
												" / " + batchLoadDetails.getAdditionalSettings().get("system.processorCount") + " proc / " +
												batchLoadDetails.getAdditionalSettings().get("system.memory") + ")";
					    	CaseStatistics caseStatistics = nuixCase.getStatistics();
								// Runs one set of count queries per item type, limited to the
								// batch GUID, in parallel. Only types with a positive count get a
								// volume, and a stop request ends each worker's loop early,
								// leaving partial volumes.
								Partitioner<ItemType> partitioner = new GrowingChunkPartitioner<ItemType>(nuixUtilities.getItemTypeUtility().getAllTypes());
								Parallel.forEachPartitioned(partitioner, (iterator) -> { while(iterator.hasNext() && !scanCaseStatisticsOperation.stopRequested){
										ItemType itemType = iterator.next();
										try{
							
											String countQuery = query + " AND mime-type:" + itemType.getName();
											long count = 0;
												count = nuixCase.count(countQuery);
											
											if (count > 0){
												MimeTypeVolume mimeTypeVolume = new MimeTypeVolume();
												mimeTypeVolume.setOperationId(operation.getOperationId());
												mimeTypeVolume.addItemsCount(count);
												mimeTypeVolume.setMimeTypeId(itemType.getName());
													
												String auditedQuery = countQuery + " AND flag:audited";
												long auditedCount = nuixCase.count(auditedQuery);
												long auditedSize = 0;
												// The audited size query is skipped when nothing is
												// audited, and the size then stays 0.
												if (auditedCount > 0){
													auditedSize = caseStatistics.getAuditSize(auditedQuery);
												}
												if (auditedSize > 0 && auditedCount == 0) {
													// debugging
													LOGGER.info("what is the count?");
												}
												mimeTypeVolume.addAuditedCount(auditedCount);
												mimeTypeVolume.addAuditedSize(auditedSize);
									
												String physicalQuery = countQuery + " AND flag:physical_file";
												long physicalCount = nuixCase.count(physicalQuery);
												long physicalSize = 0;
												// The file size query runs only when at least one
												// physical file matches.
												if (physicalCount > 0){
													physicalSize = caseStatistics.getFileSize(physicalQuery);
												}
												mimeTypeVolume.addPhysicalCount(physicalCount);
												mimeTypeVolume.addPhysicalSize(physicalSize);
								
												// Compute digest size
												if (computeDigests) {
													mimeTypeVolume.addDigestSize(NuixUtils.getDigestSize(nuixCase, countQuery, customDigestSizeMetadataFieldName));
												}
												
												// Worker threads share the operation's list, so
												// additions are serialized on the operation.
												synchronized (operation) {
													operation.getMimeTypeVolumes().add(mimeTypeVolume);
												}
											}
										}catch(IOException exc){
											LOGGER.error("Unexpected error", exc);
										}
									}},AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
				    }else{
				    	LOGGER.warn("Cannot find batch to match event " + event.toString());
				    }
				  }catch (Exception e) {
					LOGGER.error("Cannot handle batch", e);
				  }
				} else if (event.getTypeString().equals("export")){
					OperationType eventType = getExportType(event);
					LOGGER.info("   Detected "+eventType+" " + event.getStartDate() +" to " + event.getEndDate());
					// A null type creates no operation, although the line above still logs it.
					if (eventType != null) {
						Operation operation = new Operation();
			    	  	operationId++;
					  	operation.setOperationExecutionPosition(operationId);
					  	operation.setOperationId(session.getSessionId() + "-" + operationId);
					  	operation.setMimeTypeVolumes(new ArrayList<MimeTypeVolume>());
					  	
					  	session.setNuixVersion(nuixVersion);
					  	
					    operation.setOperationType(eventType);
					    operation.setOperationStartEpoch(event.getStartDate().getMillis());
					    operation.setOperationEndEpoch(event.getEndDate().getMillis());
					    // The name is derived from the enum name: NATIVE_EXPORT becomes "native
					    // export", then "native Export", then "Native Export"; OCR becomes "Ocr"
					    // and IMAGE becomes "Image".
					    String operationName = StringUtils.capitalize(eventType.toString().replace("_", " ").toLowerCase().replace("export", "Export"));
					    operation.setOperationName(operationName);
					    operations.add(operation);
					    
					    scanCaseStatisticsOperation.setScanEventType(operation.getOperationType().toString());
					    
					    // Keyed by MIME type name: putIfAbsent keeps one volume per type across
					    // threads, and a thread that loses the race adds to the winner's volume
					    // instead.
					    ConcurrentMap<String, MimeTypeVolume> operationMimeTypeVolumes = new ConcurrentHashMap<String, MimeTypeVolume>();
					    // Running totals of audited size across all items, and of the part of that
					    // size that comes from items that are not top-level.
					    AtomicLong exportSize = new AtomicLong(0);
					    AtomicLong attachmentsSize = new AtomicLong(0);


				    	Set<Item> affectedItems = event.getAffectedItems();
						LOGGER.info("Items count: " + affectedItems.size());

						// Optionally add the material descendants of natively exported items
						// Optionally adds audited descendants of natively exported items, so
						// material children that were not listed as affected still count toward
						// the export volume. A set is used so that items already affected are not
						// counted twice.
						if (scanCaseStatisticsOperation.includeNativeExportNonExportedMaterialChildren && eventType.equals(OperationType.NATIVE_EXPORT)){
							Set<Item> newAffectedItems = new HashSet<Item>();
							newAffectedItems.addAll(affectedItems);
							LOGGER.info("Native export operation items in scope: " + affectedItems.size());
							Set<Item> descendants = nuixUtilities.getItemUtility().findDescendants(affectedItems);
							LOGGER.info("All descendants: " + descendants.size());
							int materialDescendants = 0;
							for (Item item : descendants) {
								if (item.isAudited()) {
									materialDescendants++;
									newAffectedItems.add(item);
								}
							}
							LOGGER.info("Material descendants: " + materialDescendants);
							LOGGER.info("Native export operation items + material descendants: " + newAffectedItems.size());
							affectedItems = newAffectedItems;
						}

					   			    	
					    // Affected items are split into fixed-size chunks, sized by
					    // ItemsUtils.getPartitionerChunkSize from a base of 1000, and the chunks
					    // are processed in parallel.
					    Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(affectedItems, ItemsUtils.getPartitionerChunkSize(1000, null));
					    Parallel.forEachPartitioned(partitioner, (iterator)  -> { while(iterator.hasNext() && !scanCaseStatisticsOperation.stopRequested){
							Item item = iterator.next();
							
							String mimeType = item.getType().getName();
							MimeTypeVolume mimeTypeVolume = new MimeTypeVolume();
							mimeTypeVolume.setMimeTypeId(mimeType);
							mimeTypeVolume.setOperationId(operation.getOperationId());
							MimeTypeVolume existingMimeTypeVolume = operationMimeTypeVolumes.putIfAbsent(mimeType, mimeTypeVolume);
							if (existingMimeTypeVolume != null){
								mimeTypeVolume = existingMimeTypeVolume;
							}
							mimeTypeVolume.incrementItemsCount();
							// Only items that are physical files add to the physical count and
							// file size.
							if (item.isPhysicalFile()){
								mimeTypeVolume.incrementPhysicalCount();
								mimeTypeVolume.addPhysicalSize(item.getFileSize());
							}		
							
							
							
							// Compute digest size
							if (computeDigests) {
								try {
									mimeTypeVolume.addDigestSize(NuixUtils.getItemDigestSize(item, customDigestSizeMetadataFieldName));
								}catch (InvalidCustomDigestSizeException e) {
									// If computing digest not possible, avoid failing here and continue
									// skipping digests for this item
									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("Cannot compute digest for item " + item.getGuid() + ", " + ExceptionUtils.getExceptionPrintableMessage(e));
									}
								}
							}

							

							// Audited items add to the audited count and size; items that are not
							// top-level also add to the attachment total.
							if (item.isAudited()) {
							  long auditedSize = item.getAuditedSize();
				    		  mimeTypeVolume.incrementAuditedCount();
				    		  mimeTypeVolume.addAuditedSize(auditedSize);
				    		  exportSize.addAndGet(auditedSize);
				    		  
				    		  if (!item.isTopLevel()) {
				    			  attachmentsSize.addAndGet(auditedSize);
				    		  }
				    	}
							
							// Pages are counted only for OCR and image exports, and a missing or
							// unreadable page count counts as one page. For example, three items
							// where one has 5 pages and two have none give 7 pages.
							if (eventType == OperationType.OCR || eventType == OperationType.IMAGE){
								Long itemPages = null;
								try{
									Object pageCount = item.getProperties().get("Page Count");
									if (pageCount != null){
										itemPages = (long)((int) pageCount);
									}
								}catch (Exception e) {
									LOGGER.error("Cannot get pages", e);
								}
								if (itemPages == null){
									itemPages = 1L;
								}
								mimeTypeVolume.addPagesCount(itemPages);
								
							}
							

						}},AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
				
				
					    
					    // Runs after the parallel loop returns, so every per-type volume is
					    // complete before it is added; the order follows the map and is not
					    // defined.
					    operation.getMimeTypeVolumes().addAll(operationMimeTypeVolumes.values());
					}
				}
			
			
			
		
		}
		
		if (previousEvent == null){
			previousEvent = event;
		}else{
			// An event that starts before the kept event's end is not stored. For example, with a
			// kept event from 10:00 to 10:30, an event from 10:10 to 10:15 leaves 10:00–10:30 as
			// the reference.
			if (event.getStartDate().compareTo(previousEvent.getEndDate()) >= 0){
				previousEvent = event;
			}
		}
	}
	
	/**
	 * Ends the session at the end of the last kept event without setting the unexpected flag; when
	 * no event was ever processed, it only logs and leaves the state unchanged.
	 */
	public void endSession()
	{
		if (previousEvent!= null){
			sessionEndDate = previousEvent.getEndDate();
			sessionEnded = true;
		}else{
			LOGGER.info("Cannot close empty session");	
		}
    	
	}
	
	public boolean sessionEnded()
	{
		return sessionEnded;
	}
	
	public boolean getSessionEndedUnexpectedly()
	{
		return sessionEndedUnexpectedly;
	}
	
	public boolean getSessionStartedUnexpectedly()
	{
		return sessionStartedUnexpectedly;
	}
	
	/**
	 * Returns false for every instance of this class.
	 */
	public boolean isCurrentSession() {
		return false;
	}

	public String getNuixVersion() {
		return nuixVersion;
	}

	public Session getSession() {
		return session;
	}
	
	public String getMatterId() {
		return matterId;
	}
	
}
