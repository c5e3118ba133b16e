package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.HeadersCaptureInterceptor;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.webhook.Webhook;
import com.ralravia.automate.utils.models.api.webhook.WebhookCall;
import com.ralravia.automate.utils.models.api.webhook.WebhookEvent;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.xml.bind.DatatypeConverter;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Timer task that delivers webhook events. Every second it tries each pending event again until a
 * call succeeds, the webhook is found missing or inactive, or the attempt limit disables the
 * webhook.
 */
public class WebhookWorker extends TimerTask {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WebhookWorker.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private SchedulerApplication schedulerApplication ;
    private Timer timer;
    /**
     * Events still waiting for a successful call. The timer thread, callers of triggerEvent and
     * the per-call threads all use it, so every change outside the constructor synchronizes on the
     * set itself.
     */
    private Set<WebhookEvent> unsatisfiedEvents = new HashSet<>() ;

    // Webhook-compliant time format
    private static final DateTimeFormatter RFC1123_DATE_TIME_FORMATTER =
            DateTimeFormat
                .forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'")
                .withZoneUTC()
                .withLocale(Locale.US);

    /**
     * Pending events are reloaded before the timer starts, so events left unfinished by an earlier
     * run resume their retries. The set is filled without locking because no other thread can see
     * it yet.
     */
    public WebhookWorker( SchedulerApplication schedulerApplication ) {
        this.schedulerApplication = schedulerApplication;

        // Load all events in the system that have pending/incomplete calls and schedule them for attempts
        Map< String, List< WebhookEvent > > webhooksEvents = schedulerApplication.getWebhookResource().getWebhookEvents();
        for ( List< WebhookEvent > webhookEvents : webhooksEvents.values() ) {
            for ( WebhookEvent webhookEvent : webhookEvents ) {
                // Events in ERROR have already given up and are skipped. An event is reloaded only
                // if it has calls, its last call failed, and that call's attempt number is below
                // the disable limit. An event with no calls at all is not reloaded.
                if ( !webhookEvent.getStatus().getCode().equals( State.ERROR ) ) {
                    List<WebhookCall> calls = webhookEvent.getCalls();
                    if ( calls != null && calls.size() > 0 ) {
                        WebhookCall lastCall = calls.get( calls.size() - 1 );
                        if ( !lastCall.isSuccessful() ) {
                            int attemptNumber = lastCall.getAttemptNumber();
                            if ( attemptNumber < schedulerApplication.getConfiguration().getDisableWebhookAfterFailedCallbacks() ) {
                                unsatisfiedEvents.add( webhookEvent );
                                LOGGER.info( "Detected incomplete Webhook Event " + webhookEvent.getTriggerType() + " " + webhookEvent.getId() + " call #" + attemptNumber );
                            }
                        }
                    }
                }
            }
        }

        // Daemon timer whose first run is after 1 s and then every 1 s. This worker is the task
        // itself, so it can be scheduled only this once.
        timer = new Timer( true );
        timer.schedule( this, 1000, 1000 );
    }

    /**
     * Strips sensitive fields from the payload before it is serialized. A JobDetailsModel is
     * rebuilt into a new object before its key id is cleared. A UserPermissionModel is changed in
     * place, so the caller's object loses its permissions too.
     */
    private Object cleanUpRampivaObjects( Object eventObject ) {
        Object finalEvent = eventObject;
        if ( eventObject instanceof com.ralravia.automate.utils.models.internal.job.JobDetailsModel ) {
            // Remove sensitive information from the event object such as session parameters key ID
            JobDetailsModel jobDetailsModel = new JobDetailsModel( (JobDetailsModel) eventObject, true, false );
            jobDetailsModel.getSettings().setSessionParametersKeyId(null);
            finalEvent = jobDetailsModel;
        }

        if ( finalEvent instanceof UserPermissionModel ) {
            UserPermissionModel userPermissionModel = (UserPermissionModel) finalEvent;
            userPermissionModel.setUserPermissions( null );
            finalEvent = userPermissionModel;
        }

        return finalEvent;
    }

