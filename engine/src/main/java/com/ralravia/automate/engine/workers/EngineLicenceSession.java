/*
 * Specializes a Nuix licence session for an engine job worker. Its trackEvent and trackConsumption
 * methods pass each event and each consumption record to the JobWorker given at construction. The
 * session start event gets extra properties: the worker's job id and a remote flag. Tracking
 * failures are swallowed by empty handlers, and retrying earlier failed events is switched off.
 * Both tracking methods are synchronized on the session, so records from concurrent callers reach
 * the worker one at a time.
 */
package com.ralravia.automate.engine.workers;

import com.ralravia.automate.utils.licence.services.Credentials;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.Product;
import com.ralravia.automate.utils.licence.services.Type;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Key;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.workflow.core.licence.NuixLicenceSession;

import java.io.IOException;

import nuix.Licence;

public class EngineLicenceSession extends NuixLicenceSession {

	private static final LoggerWrapper LOGGER = LogManagerUtils
			.getLogger(EngineLicenceSession.class);
	//~ Instance fields ------------------------------------------------------------------------------------------------
	private JobWorker jobWorker;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public EngineLicenceSession(JobWorker jobWorker,
                                LicenceInfo licenceInfo,
                                Licence nuixLicence,
                                Product product,
                                String productVersion,
                                String nuixVersion,
                                Key key,
                                DiagnosticLevel diagnosticLevel) {
        // A freshly constructed Credentials object is passed up, rather than credentials from the
        // caller.
        super(new Credentials(),
            licenceInfo,
            nuixLicence,
            product,
            productVersion,
            nuixVersion,
            key,
            diagnosticLevel);
        
        // jobWorker must be non-null, because getSessionStartEvent and both tracking methods
        // dereference it without a check.
        this.jobWorker = jobWorker;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    public EventInfo getSessionStartEvent() {
        // Properties are added to the parent's event map in place, so whatever the parent already
        // put there is kept.
        EventInfo eventInfo = super.getSessionStartEvent();

        // Include any extra info we may have
        if (jobWorker.getModel().getId() != null) {
        	// For example, a model id of 42 yields the property jobId=42, while a null id adds no
        	// key at all.
        	eventInfo.getProperties().put("jobId", jobWorker.getModel().getId());
		}

        // Mark the session as remote when the engine only acts as a worker agent
        if (jobWorker.getEngine() != null && jobWorker.getEngine().getWorkerAgentOnly()) {
        	// getEngine is checked for null first; when the flag is false, no remote key is added,
        	// rather than remote=false.
        	eventInfo.getProperties().put("remote", true);
		}

        return eventInfo;
    }

    protected void handleFailedEventTracking(EventInfo eventInfo,
                                             Exception tex) {
    	// Failed event tracking is ignored.
    }

    protected void handleFailedConsumptionTracking(Consumption consumption,
                                                   Exception tex) {
    	// Failed consumption tracking is ignored.
    }

    protected void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords,
                                                   Exception e) {
    	// Failed utilization tracking is ignored.
    }

    /**
     * Returning false turns off retrying of earlier failed events, which matches the empty failure
     * handlers above.
     */
    protected boolean retryTrackingPreviouslyFailedEvents() {
        return false;
    }

	@Override
	protected synchronized void trackEvent(EventInfo eventInfo) throws IOException {
		// The "Session End" event is not passed on to the job worker
		if (eventInfo.getType() != Type.SESSION_END) {
			// Every other type, including the enriched start event, goes to the worker, and an
			// IOException from the worker propagates to the caller.
			jobWorker.addSessionEventInfo(eventInfo);
		}
	}

	@Override
	protected synchronized void trackConsumption(Consumption consumption) throws IOException {
		// Unlike trackEvent, there is no filtering here: every consumption record goes to the
		// worker.
		jobWorker.addConsumption(consumption);
	}

}
