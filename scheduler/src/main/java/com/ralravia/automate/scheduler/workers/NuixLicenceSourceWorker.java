/*
 * Keeps one licence source's status current by testing it on a fixed period. A daemon Timer calls
 * run, which starts a separate ping thread and waits on it for at most the configured timeout. If
 * the ping hangs, run interrupts it, so the timer thread is never blocked by it indefinitely. The
 * ping tests the source either through the CLS utilities or, for NMS, through this worker's REST
 * client, then resets the cached list of licence sources. The model is shared with the rest of the
 * application, and its status is reset or set to an error in place here.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.ClsUtils;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.ws.rs.client.Client;

/**
 * Engine licence source worker. Periodically runs a ping thread against the licence source
 */
public class NuixLicenceSourceWorker extends TimerTask implements Closeable {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceWorker.class);
    /**
     * Localized message bundle, used here for the timeout error text.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private SchedulerApplication schedulerApplication;         //!< link to the controller to query for data
    private NuixLicenseSourceModel model;                      //!< Licence source information
    private Client client;				                       //!< Rest client to communicate with the licence source
    /**
     * Holds one permit, so at most one ping cycle from run is in progress; a tick that finds the
     * permit taken is skipped rather than queued.
     */
    Semaphore pingServerSemaphore;                             //!< Semaphore used to control the ping of servers
    protected Timer timer;                                     //!< Internal timer

    /**
     * Replaces the REST client. The previous client is closed first, and a failed close is only
     * logged so that a new client is still built. The client name includes the model id, so the
     * model must be set before this is called. A failed creation is logged, and nothing is thrown
     * to the caller.
     */
    public void initializeClient(){
        try{
            if(client != null){
                client.close();
            }
        }
        catch (Exception e){
            LOGGER.error("Cannot close previous client", e);
        }
        try{
            client = DropwizardRestClientFactory.getClientWithWhitelistValidation(
                            "NuixLicenseSourceWorker-" + model.getId() + "-worker",
                            model.getWhitelistedCertFingerprints(), schedulerApplication, schedulerApplication.getConfiguration()
            );
        }
        catch (Exception e){
            LOGGER.error("Cannot create client", e);
        }
    }


    /**
     * Instantiates a new worker
     * @param schedulerApplication The scheduler application
     * @param licenceSourceModel The licence source information
     */
    public NuixLicenceSourceWorker(SchedulerApplication schedulerApplication, NuixLicenseSourceModel licenceSourceModel){
        this.schedulerApplication = schedulerApplication;
        model = licenceSourceModel;
        initializeClient();
        // The semaphore must exist before scheduling, because a delay of 0 lets the timer call run
        // at once on its own thread.
        pingServerSemaphore = new Semaphore(1);

        // A daemon timer does not keep the JVM alive. The period is read from configuration in
        // milliseconds, and the first run happens immediately.
        timer = new Timer(true);
        timer.schedule(this, 0, schedulerApplication.getConfiguration().getNuixLicensePingInterval());
    }


    /**
     * Implementation of timer thread execution
     */
    @Override
    public void run() {

        // Non-blocking: if the permit is still held, this tick only logs a warning in the else
        // branch.
        boolean lockAvailable = pingServerSemaphore.tryAcquire();
        if(lockAvailable){
            Thread pingServerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Clears a previous ERROR status before each ping, so that the new test
                        // result decides the state.
                        if(model.getStatus().getCode() == State.ERROR){
                            model.getStatus().reset();
                        }
                        pingLicenceSource();
                    }
                    catch (Throwable t){
                        // Catching Throwable logs any failure in the ping, errors included,
                        // instead of letting the thread end silently.
                        LOGGER.error(model + " ping error", t);
                    }
                }
            });
            pingServerThread.setDaemon(true);
            pingServerThread.setName("Engine License Source - ping");
            pingServerThread.start();
            try {
                // Waits at most the configured timeout. For example, with a timeout of 30000 ms
                // and a hung ping, the timer thread is blocked for up to 60000 ms, counting the
                // second wait after the interrupt.
                pingServerThread.join(schedulerApplication.getConfiguration().getNuixLicenseSourceTimeout());
                // if thread has not ended, interrupt it to release all thread locks
                if(pingServerThread.isAlive()){
                    LOGGER.error(model + " ping did not complete");
                    LOGGER.warn(model + " stack trace:");
                    for(StackTraceElement stackTraceElement : pingServerThread.getStackTrace()){
                        LOGGER.warn("\t" + stackTraceElement.toString());
                    }

                    LOGGER.warn(model + " Interrupting");
                    // The interrupt ends the ping only if the running call responds to
                    // interruption; otherwise the daemon thread is left running.
                    pingServerThread.interrupt();

                    // wait for thread to finish
                    pingServerThread.join(schedulerApplication.getConfiguration().getNuixLicenseSourceTimeout());
                    if(pingServerThread.isAlive()){
                        LOGGER.error(model + " ping thread did not interrupt");
                    }
                }
            }
            catch (InterruptedException e) {
                // Reached only if the timer thread itself is interrupted while waiting. The
                // profiles are cleared and the status is replaced with a timeout error.
                LOGGER.error(model + " cannot wait for ping thread to complete", e);
                model.setProfiles(null);
                model.getStatus().reset();
                model.getStatus().setError(iu.getString("Generic.CannotQueryDetails.TimeOut"));
            }

            // Released once the ping thread has finished or been abandoned, so the next tick can
            // start a fresh ping.
            pingServerSemaphore.release();
        }
        else{
            LOGGER.warn(model + " ping lock not available");
        }
    }


    /**
     * Tests the licence source and resets the licence sources cache
     */
    public void pingLicenceSource(){

        // Goes on when there is no status, when the status is not ERROR, or when configuration
        // allows pinging errored sources; after that, only if pinging valid sources is enabled.
        if(model.getStatus() == null || !State.ERROR.equals(model.getStatus().getCode())
                || schedulerApplication.getConfiguration().getPingNuixLicenseIfError()) {
            if(schedulerApplication.getConfiguration().getPingNuixLicenseIfValid()){
                // CLS sources are tested without the REST client, while NMS sources use this
                // worker's whitelist-validated client. Any other source type is not tested, but
                // the cache below is still reset.
                switch (model.getSourceType()) {
                    case CLS:
                        try {
                            ClsUtils.testLicenceSource(model, true);
                        } catch (Exception e) {
                            //already handled
                        }
                        break;

                    case NMS:
                        try {
                            this.schedulerApplication.getNmsUtils().testLicenceSource(model, client, true);
                        } catch (Exception e) {
                            //already handled
                        }
                        break;
                }

                //reset cache to force cache reload on next getLicenseSources request
                ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");
            }
        }
    }

    /**
     * Stops the timer so that the worker is cancelled from the process
     * @throws IOException
     */
    public void close() throws IOException {
        // Cancelling stops future runs only; a ping already in progress is not stopped by it.
        try{
            if(timer != null)
                timer.cancel();
        }
        catch (Exception e){
            LOGGER.warn(model + " cannot cancel timer");
        }
    }

}
