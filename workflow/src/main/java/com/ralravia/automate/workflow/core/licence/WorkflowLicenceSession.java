/*
 * Keeps licence-server traffic from being lost. When a session event, consumption or utilization
 * record cannot be sent, it is serialized encrypted into the factory's "cache" folder under a name
 * whose marker ("#S…", "#CE", "#U") tells its kind. retryTrackingPreviouslyFailedEvents later
 * reads each marked file back, resends it and deletes it once sent. The constructor links the
 * session into its ExecutionContext, and onBeforePing uses that context to close the session once
 * the engine licence can no longer be read.
 */
package com.ralravia.automate.workflow.core.licence;

import com.ralravia.automate.utils.licence.services.Credentials;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.Product;
import com.ralravia.automate.utils.licence.services.SerializerUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Key;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import javax.ws.rs.core.GenericType;

import nuix.Licence;

public abstract class WorkflowLicenceSession extends NuixLicenceSession {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowLicenceSession.class);
    private SerializerUtils serializerUtils;
    /**
     * Read by onBeforePing to reach the engine utilities; may be null there, which skips the
     * licence check.
     */
    private ExecutionContext executionContext;

    public WorkflowLicenceSession(ExecutionContext executionContext, Credentials credentials
            , LicenceInfo licenceInfo
            , Licence nuixLicence
            , Product product, String productVersion
            , String nuixVersion
            , Key key, DiagnosticLevel diagnosticLevel) {
        super(credentials, licenceInfo, nuixLicence, product, productVersion, nuixVersion, key, diagnosticLevel);
        this.executionContext = executionContext;
        // Back-reference so code holding the execution context can reach this session;
        // executionContext must be non-null here because it is dereferenced.
        this.executionContext.licenceSession = this;
        // One instance writes the cache files in the three failure handlers and reads them back in
        // the retry method.
        this.serializerUtils = new SerializerUtils();
    }

    /**
     * Logs a warning only when a REST client exists, but caches the event either way so it can be
     * resent later.
     */
    protected void handleFailedEventTracking(EventInfo eventInfo, Exception e) {
        if (this.getServerRestClient() != null) {
            LOGGER.warn("Cannot send " + eventInfo, e);
        }

        // The folder is looked up from the factory on every call, the same location the retry
        // method scans.
        Path eventsFolderPath = Paths.get(NuixLicenceFactory.getInstance().getLocation("cache"));
        File eventsFolder = eventsFolderPath.toFile();

        // Make sure the folder/location exists
        if (!eventsFolder.exists()) {
            // mkdirs also creates any missing parent folders.
            eventsFolder.mkdirs();
        }


        // And cache the failed event info for later, using a shortened filename
        String filename = eventInfo.getSessionId() + "#" + eventInfo.getType();
        // A null or empty sub-session id adds no third part; e.g. session "abc", type
        // SESSION_PING, sub-session "x" gives "abc#SESSION_PING#x", shortened below to "abc#SP#x".
        if (eventInfo.getSubSessionId() != null && eventInfo.getSubSessionId().length() > 0) {
            filename += "#" + eventInfo.getSubSessionId();
        }
        //  We replace long strings with shorter ones
        filename = filename.replace("SESSION_START", "SS");
        // Every shortened type starts with "S", so each event file name contains "#S", the marker
        // the retry method matches; a second failure with the same session, type and sub-session
        // overwrites the earlier file.
        filename = filename.replace("SESSION_PING", "SP");
        filename = filename.replace("SESSION_END", "SE");
        filename = filename.replace("SESSION_METRICS", "SM");

        // The "session" label must match the one passed when the file is deserialized in the retry
        // method.
        try {
            //  Serialize and encrypt the session information in the cache folder
            this.serializerUtils.serializeEncrypted("session", eventInfo, eventsFolderPath.resolve(filename));
        } catch (IOException ex) {
            LOGGER.error("Cannot track failed event " + eventInfo, e);
        }
    }

    /**
     * Each failure gets a fresh random UUID name, so cached consumption files never overwrite each
     * other; the "#CE" suffix routes them in the retry method.
     */
    protected void handleFailedConsumptionTracking(Consumption consumption, Exception e) {
        if (this.getServerRestClient() != null) {
            LOGGER.warn("Cannot send " + consumption, e);
        }

        Path eventsFolderPath = Paths.get(NuixLicenceFactory.getInstance().getLocation("cache"));
        File eventsFolder = eventsFolderPath.toFile();

        // Make sure the folder/location exists
        if (!eventsFolder.exists()) {
            eventsFolder.mkdirs();
        }


        // And cache the failed consumption info for later
        String filename = UUID.randomUUID() + "#CE";

        try {
            //  Serialize and encrypt the consumption information in the cache folder
            this.serializerUtils.serializeEncrypted("consumption", consumption, eventsFolderPath.resolve(filename));
        } catch (IOException ex) {
            LOGGER.error("Cannot track failed consumption " + consumption, e);
        }
    }

    /**
     * The file is named after the records' id, so caching the same records again replaces the
     * earlier file.
     */
    protected void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords, Exception e) {
        if (this.getServerRestClient() != null) {
            LOGGER.warn("Cannot send utilization records " + utilizationRecords, e);
        }

        Path eventsFolderPath = Paths.get(NuixLicenceFactory.getInstance().getLocation("cache"));
        File eventsFolder = eventsFolderPath.toFile();

        // Make sure the folder/location exists
        if (!eventsFolder.exists()) {
            eventsFolder.mkdirs();
        }


        // And cache the failed utilization records for later
        String filename = utilizationRecords.getId() + "#U";

        try {
            //  Serialize and encrypt the utilization records in the cache folder
            this.serializerUtils.serializeEncrypted("utilization", utilizationRecords, eventsFolderPath.resolve(filename));
        } catch (IOException ex) {
            LOGGER.error("Cannot track failed utilization records " + utilizationRecords, e);
        }
    }

    /**
     * Returns true when at least one cached file was resent and deleted; files that fail to send
     * or to read stay for the next call, and a missing folder gives false.
     */
    protected boolean retryTrackingPreviouslyFailedEvents() {
        boolean trackedEvents = false;

        // Look for EventInfo files to track from previous runs in the cache folder
        File eventsFolder = new File(NuixLicenceFactory.getInstance().getLocation("cache"));
        if (eventsFolder.exists()) {
            // Names are tested for "#S", then "#U", then "#CE", so the first matching marker
            // decides the branch; names with none of them are left untouched.
            for (File f : eventsFolder.listFiles()) {

                // Deal with session/event files
                if (f.getName().contains("#S")) {
                    try {

                        //  Deserialize and decrypt the information in the cache folder
                        EventInfo eventInfo = this.serializerUtils.deserializeEncrypted("session", Paths.get(f.getAbsolutePath()), new GenericType<EventInfo>() {
                        });

                        // Try to track this event
                        final boolean success = this.tryTrackEvent(eventInfo, false);
                        // Deleting only on success keeps the file for another attempt when sending
                        // fails.
                        if (success) {
                            trackedEvents = true;
                            f.delete();
                        }

                    } catch (Exception e) {
                        // Read or send errors are logged only at debug level and the file is kept.
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Cannot handle cached event " + f.getName());
                        }
                    }
                } else if (f.getName().contains("#U")) {
                    try {
                        //  Deserialize and decrypt the information in the cache folder
                        UtilizationRecords utilizationRecords = this.serializerUtils.deserializeEncrypted("utilization", Paths.get(f.getAbsolutePath()), new GenericType<UtilizationRecords>() {
                        });

                        // Try to track this group of utilization records
                        final boolean success = this.tryTrackUtilizationRecords(utilizationRecords, false);
                        if (success) {
                            trackedEvents = true;
                            f.delete();
                        }


                    } catch (Exception e) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Cannot handle cached event " + f.getName());
                        }
                    }

                } else if (f.getName().contains("#CE")) {

                    // Consumption files are read with the same "consumption" label they were
                    // written with.
                    try {
                        //  Deserialize and decrypt the information in the cache folder
                        UtilizationRecords utilizationRecords = this.serializerUtils.deserializeEncrypted("consumption", Paths.get(f.getAbsolutePath()), new GenericType<UtilizationRecords>() {
                        });

                        // Try to track this group of utilization records
                        final boolean success = this.tryTrackUtilizationRecords(utilizationRecords, false);
                        if (success) {
                            trackedEvents = true;
                            f.delete();
                        }

                    } catch (Exception e) {
                        // Ignore the error
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Cannot handle cached event " + f.getName());
                        }
                    }
                }
            }
        }


        return trackedEvents;
    }

    /**
     * With no context or no utilities nothing is checked; otherwise a null licence, or an
     * exception while reading it, closes the session.
     */
    protected void onBeforePing() {
        if( this.executionContext != null ){
            if( this.executionContext.nuixUtilities != null ){
                boolean licenseInvalid = false;
                try{
                    if( this.executionContext.nuixUtilities.getLicence() == null ){
                        licenseInvalid = true;
                    }
                } catch(Exception e){
                    //  A failure to read the licence counts as invalid
                    licenseInvalid = true;
                }

                if( licenseInvalid ){
                    LOGGER.info("Engine License because invalid, stopping Automate session");
                    // Closing here ends this session before the ping goes ahead.
                    this.close();
                }
            }
        }
    }
}