    /**
     * Trigger Webhooks with event and object (Automate models, payload propagated to target system) and by user
     */
    public void triggerEvent( EventType.Type eventType, Object eventObject, String triggeredByUser ) {
        // Set only when an active webhook subscribes to this event type. It decides whether the
        // shutdown drain below runs.
        boolean eventMatchesWebhook = false ;

        Object cleanObject = cleanUpRampivaObjects(eventObject);

        // Iterates a copy of the registrations. Each matching webhook gets its own WebhookEvent
        // with its own id.
        ArrayList<Webhook> webhooks = new ArrayList<>( schedulerApplication.getWebhookResource().getWebhooks() );
        for ( Webhook webhook : webhooks ) {
            // A null active flag counts as inactive, and a null trigger list matches no event.
            if ( webhook == null || webhook.getActive() == null || !webhook.getActive() ) {
                continue;
            }

            if ( webhook.getTriggers() == null || !webhook.getTriggers().contains( eventType ) ) {
                continue;
            }

            eventMatchesWebhook = true;

            triggerEventOnWebhook( webhook, eventType, cleanObject, triggeredByUser );
        }

        // On scheduler stop the timer may not run again, so pending events are tried inline.
        // Backoff still applies, so events still waiting are not sent. Calls run on non-daemon
        // threads, and the 500 ms sleep gives them time to start before shutdown goes on.
        if ( eventMatchesWebhook && eventType.equals( EventType.Type.SERVICE_SCHEDULER_STOPPED ) ) {
            // When handling the scheduler stopped, attempt to process the remaining callbacks inline while the system waits
            LOGGER.info( "Processing webhook events before closing" );
            handleEventCalls();

            LOGGER.info( "Waiting for events" );
            try {
                Thread.sleep( 500 );
            } catch (InterruptedException e) {
                LOGGER.warn("Cannot wait", e);
            }
        }
    }

    /**
     * Trigger Webhooks with event and object (Automate models, payload propagated to target system) by service
     * Here the user for the "triggered by" fields of the triggered event is System
     */
    public void triggerEvent( EventType.Type eventType, Object eventObject ) {
        triggerEvent( eventType, eventObject, BuiltInPrincipalIdentifiers.SYSTEM_USER.toString() );
    }

    /**
     * Only creates, registers and queues the event. The first call is sent by the next timer tick.
     */
    private void triggerEventOnWebhook( Webhook webhook, EventType.Type eventType, Object eventObject, String triggeredByUser ) {
        WebhookEvent event = new WebhookEvent();
        event.setId( UidUtils.getRandom() );
        event.setTriggeredByUser(triggeredByUser);
        event.setTriggerType( eventType );
        event.setWebhookId( webhook.getId() );

        // Set event time to the moment the event is triggered (to be sent in request headers)
        // Webhooks are triggered asynchronously, however this occurs before the request is triggered
        event.setEpoch( DateTime.now().getMillis() ); // Timestamp of the event in milliseconds

        // eventObject must not be null, because getClass below would throw. The body is serialized
        // once, so every retry sends the same JSON and the same HMAC.
        event.setBody( SerializationUtils.toJson( eventObject ) );
        event.setObjectType( eventObject.getClass().getSimpleName() );

        event.setStatus( new Status() );
        event.getStatus().resetOkMessage( "" );

        List< WebhookCall > calls = new ArrayList<>();
        event.setCalls( calls );

        LOGGER.info( webhook.toString() + " triggered by event " + eventType + " " + event.getId() );

        // Register the event with the webhook resource
        schedulerApplication.getWebhookResource().addWebhookEvent( webhook.getId(), event );

        // Keep the event in a list of pending events, in case we need to reattempt it in case of failure
        synchronized ( unsatisfiedEvents ) {
            unsatisfiedEvents.add(event);
        }
    }

    /**
     * Loops over a snapshot because handleEvent removes events from the set during the loop.
     * Holding the lock makes triggerEvent and the call threads' removals wait, but never for an
     * HTTP call, because those run on their own threads.
     */
    private void handleEventCalls() {
        synchronized ( unsatisfiedEvents ) {
            for ( WebhookEvent event : new ArrayList<>( unsatisfiedEvents ) ) {
                handleEvent( event );
            }
        }
    }

