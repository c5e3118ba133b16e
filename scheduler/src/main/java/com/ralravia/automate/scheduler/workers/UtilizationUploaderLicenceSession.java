/*
 * A licence session for the scheduler's utilization upload, which forwards only pre-recorded
 * utilization records to the base session and drops everything else. Event tracking, consumption
 * tracking, activity events and the failure callbacks all have empty bodies, and retrying earlier
 * failures is switched off. That leaves the parent class's submission path for pre-recorded
 * records as the only part that does any work. The synchronized overrides share the instance lock
 * with each other.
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
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Key;
import com.ralravia.automate.utils.utilization.UtilizationProperty;
import com.ralravia.automate.utils.utilization.UtilizationPropertyTiming;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.consumption.Consumption;

import java.io.IOException;

public class UtilizationUploaderLicenceSession extends LicenceSession
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationUploaderLicenceSession.class);
	private SerializerUtils serializerUtils;
	private SchedulerApplication schedulerApplication;
	private boolean localSession;
	private boolean loggedUtilizationRecordsWarnings;

	public UtilizationUploaderLicenceSession(SchedulerApplication schedulerApplication,
																					 Credentials credentials, LicenceInfo licenceInfo,
																					 Product product, String productVersion,
																					 Key licenceKey, DiagnosticLevel diagnosticLevel)
	{
		super(credentials, licenceInfo, product, productVersion, licenceKey, diagnosticLevel);
		// Set to true when the session is built without credentials.
		this.localSession = credentials == null;
		this.schedulerApplication = schedulerApplication;

		serializerUtils = new SerializerUtils();
	}

	/**
	 * Empty body, so events handed to tracking are discarded without raising an error.
	 */
	@Override
	protected synchronized void trackEvent(EventInfo eventInfo) throws IOException
	{
	}

	/**
	 * Empty body, so consumption records are discarded the same way.
	 */
	@Override
	protected synchronized void trackConsumption(Consumption consumption) throws IOException
	{
	}

	/**
	 * A record counts as pre-recorded only when its properties map holds the TIMING key with the
	 * PRE_RECORDED name. A null map or any other value takes the skip branch, which returns true
	 * and so reports the record to callers as handled.
	 */
	@Override
	public synchronized boolean tryTrackUtilizationRecords(UtilizationRecords utilizationRecords,
																												 boolean cacheFailedSubmissions)
	{
		//Only pre-recorded utilization records are tracked, live ones are skipped
		if (utilizationRecords.getProperties() != null && UtilizationPropertyTiming.PRE_RECORDED.name()
						.equals(utilizationRecords.getProperties().get(UtilizationProperty.TIMING.name()))) {
			LOGGER.info("Tracking pre-recorded utilization " + utilizationRecords.getId());
			return super.tryTrackUtilizationRecords(utilizationRecords, cacheFailedSubmissions);
		} else {
			LOGGER.info("Skipping live utilization " + utilizationRecords.getId());
			return true;
		}
	}

	@Override
	protected boolean retryTrackingPreviouslyFailedEvents()
	{
		//Previously failed events are never retried
		return false;
	}

	/**
	 * Failed event tracking is dropped without logging or rethrowing, just like the two callbacks
	 * below.
	 */
	@Override
	protected void handleFailedEventTracking(EventInfo eventInfo, Exception e)
	{
		//TODO maybe log?
	}

	@Override
	protected void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords, Exception e)
	{
		//TODO maybe log?
	}

	@Override
	protected void handleFailedConsumptionTracking(Consumption consumption, Exception e)
	{
		//TODO maybe log?
	}

	@Override
	public void handleActivityEvent(String userId, String matterId, String activityKey, ActivityType activityType)
	{
		//Live activities are ignored
	}
}
