/*
 * Records usage reported by running sessions into the utilization store taken from the scheduler
 * application. trackConsumptions writes each consumption event as it arrives.
 * trackSessionUtilization folds session events into one stored Session per session id: it loads
 * the session, updates it by event type and writes it back. Both methods are synchronized on the
 * instance, so the set of recently seen ids and each session read-modify-write run one call at a
 * time. A failing input is logged and the loop moves on.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.utilization.UtilizationDao;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.Type;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;

import java.util.LinkedHashSet;
import java.util.List;

public class SessionUtils
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(SessionUtils.class);

	private SchedulerApplication schedulerApplication;
	/**
	 * Ids of recently processed events in insertion order, used to skip repeated deliveries;
	 * capped at 1000, oldest out first.
	 */
	private LinkedHashSet<String> trackedEventIds;

	public SessionUtils(SchedulerApplication schedulerApplication)
	{
		this.schedulerApplication = schedulerApplication;
		this.trackedEventIds = new LinkedHashSet<>();
	}

	public synchronized void trackConsumptions(List<Consumption> consumptions)
	{
		UtilizationDao utilizationDao = schedulerApplication.getUtilizationDaoV2();
		for (Consumption consumption : consumptions)
		{
			try
			{
				for (ConsumptionEvent consumptionEvent : consumption.getConsumptionEvents())
				{
					try
					{
						utilizationDao.addConsumption(consumptionEvent);
					}
					catch (Exception e)
					{
						LOGGER.error("Failed consumption event " + consumptionEvent.toString(), e);
						// Rethrowing hands the failure to the outer catch, so the rest of this
						// consumption's events are skipped while later consumptions still run.
						throw e;
					}

				}
			}
			catch (Exception e)
			{
				LOGGER.error("Cannot handle consumption " + consumption, e);
			}
		}
	}

	public synchronized void trackSessionUtilization(List<EventInfo> eventInfos)
	{
		UtilizationDao utilizationDao = schedulerApplication.getUtilizationDaoV2();
		for (EventInfo eventInfo : eventInfos)
		{
			try
			{
				// Skip events already tracked, except pings
				if (eventInfo.getType().equals(Type.SESSION_PING) || !trackedEventIds.contains(eventInfo.getId()))
				{
					// Re-adding a ping id already present has no effect, so its place in the
					// eviction order stays the same.
					trackedEventIds.add(eventInfo.getId());
					// Keep only 1000 tracked event ids
					while (trackedEventIds.size() > 1000)
					{
						// Iteration follows insertion order, so adding the 1001st distinct id
						// evicts the first one seen.
						trackedEventIds.remove(trackedEventIds.iterator()
															  .next());
					}

					// An unknown session id starts from a fresh Session holding only the id, so
					// any event type can create the stored session.
					Session session = utilizationDao.getSession(eventInfo.getSessionId());
					if (session == null)
					{
						session = new Session();
						session.setSessionId(eventInfo.getSessionId());
					}

					switch (eventInfo.getType())
					{
					case SESSION_START:
						session.setSessionStartEpoch(eventInfo.getDate());
						session.setLicenseId(StringUtils.valueOf(eventInfo.getProperties().get("rampivaLicenseId")));
						session.setProductName(StringUtils.valueOf(eventInfo.getProperties().get("productName")));
						session.setProductVersion(StringUtils.valueOf(eventInfo.getProperties().get("productVersion")));
						session.setNuixVersion(StringUtils.valueOf(eventInfo.getProperties().get("nuixVersion")));
						session.setNuixLicenseType(StringUtils.valueOf(eventInfo.getProperties().get("nuixLicenseShortName")));
						session.setNuixLicenseId(StringUtils.valueOf(eventInfo.getProperties().get("nuixLicenseId")));
						session.setNuixLicenseOwner(StringUtils.valueOf(eventInfo.getProperties().get("nuixLicenseOwner")));
						session.setNuixLicenseFingerprint(StringUtils.valueOf(eventInfo.getProperties().get("nuixLicenseFingerprint")));
						Object sessionJob = eventInfo.getProperties().get("jobId");
						if (sessionJob != null)
						{
							session.setJobId(eventInfo.getProperties().get("jobId").toString());
						}
						Object diagnosticLevelString = eventInfo.getProperties().get("diagnosticLevel");
						if (diagnosticLevelString != null)
						{
							try
							{
								// An unrecognised name throws in valueOf and is ignored, leaving
								// the existing diagnostic level.
								DiagnosticLevel diagnosticLevel = DiagnosticLevel.valueOf(diagnosticLevelString.toString());
								session.setDiagnosticLevel(diagnosticLevel);
							}
							catch (Exception e)
							{
							}
						}

						if (eventInfo.getProperties().get("remote") != null)
						{
							session.setRemote(Boolean.parseBoolean(eventInfo.getProperties().get("remote").toString()));
						}

						if (eventInfo.getProperties().get("nuixWorkersCount") != null)
						{
							// The count may arrive as a decimal string, so "8.0" becomes 8
							// workers.
							session.setSessionWorkers((int) Double.parseDouble(eventInfo.getProperties().get("nuixWorkersCount").toString()));
							session.setNuixLicenseType(eventInfo.getProperties().get("nuixLicenseShortName").toString());
						}
						break;
					case SESSION_METRICS:
						Activity activity = Activity.valueOf(eventInfo.getProperties().get("activity").toString());
						// Volume is truncated the same way, e.g. "2048.7" gives 2048; any activity
						// not listed below changes no total.
						long volume = (long) Double.parseDouble(eventInfo.getProperties().get("volume").toString());
						switch (activity)
						{
						case LOAD:
							// Totals accumulate, so the duplicate-id check above keeps a
							// redelivered metric event from being counted twice.
							session.setVolumeLoaded(session.getVolumeLoaded() + volume);
							break;
						case EXPORT:
							session.setVolumeExported(session.getVolumeExported() + volume);
							break;
						case OCR:
							session.setVolumeOcred(session.getVolumeOcred() + volume);
							break;
						}
						break;
					case SESSION_END:
					case SESSION_PING:
						if (eventInfo.getProperties() != null)
						{
							Object relativityServiceId = eventInfo.getProperties().get("relativityServiceId");
							if (relativityServiceId != null)
							{
								// Ids form a comma-separated list: with "a1" stored, "b2" gives
								// "a1, b2", while "a1" again is skipped because the text already
								// contains it.
								String previousId = session.getRelativityServiceId();
								if (previousId == null)
								{
									session.setRelativityServiceId(StringUtils.valueOf(relativityServiceId));
								}
								else if (!previousId.contains(relativityServiceId.toString()))
								{
									session.setRelativityServiceId(
											session.getRelativityServiceId() + ", " + StringUtils.valueOf(relativityServiceId));
								}
							}
						}
						// The maximum keeps the latest end, so a ping dated 4000 arriving after an
						// end at 5000 leaves 5000.
						session.setSessionEndEpoch(Math.max(session.getSessionEndEpoch(), eventInfo.getDate()));
						break;
					}
					utilizationDao.replaceSession(session);
				}
			}
			catch (Exception e)
			{
				LOGGER.error("Cannot handle session event " + eventInfo, e);
			}
		}
	}
}
