/*
 * Extends the licence session for the scheduler so that events, consumptions and utilization
 * records are stored in the scheduler database when sending them fails. They are resent on later
 * retries, and anything older than two weeks is discarded. Tracked events and first-attempt
 * consumptions are also recorded in local session utilization before being passed to the parent.
 * Session start events have licence-specific properties removed. A session built without
 * credentials counts as local and does not log send failures.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.licence.services.Credentials;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.LicenceSession;
import com.ralravia.automate.utils.licence.services.Product;
import com.ralravia.automate.utils.licence.services.SerializerUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Key;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.consumption.Consumption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.statement.StatementException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SchedulerLicenceSession extends LicenceSession {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SchedulerLicenceSession.class);

	private SerializerUtils serializerUtils;
	private SchedulerApplication schedulerApplication;
	private boolean localSession;
	private boolean loggedUtilizationRecordsWarnings;
	
	public SchedulerLicenceSession(SchedulerApplication schedulerApplication, Credentials credentials,
			LicenceInfo licenceInfo, Product product, String productVersion, Key key,
			DiagnosticLevel diagnosticLevel) {
		super(credentials, licenceInfo, product, productVersion, key, diagnosticLevel);
		// Null credentials mark a local session, which only stops failure warnings from being
		// logged; records are still stored.
		localSession = credentials == null;
		this.schedulerApplication = schedulerApplication;
		serializerUtils = new SerializerUtils();
	}
	
	/**
	 * Stores the event for a later retry. Any StatementException from the insert leads to an
	 * update of the stored row instead.
	 */
	protected void handleFailedEventTracking(EventInfo eventInfo, Exception e) {
		if (!localSession) {
			LOGGER.warn("Cannot send " + eventInfo, e);
		}
		
		//Try to add, if it fails, update
		try {
			schedulerApplication.getSchedulerConfigurationDao()
					.addRampivaSessionEvent(eventInfo);
		} catch (StatementException ex) {
			schedulerApplication.getSchedulerConfigurationDao()
					.updateRampivaSessionEvent(eventInfo);
		}
	}
	
	protected void handleFailedConsumptionTracking(Consumption consumption,
			Exception e) {
		if (!localSession) {
			LOGGER.warn("Cannot send " + consumption, e);
		}
		
		// A failed insert is dropped without logging, so the consumption is not kept for retry.
		try {
			schedulerApplication.getSchedulerConfigurationDao()
					.addAutomateConsumption(consumption);
		} catch (StatementException e1) {

		}
	}
	
	protected void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords,
			Exception e) {
		if (!localSession) {
			LOGGER.warn("Cannot send " + utilizationRecords, e);
		}
		
		try {
			schedulerApplication.getSchedulerConfigurationDao()
					.addAutomateUtilizationRecords(utilizationRecords);
		} catch (StatementException e1) {

		}
	}

	/**
	 * Runs in three passes: events, consumptions, then utilization records. Each pass purges
	 * expired rows, counts rows that came back null, and resends the rest. Returns true if at
	 * least one item was sent.
	 */
	protected boolean retryTrackingPreviouslyFailedEvents() {
		boolean trackedEvents = false;
		final long MILLIS_IN_DAY = 1000L * 60 * 60 * 24;
		final long MILLIS_IN_WEEK = MILLIS_IN_DAY * 7;
		long currentTimestamp = DateTime.now(DateTimeZone.UTC).getMillis();
		// The cutoff is two weeks before now: 14 × 86,400,000 = 1,209,600,000 ms.
		long oldTimestamp = currentTimestamp - MILLIS_IN_WEEK * 2;
		
		long oldSessionsCount = schedulerApplication.getSchedulerConfigurationDao()
				.countRampivaSessionEventsOlderThan(oldTimestamp);
		if (oldSessionsCount > 0) {
			LOGGER.warn("Removing " + oldSessionsCount + " expired EventInfos");
			schedulerApplication.getSchedulerConfigurationDao()
					.deleteRampivaSessionEventsOlderThan(oldTimestamp);
		}
		
		//Event Infos
		List<EventInfo> eventInfos = schedulerApplication.getSchedulerConfigurationDao()
				.getRampivaSessionEvents();
		//Count null event infos
		long invalidEventInfosCount = 0;
		// A null entry is a stored row that could not be read back; it is counted for the warning
		// and skipped when sending.
		for (EventInfo eventInfo : eventInfos) {
			if (eventInfo == null) {
				invalidEventInfosCount++;
			}
		}
		
		// The flag is set only at the end of a full pass, so these warnings appear on the first
		// retry and not after.
		if (!loggedUtilizationRecordsWarnings && invalidEventInfosCount > 0) {
			LOGGER.warn("Could not decrypt " + invalidEventInfosCount + " EventInfos");
		}


		for (EventInfo eventInfo : eventInfos) {
			if (eventInfo != null) {
				try {
					// A row is deleted only after a successful send. A failure or an exception
					// leaves it stored for the next retry, and the exception is logged only at
					// debug level.
					boolean success = tryTrackEvent(eventInfo, false);

					if (success) {
						trackedEvents = true;
						schedulerApplication.getSchedulerConfigurationDao()
								.deleteRampivaSessionEvent(eventInfo.getId());
					}
				} catch (Exception e) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cannot handle cached Event " + eventInfo, e);
					}
				}
			}
		}

		//Consumptions
		long oldConsumptionEvents = schedulerApplication.getSchedulerConfigurationDao()
				.countAutomateConsumptionEventsOlderThan(oldTimestamp);
		if (oldConsumptionEvents > 0) {
			LOGGER.warn("Removing " + oldConsumptionEvents + " expired Consumptions");
			schedulerApplication.getSchedulerConfigurationDao()
					.deleteRampivaSessionEventsOlderThan(oldTimestamp);
		}
		
		List<Consumption> consumptions = schedulerApplication.getSchedulerConfigurationDao()
				.getAutomateConsumption();
		
		long invalidConsumptions = 0;
		for (Consumption consumption : consumptions) {
			if (consumption == null) {
				invalidConsumptions++;
			}
		}
		
		if (!loggedUtilizationRecordsWarnings && invalidConsumptions > 0) {
			LOGGER.warn("Could not decrypt " + invalidConsumptions + " Consumptions");
		}
		
		for (Consumption consumption : consumptions) {
			if (consumption != null) {
				try {
					// Consumptions resent from storage go through the retry path, which
					// trackConsumption excludes from local tracking.
					boolean success = tryTrackConsumption(consumption, false, true);

					if (success) {
						trackedEvents = true;
						schedulerApplication.getSchedulerConfigurationDao()
								.deleteAutomateConsumption(consumption.getId());
					}
				} catch (Exception e) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cannot handle cached Consumption " + consumption, e);
					}
				}
			}
		}

		//UtilizationRecords
		long oldUtilizationCount = schedulerApplication.getSchedulerConfigurationDao()
				.countAutomateUtilizationEventsOlderThan(oldTimestamp);
		if (oldUtilizationCount > 0) {
			LOGGER.warn("Removing " + oldUtilizationCount + " expired UtilizationRecords");
			schedulerApplication.getSchedulerConfigurationDao()
					.deleteAutomateUtilizationEventsOlderThan(oldTimestamp);
		}
		
		List<UtilizationRecords> utilizationRecords = schedulerApplication.getSchedulerConfigurationDao()
				.getAutomateUtilizationRecords();
		
		long invalidUtilizationRecordsCount = 0;
		for (UtilizationRecords utilizationRecord : utilizationRecords) {
			if (utilizationRecord == null) {
				invalidUtilizationRecordsCount++;
			}
		}
		
		if (!loggedUtilizationRecordsWarnings && invalidUtilizationRecordsCount > 0) {
			LOGGER.warn("Could not decrypt " + invalidUtilizationRecordsCount + " UtilizationRecords");
		}
		
		for (UtilizationRecords utilizationRecord : utilizationRecords) {
			if (utilizationRecord != null) {
				try {
					boolean success = tryTrackUtilizationRecords(utilizationRecord, false);

					if (success) {
						trackedEvents = true;
						schedulerApplication.getSchedulerConfigurationDao()
								.deleteAutomateUtilizationRecords(utilizationRecord.getId());
					}
				} catch (Exception e) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cannot handle cached UtilizationRecord " + utilizationRecord, e);
					}
				}
			}
		}
		
		// If an exception escapes one of the DAO calls above, this line is not reached and the
		// warnings are logged again next time.
		loggedUtilizationRecordsWarnings = true;
		
		return trackedEvents;
	}
	
	@Override
	public EventInfo getSessionStartEvent() {
		// Removes four licence-related properties before the start event is returned to the
		// caller.
		EventInfo eventInfo = super.getSessionStartEvent();
		
		//Remove licence details from the session start event
		eventInfo.getProperties().remove("nuixLicenseDetails");
		eventInfo.getProperties().remove("nuixLicenseFingerprint");
		eventInfo.getProperties().remove("nuixLicenseShortName");
		eventInfo.getProperties().remove("nuixWorkersCount");
		
		return eventInfo;
	}
	
	@Override
	protected synchronized void trackEvent(EventInfo eventInfo) throws IOException {
		List<EventInfo> eventInfos = new ArrayList<>();
		eventInfos.add(eventInfo);
		schedulerApplication.getSessionUtils().trackSessionUtilization(eventInfos);
		super.trackEvent(eventInfo);
	}
	
	@Override
	protected synchronized void trackConsumption(Consumption consumption) throws IOException {
		//Track consumption locally unless it is a retry
		List<Consumption> consumptions = new ArrayList<>();
		consumptions.add(consumption);
		
		// Retries skip local tracking, so a consumption already recorded on its first attempt is
		// not counted twice.
		if (!consumption.isRetry()) {
			schedulerApplication.getSessionUtils().trackConsumptions(consumptions);
		}
		
		super.trackConsumption(consumption);
	}
	
	
}
