/*
 * Periodically re-checks the Automate licence held in a model and sends webhook events when its
 * error or warning message changes. A daemon timer fires run at the configured ping interval. run
 * lets one ping proceed at a time through a one-permit semaphore, running pingLicence on a
 * separate daemon thread so it can wait a bounded time and interrupt a stuck call. pingLicence
 * converts a legacy licence when needed and then calls validate. validate refreshes licence
 * details from the server when credentials exist, updates the model's status and compares it with
 * the status seen on entry to choose the event.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.AutomateLicenseResource;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.automatelicense.AutomateLicence;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.licence.LicenceFactory;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.event.EventType;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class AutomateLicenceWorker extends TimerTask implements Closeable
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AutomateLicenceWorker.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private SchedulerApplication schedulerApplication;
    private AutomateLicenseResource automateLicenseResource;
    private AutomateLicenceModel model;
    /**
     * One permit: a tick that finds it taken is skipped with a warning rather than queued behind
     * the running ping.
     */
    Semaphore pingServerSemaphore;
    protected Timer timer;

    public AutomateLicenceWorker (SchedulerApplication schedulerApplication, AutomateLicenseResource automateLicenseResource, AutomateLicenceModel model) {
        this.schedulerApplication = schedulerApplication;
        this.automateLicenseResource = automateLicenseResource;
        this.model = model;
        pingServerSemaphore = new Semaphore(1);
        timer = new Timer(true);
        // The first ping starts immediately on construction; close cancels this same timer.
        timer.schedule(this, 0, schedulerApplication.getConfiguration().getAutomateLicensePingInterval());
    }

    /**
     * Replaces the model used by later pings and their log messages; validate works on whatever
     * model is passed to it.
     */
    public void setRampivaLicence(AutomateLicenceModel model)
    {
        this.model = model;
    }

    @Override
    public void run() {
        boolean lockAvailable = pingServerSemaphore.tryAcquire();
        if (lockAvailable) {
            Thread pingServerThread = new Thread (new Runnable (){
                @Override
                public void run() {
                    try{
                        // Only an ERROR status is reset here; a WARNING survives into validate,
                        // where its message is captured for the change check.
                        if(model.getStatus().getCode() == State.ERROR)
                        {
                            model.getStatus().reset();
                        }
                        pingLicence();
                    } catch(Throwable t) {
                        LOGGER.error(model+" ping error", t);
                    }
                }
            });

            pingServerThread.setDaemon(true);
            pingServerThread.setName("Automate Licence - ping");
            pingServerThread.start();

            try {
                // The timer thread blocks at most the configured licence timeout, then checks
                // whether the ping finished.
                pingServerThread.join(schedulerApplication.getConfiguration().getAutomateLicenseTimeout());

                // A still-running ping has its stack logged to show where it is stuck, is
                // interrupted and gets one more timeout period; if it still runs it is only
                // reported.
                if(pingServerThread.isAlive()){
                    LOGGER.error(model+" ping did not complete");
                    LOGGER.warn(model+" stack trace:");
                    for(StackTraceElement stackTraceElement: pingServerThread.getStackTrace()) {
                        LOGGER.warn("\t"+stackTraceElement.toString());
                    }
                    LOGGER.warn(model+" Interrupting");
                    pingServerThread.interrupt();

                    pingServerThread.join(schedulerApplication.getConfiguration().getAutomateLicenseTimeout());
                    if(pingServerThread.isAlive()){
                        LOGGER.error(model+" ping thread did not interrupt");
                    }
                }
            } catch(InterruptedException e) {
                // Reached if the timer thread itself is interrupted while waiting; the model is
                // then marked with a timeout error.
                LOGGER.error(model+" cannot wait for ping thread to complete", e);
                model.getStatus().reset();
                model.getStatus().setError(iu.getString("Generic.CannotQueryDetails.TimeOut"));
            }

            // Released on both the normal and the interrupted path, since the catch does not
            // rethrow.
            pingServerSemaphore.release();
        } else {
            LOGGER.warn(model+" ping lock not available");
        }
    }

    public void pingLicence () {
        // Converts a legacy licence only while no licence info exists, so this happens once per
        // model, and tells the resource the licence changed.
        if(model.getLegacyLicence()!= null && model.getLicenceInfo()== null)
        {
            LicenceInfo licenceInfo = LicenceFactory.getInstance().convertToLicenseInfo(model.getLegacyLicence());
            model.setLicenceInfo(licenceInfo);
            automateLicenseResource.trackLicenseUpdated();
        }

        validate(model, true, true);
    }


    /**
     * With credentials but no info, it fetches info and sets an error from the exception or the
     * licence check. With info and forceRefresh, it flags any problem in the current info, then
     * fetches fresh info and recomputes, warning on fetch failure. With info and no forceRefresh,
     * the status is untouched. Without credentials, only local info is judged. A null model does
     * nothing.
     */
    public void validate(AutomateLicenceModel model, boolean forceRefresh, boolean triggerEvents)
    {
        if(model!=null)
        {
            // Captured before any change so events fire only on a new message: WARNING "A" ending
            // as WARNING "A" sends nothing, while WARNING "B" sends a warning event.
            String previousWarning = "";
            String previousError = "";
            if (model.getStatus().getCode() == State.WARNING)
            {
                previousWarning = model.getStatus().getMessage();
            }
            else if (model.getStatus().getCode() == State.ERROR)
            {
                previousError = model.getStatus().getMessage();
            }

            if (model.getCredentials() != null)
            {
                if (model.getLicenceInfo()==null)
                {
                    String errorMessage = null;
                    try
                    {
                        LicenceInfo licenceInfo = LicenceFactory.getInstance().getServerLicenseInfo(model.getCredentials(), ModuleType.SCHEDULER_STANDARD);
                        model.setLicenceInfo(licenceInfo);
                        automateLicenseResource.trackLicenseUpdated();
                        errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(model.getLicenceInfo());
                    } catch(IOException e) {
                        LOGGER.warn("Cannot get Automate license from credentials", e);
                        errorMessage = ExceptionUtils.getExceptionPrintableMessage(e);
                    }

                    model.getStatus().reset();
                    if (errorMessage != null)
                    {
                        model.getStatus().setError(errorMessage);
                    }
                }
                else if (forceRefresh)
                {
                    // The current info is checked before the server call, so a known problem is
                    // shown even if the refresh below fails.
                    String errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(
                            model.getLicenceInfo());
                    if (errorMessage != null)
                    {
                        model.getStatus().reset();
                        model.getStatus().setError(errorMessage);
                    }

                    try
                    {
                        LicenceInfo licenceInfo = LicenceFactory.getInstance().getServerLicenseInfo(model.getCredentials(), ModuleType.SCHEDULER_STANDARD);
                        model.setLicenceInfo(licenceInfo);
                        automateLicenseResource.trackLicenseUpdated();

                        errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(
                                model.getLicenceInfo());
                        model.getStatus().reset();
                        if (errorMessage != null)
                        {
                            model.getStatus().setError(errorMessage);
                        }
                    } catch (IOException e)
                    {
                        LOGGER.warn("Cannot get Automate license from credentials", e);
                        // A failed refresh keeps the previous licence info and does not reset the
                        // status, so the warning is added to whatever was set just above.
                        model.getStatus().setWarningMessage(iu.getFormattedString(
                                "Licence.Warning.CannotUpdateLicense",
                                ExceptionUtils.getExceptionPrintableMessage(e)));
                    }
                }
            }
            else
            {
                String errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(model.getLicenceInfo());
                model.getStatus().reset();
                if (errorMessage != null)
                {
                    model.getStatus().setError(errorMessage);
                }
            }

            // Events need both the flag and a webhook worker; the payload is the model viewed with
            // system-user permissions plus the current diagnostic level and key ID.
            if(triggerEvents && schedulerApplication.getWebhookWorker()!= null)
            {
                AutomateLicence eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), model);
                eventResult.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
                eventResult.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());

                try
                {
                    if (model.getStatus().getCode() == State.ERROR)
                    {
                        String currentError = model.getStatus().getMessage();
                        if (!currentError.equals(previousError))
                        {
                            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTOMATE_LICENSE_ERROR, eventResult);
                        }
                    }
                    else if (model.getStatus().getCode() == State.WARNING)
                    {
                        String currentWarning = model.getStatus().getMessage();
                        if (!currentWarning.equals(previousWarning))
                        {
                            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTOMATE_LICENSE_WARNING, eventResult);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Event failures are logged and not passed on, so a webhook problem cannot
                    // fail the ping.
                    LOGGER.error("Cannot trigger event", e);
                }
            }
        }
    }

    /**
     * Stops further runs by cancelling the timer; a ping thread already started is not stopped by
     * this.
     */
    @Override
    public void close () throws IOException {
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch(Exception e) {
            LOGGER.warn(model+" cannot cancel timer");
        }
    }
}