    // Check if there is any in-progress call for this event (and all of its attemps so far), if there is return (wait).
    // If there isn't, send out next call according to frequency for this attempt (do not send next call without waiting)
    private void handleEvent( WebhookEvent event ) {
        List< WebhookCall > calls = event.getCalls();
        Webhook webhook = schedulerApplication.getWebhookResource().getWebhookRegistration( event.getWebhookId() );
        // An event whose webhook is gone or inactive is dropped from retrying, and its status is
        // left as it is. The lock is already held by handleEventCalls.
        if ( webhook == null || webhook.getActive() == null || !webhook.getActive() ) {
            unsatisfiedEvents.remove(event);
            return;
        }

        WebhookCall lastCall = null;
        if ( calls != null && calls.size() > 0 ) {
            lastCall = calls.get(calls.size() - 1);
            // While the last call is still in flight no new attempt is made, so each event has at
            // most one call at a time.
            if ( lastCall.isInProgress() ) {
                return;
            }
        }

        // The first call has no wait. Each later attempt waits base * 2^(attempt - 1) ms from the
        // previous call's request time. Example: base 1000, attempt 3 is sent no sooner than 4000
        // ms after attempt 2 started.
        int attemptNumber = 1;
        if (lastCall != null) {
            attemptNumber = lastCall.getAttemptNumber() + 1;

            // Calculate difference in milliseconds between this moment and when last call started
            long millisPassed = DateTime.now( DateTimeZone.UTC ).getMillis() - lastCall.getRequestEpoch();

            // This is the expected time in milliseconds to wait until trigerring the next retry for this webhook
            long baseFrequency = schedulerApplication.getConfiguration().getWebhookInitialDelayOnFailure();
            long exponentialBackOffInterval = (long) ( baseFrequency * Math.pow( 2, attemptNumber - 1 ) );

            if ( millisPassed < exponentialBackOffInterval ) {
                return;
            }
        }

        // The call is appended before its thread starts, so the next tick already finds it as the
        // last call.
        WebhookCall call = new WebhookCall();
        call.setAttemptNumber( attemptNumber );

        if ( calls == null ) {
            calls = new ArrayList<>();
            event.setCalls( calls );
        }
        calls.add( call ) ;

        // Up until here no exception will be thrown, as the calling code just checks whether there is a pending call to be attempted
        // All errors and any remaining logic regarding the attempt should be dealt with afterwards in a separate thread
        // as it is possible that the service being called to takes long to respond.
        call.setId( UidUtils.getRandom() ); // Send on X-Request-Id
        // Effectively final copy for the lambda.
        int finalAttemptNumber = attemptNumber;
        Thread startTriggerThread = new Thread( () -> {
            try {
                // This time is where the backoff for the next attempt is measured from.
                call.setRequestEpoch( DateTime.now().getMillis() ); // Timestamp of the request in milliseconds

                // Prepare the request object
                String postBody = event.getBody();
                RequestBody requestBody = RequestBody.create( MediaType.parse( "application/json" ), postBody );

                String username = "N/A";
                if ( event.getTriggeredByUser() != null ) {
                    username = event.getTriggeredByUser() ;
                }

                // The HMAC covers exactly the body sent, keyed with this webhook's signature key.
                // The event time, epoch and id are the same on every retry. X-Request-Id and
                // X-Attempt-Number change with each call.
                Request request = new Request.Builder()
                        .url( webhook.getCallbackAddress() )
                        .post( requestBody )
                        .header( "X-Event-Type", event.getTriggerType().toString() )
                        .header( "X-Object-Type", event.getObjectType() )
                        .header( "X-Event-Time", RFC1123_DATE_TIME_FORMATTER.print( new DateTime( event.getEpoch(), DateTimeZone.UTC ) ) )
                        .header( "X-Event-Epoch", "" + event.getEpoch() ) // Timestamp of the event, set in this object (triggered by Automate)
                        .header( "X-Event-Id", event.getId() ) // ID of the event, set in this object (triggered by Automate)
                        .header( "X-Triggered-By", username ) // Username of the user that triggered the event
                        .header( "X-Hook-Id", webhook.getId() ) // Identifier of the webhook registered in this instance
                        .header( "X-Request-Id", call.getId() ) // Identifier of this call generated at time of triggering webhook
                        .header( "X-Hmac-Sha512", SecurityUtils.computeHmacHex( postBody, webhook.getSignatureKey() ) )
                        .header( "X-Attempt-Number", "" + call.getAttemptNumber() ) // Number of the attempt tried by the current triggering thread
                        .header( "User-Agent", "Automate " + VersionResources.getVersion() )
                        .build();

                LOGGER.info( "Webhook Event " + event.getTriggerType() + " " + event.getId() + " call #" + call.getAttemptNumber() + " attempt");

                // If the licence check throws, the call is recorded in the catch below as a 599
                // failure and counts toward the disable limit. Licence-error events skip the check
                // so that they can still be delivered.
                if ( !event.getTriggerType().equals( EventType.Type.AUTOMATE_LICENSE_ERROR ) ) {
                    schedulerApplication.getLicenceUtils().assertModuleLicensed( ModuleType.API_ADVANCED );
                }

                // Entries are trimmed and lower-cased, and blank or null ones are ignored. If no
                // entries are left, the default CA validation is used.
                Set<String> fingerprints = new HashSet<>();
                if ( webhook.getWhitelistedCertFingerprints() != null ) {
                    for (String fingerprint : webhook.getWhitelistedCertFingerprints() ) {
                        if ( fingerprint == null || fingerprint.trim().length() <= 0 ) {
                            continue;
                        }
                        fingerprints.add(fingerprint.trim().toLowerCase());
                    }
                }

                // Create a custom client for this Webhook
                OkHttpClient client ;
                if ( fingerprints.size() == 0 ) {
                    // Validation with CA cert bundle
                    client = new OkHttpClient.Builder()
                            .addNetworkInterceptor( new HeadersCaptureInterceptor( call ) )
                            .build();
                } else {

                    // The same trust manager goes to the SSL context and to OkHttp's
                    // sslSocketFactory.
                    X509TrustManager trustManager = DropwizardRestClientFactory.getTrustManager(fingerprints);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{trustManager}, null);
                    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                    client = new OkHttpClient.Builder()
                            .sslSocketFactory(sslSocketFactory, trustManager)
                            .addNetworkInterceptor( new HeadersCaptureInterceptor( call ) )
                            .hostnameVerifier( (hostname, session) -> {
                                try {
                                    Certificate[] certificates = session.getPeerCertificates();
                                    Certificate certificate = certificates[certificates.length - 1];
                                    // Lower-case hex SHA-256 of the encoded last certificate of
                                    // the chain, the same case as the whitelist entries.
                                    String certificateFingerprint = DatatypeConverter.printHexBinary(
                                            MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()) ).toLowerCase() ;
                                    LOGGER.info( "Verifying host " + hostname + " with certificate " + certificateFingerprint );
                                    return true;
                                } catch (SSLPeerUnverifiedException | NoSuchAlgorithmException | CertificateEncodingException e) {
                                    return false;
                                }
                            })
                            .build();
                }

                Call webCall = client.newCall( request );

                // Dispatch the call and read the response or time out with exception
                schedulerApplication.getWebhookResource().persistWebhookEvent(event);
                // Blocks this thread until a response arrives or the request throws; anything
                // thrown is recorded by the catch below.
                Response response = webCall.execute();

                call.setResponseEpoch( response.receivedResponseAtMillis() );
                call.setResponseStatus( response.code() );

                // Serialize headers
                StringBuilder stringBuilder = new StringBuilder();
                Headers headers = response.headers();
                // One line per distinct header name. For a repeated header only its last value is
                // kept.
                for ( String headerName : headers.names() ) {
                    if ( stringBuilder.length() > 0 ) {
                        stringBuilder.append("\n");
                    }

                    stringBuilder.append( headerName );
                    stringBuilder.append( ": " );
                    stringBuilder.append ( headers.get( headerName ) );
                }
                call.setResponseHeaders( stringBuilder.toString() );
                call.setResponseBody( response.body().string() );

                if ( call.isSuccessful() ) {
                    LOGGER.info("Webhook Event " + event.getTriggerType() + " " + event.getId() + " call #" + call.getAttemptNumber() + " response HTTP/" + call.getResponseStatus() );
                } else {
                    LOGGER.error("Webhook Event " + event.getTriggerType() + " " + event.getId() + " call #" + call.getAttemptNumber() + " response HTTP/" + call.getResponseStatus() );
                }
            } catch ( Throwable t ) {

                // After a handshake failure, a second GET is made to the same address through a
                // client whose whitelist holds only the entry "Invalid". If it throws, its message
                // is added to this call's record. A response, if there is one, is closed.
                Exception certificateFingerprintException = null;
                if ( t instanceof SSLHandshakeException ) {
                    // Capture a certificate's fingerprint if this call fails with this exception
                    HashSet<String> dummyFingerprints = new HashSet<>() ;
                    dummyFingerprints.add("Invalid");

                    javax.ws.rs.core.Response certificateResponse = null;
                    try {
                        Client dummyClient = DropwizardRestClientFactory.getClientWithWhitelistValidation(
                                "Webhook-" + webhook.getId() + "-dummyFingerprint",
                                dummyFingerprints,
                                schedulerApplication,
                                schedulerApplication.getConfiguration() );

                        WebTarget webTarget = dummyClient.target( webhook.getCallbackAddress() );

                        Invocation.Builder invocationBuilder =  webTarget.request( "application/json" );
                        certificateResponse = invocationBuilder.get();

                    } catch (Exception ex) {
                        certificateFingerprintException = ex;
                    } finally {
                        if ( certificateResponse != null ) {
                            certificateResponse.close();
                        }
                    }
                }

                // Record the failure with status 599
                call.setResponseEpoch( DateTime.now().getMillis() );
                // 599 marks a call that got no usable HTTP response. The check below relies on it
                // to keep the exception text as the warning.
                call.setResponseStatus(599);

                String exceptionMessage = ExceptionUtils.getExceptionPrintableMessage( t ) +
                        ( certificateFingerprintException != null ? ", " + certificateFingerprintException.getLocalizedMessage() : "" );
                // Example: "Handshake failed., details" becomes "Handshake failed, details".
                exceptionMessage = exceptionMessage.replace( "., ", ", " ) ;

                // The body joins the two messages with a newline instead of a comma.
                String exceptionBody = ExceptionUtils.getExceptionPrintableMessage( t ) +
                        ( certificateFingerprintException != null ? "\n" + certificateFingerprintException.getLocalizedMessage() : "" );

                call.setResponseBody( exceptionBody );

                event.getStatus().setWarningMessage( exceptionMessage );

                LOGGER.error("Webhook Event " + event.getTriggerType() + " " + event.getId() + " call #" + call.getAttemptNumber() + " failed", t );
                if ( certificateFingerprintException != null ) {
                    LOGGER.error( certificateFingerprintException.getLocalizedMessage() );
                }
            }

            // Even if there was an exception and there response is null it cannot be considered as successful
            if ( !call.isSuccessful() ) {
                // An HTTP error status replaces the warning with a message naming the code. For
                // 599 the exception text set above stays.
                if ( call.getResponseStatus() != 599 ) {
                    event.getStatus().setWarningMessage( iu.getFormattedString( "WebhookCall.Message.ErrorResponse", "" + call.getResponseStatus() ) );
                }

                // With a limit of 5, the fifth failed call disables the webhook. The event's ERROR
                // status also keeps it from being reloaded at start.
                if ( finalAttemptNumber >= schedulerApplication.getConfiguration().getDisableWebhookAfterFailedCallbacks() ) {
                    // Disable webhook and set it as error
                    LOGGER.error("Disabling " + webhook.toString() + " due to " + finalAttemptNumber + " failed attempts");
                    event.getStatus().setError( iu.getString( "WebhookCall.Message.GiveUp" ) );
                    schedulerApplication.getWebhookResource().failWebhook( webhook.getId() );
                } else {
                    // Set webhook to warning state
                    schedulerApplication.getWebhookResource().setWebhookWarning( webhook.getId() );
                }
            } else {
                // Cleanups
                event.getStatus().resetOkMessage( "" );
                // Only a success removes the event from retrying.
                synchronized ( unsatisfiedEvents ) {
                    unsatisfiedEvents.remove( event );
                }

                schedulerApplication.getWebhookResource().clearWebhookErrors( webhook.getId() );
            }
            // The event is stored after every call, whether it succeeded or failed.
            schedulerApplication.getWebhookResource().persistWebhookEvent(event);
        });
        // A non-daemon thread, so a call in flight keeps the JVM running until it ends, including
        // calls started during shutdown.
        startTriggerThread.setDaemon( false );
        startTriggerThread.start();
    }

    @Override
    public void run() {
        // Runs on the timer thread. Calls are sent on their own threads, so a slow endpoint does
        // not hold up other events.
        handleEventCalls();
    }

}
