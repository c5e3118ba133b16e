/*
 * Queues, sends and tracks outgoing email for one configured SMTP service, and serves that
 * service's actions, counters, CSV export and proxied sends. A submitted email is deduplicated by
 * id, passed through prepareEmail (which sets its state and saves it), then sent on the worker
 * pool by sendEmail. Sending uses either a JavaMail SMTP session or a Graph sendMail call, and the
 * final state is saved afterwards. Per-initiator counters live in a static expiring map shared by
 * every session, and each service keeps one service-wide counter. startSession must run before any
 * submission, because it creates the worker pool and the SMTP session that closeSession later
 * discards.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.gson.JsonObject;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.scheduler.utils.AzureEnv;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.EmailUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.ThreadPoolUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.smtp.EmailState;
import com.ralravia.automate.utils.models.api.smtp.EmailType;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmailCounter;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmailExportOptions;
import com.ralravia.automate.utils.models.api.smtp.SmtpServiceAction;
import com.ralravia.automate.utils.models.api.smtp.SmtpServiceActionOptions;
import com.ralravia.automate.utils.models.api.smtp.SmtpServiceObjectType;
import com.ralravia.automate.utils.models.api.thirdparty.ActionRequest;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.internal.cache.CachedObjectMap;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.ui.IconType;
import com.ralravia.automate.utils.ui.Icons;
import com.ralravia.automate.utils.ui.PngIcon;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.activation.URLDataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.ws.rs.client.Entity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SmtpServiceSession extends OidcThirdPartyServiceSession<SmtpService, SmtpUserCredential> {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SmtpServiceSession.class);

  public static final String SYSTEM_USER_ID = UidUtils.fromString("SYSTEM_SMTP_EMAIL_USER");
  public static final String SYSTEM_LEGAL_HOLD_USER_ID = UidUtils.fromString("SYSTEM_LEGAL_HOLD_USER");

  /**
   * Static, so counters are shared by every session instance and keyed by initiator id. 90000L is
   * passed as the map's expiry argument, so expired counters are rebuilt from database counts on
   * their next lookup.
   */
  private static final CachedObjectMap<SmtpEmailCounter> initiatorEmailCounters = new CachedObjectMap<>(90000L);
  static {
    // Created once when the class loads: one thread calls clearExpired every 120 seconds, first
    // after a 120-second delay, so stale counters do not build up between lookups.
    ThreadPoolUtils.createScheduledThreadPoolExecutor("SmtpServiceEmailCounterCleaner", 1)
      .scheduleWithFixedDelay(initiatorEmailCounters::clearExpired,
        120L, 120L, TimeUnit.SECONDS);
  }

  private final SchedulerApplication schedulerApplication;

  /**
   * Maps email id to its in-flight send. The worker removes the entry when it finishes, so
   * submitting the same id again while it is queued or sending returns the existing future instead
   * of sending twice.
   */
  private final Map<String, Future<SmtpEmail>> pendingSubmissions;
  /**
   * Created in startSession and set to null in closeSession. session is only built for non-OIDC
   * authentication methods, so it stays null when OIDC is used.
   */
  private ThreadPoolExecutor workerPool;
  private Session session;

  /**
   * Builds the service-wide counter by passing a null initiator and this service's id, so it
   * starts from the current database state counts.
   */
  public SmtpServiceSession(String userId, SmtpService smtpService, SmtpUserCredential smtpUserCredential, SchedulerApplication schedulerApplication) {
    super(userId, smtpService, smtpUserCredential, schedulerApplication);
    this.schedulerApplication = schedulerApplication;
    pendingSubmissions = new ConcurrentHashMap<>();
    service.setEmailCounter(buildEmailCounter(null, service.getId()));
  }

  /**
   * The copy keeps the service, credential and counter of the source, but gets an empty pending
   * map. The worker pool and SMTP session are not copied, so the clone needs its own startSession
   * before it can send.
   */
  public SmtpServiceSession(SmtpServiceSession client) {
    super(client);
    this.schedulerApplication = client.schedulerApplication;
    pendingSubmissions = new ConcurrentHashMap<>();
  }

  /**
   * Because submit runs inside computeIfAbsent, the counter updates, state change and database
   * write happen once per id while a send for that id is pending. Two calls for the same id return
   * the same future.
   */
  public Future<SmtpEmail> submitEmail(SmtpEmail smtpEmail) {
    return pendingSubmissions.computeIfAbsent(smtpEmail.getId(), id -> submit(smtpEmail));
  }

  /**
   * Order matters here: counters record the submit, prepareEmail decides the state and saves it,
   * cached responses are reset, and only then is the send queued. Requires workerPool from
   * startSession.
   */
  private Future<SmtpEmail> submit(SmtpEmail smtpEmail) {
    getOrComputeInitiatorEmailCounter(smtpEmail.getInitiatorId()).trackSubmit(smtpEmail);
    service.getEmailCounter().trackSubmit(smtpEmail);

    prepareEmail(smtpEmail);

    resetInitiatorCache(smtpEmail);

    return workerPool.submit(() -> {
      try {
        // prepareEmail may already have set ERROR or PURGED. Those emails skip sending but still
        // go through the save and counter bookkeeping below, so every trackSubmit is matched by a
        // trackComplete.
        if(smtpEmail.getState() == EmailState.PENDING) {
          sendEmail(smtpEmail);
        }
        else {
          LOGGER.error("SMTP Email not sent due to state: " + smtpEmail.getState() + ", " + smtpEmail.getStatus().getMessage());
        }
      } catch (Exception e) {
        LOGGER.error("Error sending email: " + smtpEmail.getId(), e);
        // A failed send is saved with state ERROR and the error text, which makes it eligible for
        // RESUBMIT_FAILED or PURGE_FAILED later.
        final String errorMessage = iu.getFormattedString("SmtpServiceSession.Error.ErrorSendingSmtpEmail", e);
        logger.addError(errorMessage, false);
        smtpEmail.getStatus().setError(errorMessage);
        smtpEmail.setState(EmailState.ERROR);
      }

      // Removed before saving, so a resubmit of this id arriving after this point starts a fresh
      // submission rather than reusing the finished future.
      pendingSubmissions.remove(smtpEmail.getId());

      // Saves the final state set by sendEmail or by the catch block; prepareEmail has already
      // stored the row, so an update is enough here.
      schedulerApplication.getSchedulerConfigurationDao().updateSmtpEmail(smtpEmail);

      getOrComputeInitiatorEmailCounter(smtpEmail.getInitiatorId()).trackComplete(smtpEmail);
      service.getEmailCounter().trackComplete(smtpEmail);

      resetInitiatorCache(smtpEmail);

      return smtpEmail;
    });
  }

  /**
   * Stamps the service, submitting user and sender address, then picks the state: disabled service
   * gives ERROR, otherwise not signed in gives ERROR, otherwise the attempt limit decides. The
   * service's own limit overrides the application default. With a limit of 3, an email at 2
   * attempts goes to 3 and PENDING, and one already at 3 becomes PURGED.
   */
  private void prepareEmail(SmtpEmail smtpEmail) {
    smtpEmail.setSmtpServerId(service.getId());
    smtpEmail.setSubmittedUserId(userId);

    smtpEmail.setFrom(service.getFrom());

    if(Boolean.FALSE.equals(service.getEnabled())) {
      smtpEmail.getStatus().setError(iu.getString("SmtpServiceSession.Error.SmtpServiceIsDisabled"));
      smtpEmail.setState(EmailState.ERROR);
    }
    else if(!getSignedIn()) {
      smtpEmail.getStatus().setError(iu.getString("SmtpServiceSession.Error.SmtpServiceNotSignedIn"));
      smtpEmail.setState(EmailState.ERROR);
    }
    else {
      Integer maxAttempts = service.getEmailMaxAttempts();
      if(maxAttempts == null) maxAttempts = schedulerApplication.getConfiguration().getSmtpServiceEmailMaxAttempts();

      if(smtpEmail.getAttempts() < maxAttempts) {
        smtpEmail.incrementAttempts();
        smtpEmail.setState(EmailState.PENDING);
      }
      else {
        smtpEmail.setState(EmailState.PURGED);
      }
    }

    // Acts as an upsert: when the update touches no rows, the email is new and is inserted
    // instead.
    if(schedulerApplication.getSchedulerConfigurationDao().updateSmtpEmail(smtpEmail) == 0) {
      schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(smtpEmail);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, String> handleAction(ActionRequest<String> actionRequest) {
    // The body is converted to JSON and back to map it onto the options type. normalize receives
    // this service's id, so the filters below are scoped through it.
    final SmtpServiceActionOptions actionOptions = SerializationUtils.fromJson(SerializationUtils.toJson(actionRequest.getBody()), SmtpServiceActionOptions.class);
    actionOptions.normalize(service.getId());

    // valueOf throws IllegalArgumentException for an unknown action name before the switch is
    // reached.
    final SmtpServiceAction action = SmtpServiceAction.valueOf(actionRequest.getAction());

    Map<String, String> result = new HashMap<>();
    switch (action) {
      case RESUBMIT_FAILED:
        // Each failed email goes back through submitEmail, so its attempt count rises and emails
        // already at the limit are marked PURGED instead of being sent.
        final List<SmtpEmail> smtpEmails = schedulerApplication.getSchedulerConfigurationDao().getSmtpEmails(
          actionOptions.getInitiatorId(), actionOptions.getSmtpServiceId(), EmailState.ERROR);
        smtpEmails.forEach(this::submitEmail);
        logger.addLog(iu.getNumeralString(getTranslationKey("Log.ResubmittedSmtpEmails"), smtpEmails.size()));
        result.put("count", String.valueOf(smtpEmails.size()));
        break;
        
      case PURGE_FAILED:
        // The bulk state change bypasses trackSubmit and trackComplete, so the counters below are
        // rebuilt from the database.
        int updated = schedulerApplication.getSchedulerConfigurationDao().changeEmailStateFromTo(actionOptions.getInitiatorId(),
          actionOptions.getSmtpServiceId(), EmailState.ERROR, EmailState.PURGED);
        
        // Rebuild the cached counters so they reflect the purged emails
        initiatorEmailCounters.clear();
        service.setEmailCounter(buildEmailCounter(null, service.getId()));

        logger.addLog(iu.getNumeralString(getTranslationKey("Log.PurgedSmtpEmails"), updated));
        result.put("count", String.valueOf(updated));
        break;

      default:
        throw new IllegalArgumentException("Invalid SMTP Service action: " + action);
    }

    return result;
  }

  @Override
  public Object getObjects(String serviceObjectType, Map<String, Object> parameters) {
    SmtpServiceObjectType objectType = SmtpServiceObjectType.valueOf(serviceObjectType);
    String initiatorId = (String) parameters.get("initiatorId");

    switch(objectType) {
      case EMAIL_COUNTER:
        if(initiatorId == null || initiatorId.trim().isEmpty()) {
          return service.getEmailCounter();
        }
        return getOrComputeInitiatorEmailCounter(initiatorId);

      default:
        throw new IllegalArgumentException("Invalid object type: " + objectType);
    }
  }

  @Override
  protected String testService(Map<String, Object> values) throws Exception {
    if (!getService().usingOidcAuthenticationMethod()) {
      if (session == null) throw new IllegalStateException(iu.getFormattedString("ThirdPartySession.Error.SessionNotActive"));
      try (Transport transport = session.getTransport()) {
        transport.connect();
      }
    } else {
      if (client == null) throw new IllegalStateException(iu.getFormattedString("ThirdPartySession.Error.SessionNotActive"));
    }

    if(values != null) {
      String to = (String) values.get("to");
      String submittedBy = (String) values.get("submittedBy");

      SmtpEmail smtpEmail = new SmtpEmail(service.getId(), service.getId());
      smtpEmail.setType(EmailType.TEST);
      smtpEmail.setFrom(service.getFrom());
      smtpEmail.setTo(to);
      smtpEmail.setSubject("Automate SMTP Server Test");

      final String emailDescription = iu.getFormattedString("SmtpServiceSession.Log.SmtpTestEmailDescription", service.getName());
      smtpEmail.setHtmlFormat(true);
      // The template receives the submitter and a localized description naming the service;
      // sendEmail then rewrites any icon references it contains into inline images.
      smtpEmail.setMessage(smtpEmail.buildTemplateHtmlMessage(submittedBy, emailDescription, null));

      sendEmail(smtpEmail);
    }

    return null;
  }

  @Override
  public void exportAsCsv(CSVWriter csvWriter, String optionsJson) {
    final SmtpEmailExportOptions exportOptions = SerializationUtils.fromJson(optionsJson, SmtpEmailExportOptions.class);
    exportOptions.normalize(service.getId());

    final Set<String> states = new HashSet<>();
    if(exportOptions.getStates() != null) {
      for(EmailState state : exportOptions.getStates()) states.add(state.name());
    }

    // If none are selected, ensure this returns an empty list
    if(states.isEmpty()) states.add("__EMPTY_LIST_SENTINEL__");

    final List<SmtpEmail> smtpEmails = schedulerApplication.getSchedulerConfigurationDao().getSmtpEmails(
      exportOptions.getInitiatorId(), exportOptions.getSmtpServiceId(), states,
      exportOptions.getBeforeDate(), exportOptions.getAfterDate());

    // All timestamps are written in UTC with a fixed pattern, so the export does not depend on the
    // server's time zone.
    final DateTimeFormatter excelDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
      .withZone(ZoneId.of("UTC"));

    // Each key is also the suffix of its column's translation key. The order here must match the
    // value indices filled below: for example, index 5 is SentDate and index 12 is ErrorStatus.
    final String[] headerKeys = new String[] {
      "Id", "Type", "InitiatorId", "InitiatorType", "CreatedDate", "SentDate", "Subject",
      "From", "To", "Cc", "Bcc", "State", "ErrorStatus"
    };
    final String[] headers = new String[headerKeys.length];
    for (int i = 0; i < headerKeys.length; i++) {
      headers[i] = iu.getString("SmtpServiceSession.ExportColumn." + headerKeys[i]);
    }

    LOGGER.info("Writing SMTP service CSV export headers: " + String.join(", ", headers));
    csvWriter.writeNext(headers);

    for(SmtpEmail smtpEmail : smtpEmails) {
      // Optional columns start as empty strings and are filled below only when the email has a
      // value, so null fields export as blanks rather than the text null.
      String[] values = new String[] {
        smtpEmail.getId(), "", "", "",
        excelDateTimeFormatter.format(Instant.ofEpochMilli(smtpEmail.getCreatedDate())),
        "",
        smtpEmail.getSubject(), smtpEmail.getFrom(), smtpEmail.getTo(), "", "",
        smtpEmail.getState().toLocalizedString(), ""
      };

      if(smtpEmail.getType() != null) values[1] = smtpEmail.getType().toLocalizedString();
      if(smtpEmail.getInitiatorId() != null) values[2] = smtpEmail.getInitiatorId();
      if(smtpEmail.getInitiatorType() != null) values[3] = smtpEmail.getInitiatorType().toLocalizedString();

      if(smtpEmail.getSentDate() != null) values[5] = excelDateTimeFormatter.format(Instant.ofEpochMilli(smtpEmail.getSentDate()));

      if(smtpEmail.getCc() != null) values[9] = smtpEmail.getCc();
      if(smtpEmail.getBcc() != null) values[10] = smtpEmail.getBcc();

      Status emailStatus = smtpEmail.getStatus();
      // Only emails whose status code is ERROR get the error column: the status's last update
      // time, a newline, then the error message.
      if(State.ERROR.equals(emailStatus.getCode())) {
        values[12] = excelDateTimeFormatter.format(Instant.ofEpochMilli(emailStatus.getLastUpdatedDate()))
          + ":\n" + emailStatus.getMessage();
      }

      csvWriter.writeNext(values);
    }
  }

  @Override
  protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints)  throws Exception {
    int poolSize = Math.max(
      ThreadPoolUtils.RUNTIME_AVAILABLE_PROCESSORS,
      schedulerApplication.getConfiguration().getSmtpServiceMaxThreadCount()
    );
    workerPool = ThreadPoolUtils.createTimeoutThreadPool("SMTPServicePool: " + service.getName(), poolSize, 30);

    if (!getService().usingOidcAuthenticationMethod()) {
      session = createSmtpSession();
    }

    // Futures from an earlier session are dropped, so ids that were in flight then can be
    // submitted again.
    pendingSubmissions.clear();

    this.logChannel = logChannel;

    // The REST client is created whatever the authentication method, and certificates are checked
    // against the whitelisted fingerprints.
    client = DropwizardRestClientFactory.getClientWithWhitelistValidation(
        getClientName(), whitelistedCertFingerprints, schedulerApplication, schedulerApplication.getConfiguration());
  }

  @Override
  protected void closeSession() {
    if (workerPool != null) workerPool.shutdownNow();
    if(client != null) client.close();

    pendingSubmissions.clear();

    workerPool = null;
    session = null;
  }

  @Override
  public void assertInstanceLicensed() throws LicenseException { /* This session type does not use a license */ }

  @Override
  public ThirdPartyServiceSession<SmtpService, SmtpUserCredential> clone() {
    return new SmtpServiceSession(this);
  }

  /**
   * Unlike getObjects, a null initiator returns null here instead of the service-wide counter.
   */
  public static SmtpEmailCounter getInitiatorEmailCounter(String initiatorId) {
    if(initiatorId != null) return getOrComputeInitiatorEmailCounter(initiatorId);
    return null;
  }

  private static SmtpEmailCounter getOrComputeInitiatorEmailCounter(String initiatorId) {
    return initiatorEmailCounters.computeIfAbsent(initiatorId, key -> buildEmailCounter(key, null));
  }

  /**
   * Runs four count queries, one per email state. Callers pass either an initiator id with a null
   * service id, or a null initiator with the service id.
   */
  private static SmtpEmailCounter buildEmailCounter(String initiatorId, String smtpServiceId) {
    ApplicationDao configurationDao = SchedulerApplication.getInstance().getSchedulerConfigurationDao();
    SmtpEmailCounter emailCounter = new SmtpEmailCounter(initiatorId);
    emailCounter.setPendingEmailCount(configurationDao.getSmtpEmailStateCount(initiatorId, smtpServiceId, EmailState.PENDING));
    emailCounter.setSentEmailCount(configurationDao.getSmtpEmailStateCount(initiatorId, smtpServiceId, EmailState.SENT));
    emailCounter.setErrorEmailCount(configurationDao.getSmtpEmailStateCount(initiatorId, smtpServiceId, EmailState.ERROR));
    emailCounter.setPurgedEmailCount(configurationDao.getSmtpEmailStateCount(initiatorId, smtpServiceId, EmailState.PURGED));
    return emailCounter;
  }

  /**
   * Both the item key and its list key (the empty id) are reset, so cached responses show the new
   * counts. Emails without an initiator id or type reset the service entries instead. Initiator
   * types other than the two handled cases reset nothing.
   */
  private static void resetInitiatorCache(SmtpEmail smtpEmail) {
    final String initiatorId = smtpEmail.getInitiatorId();
    if(initiatorId != null && smtpEmail.getInitiatorType() != null) {
      switch(smtpEmail.getInitiatorType()) {
        case LEGAL_HOLD:
          ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, initiatorId);
          ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");

          break;

        case NOTIFICATION_RULE:
          ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, initiatorId);
          ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");

          break;

      }
    }
    else {
      ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICES, smtpEmail.getSmtpServerId());
      ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICES, "");
    }
  }

  @Override
  public Object proxy(ApiProxyRequest apiProxyRequest) throws IOException {
    Status status = new Status();
    status.resetOk();

    if (apiProxyRequest != null && apiProxyRequest.getEndpoint().equals("/sendEmail")) {
      String json = SerializationUtils.toJson(apiProxyRequest.getBody());
      SmtpEmail message = SerializationUtils.fromJson(json, SmtpEmail.class);
      try {
        sendEmail(message);
      } catch (MessagingException e) {
        LOGGER.error("Failed to send email", e);
        status.setError(e.getMessage());
        return status;
      }
    }
    return status;
  }

  /**
   * Builds a MIME message with the body first and attachments after it, then sends it through
   * Graph or SMTP depending on the authentication method. The email is marked SENT only if no
   * exception is thrown.
   */
  private void sendEmail(SmtpEmail smtpEmail) throws MessagingException {
    LOGGER.info("Sending email: " + smtpEmail.getId());

    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(smtpEmail.getFrom()));

    String[] recipientsTo = smtpEmail.getTo().split(";");
    for (String to : recipientsTo) {
      if(!to.trim().isEmpty()) message.addRecipient(Message.RecipientType.TO, new InternetAddress(to.trim()));
    }

    if(smtpEmail.getCc() != null) {
      String[] recipientsCc = smtpEmail.getCc().split(";");
      for (String cc : recipientsCc) {
        if(!cc.trim().isEmpty()) message.addRecipient(Message.RecipientType.CC, new InternetAddress(cc.trim()));
      }
    }

    if(smtpEmail.getBcc() != null) {
      String[] recipientsBcc = smtpEmail.getBcc().split(";");
      for (String bcc : recipientsBcc) {
        if(!bcc.trim().isEmpty()) message.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc.trim()));
      }
    }

    message.setSubject(smtpEmail.getSubject());

    // Sets an empty message on the email object itself, so the body below is never built from
    // null.
    if(smtpEmail.getMessage() == null) smtpEmail.setMessage("");

    Multipart mainMultipart = new MimeMultipart();
    MimeBodyPart bodyPart = new MimeBodyPart();

    if (Boolean.TRUE.equals(smtpEmail.getHtmlFormat())) {
      // A "related" multipart lets the HTML reference the inline image parts added after it by
      // their content ids.
      MimeMultipart htmlMultipart = new MimeMultipart("related");

      String emailMessage = smtpEmail.getMessage();
      List<IconType> iconsInMessage = new ArrayList<>();

      // The LOGO placeholder is rewritten to a cid reference; the part added below uses the
      // matching content id automate-LOGO.
      boolean containsLogoIcon = emailMessage.contains("src=\"LOGO\"");
      if(containsLogoIcon) {
        emailMessage = emailMessage.replace("src=\"LOGO\"", "src=\"cid:automate-LOGO\"");
      }

      // Check if this HTML message contains icon references and replace where applicable
      for(IconType iconType : IconType.values()) {
        // Every icon type whose source marker appears is rewritten to its content id and queued,
        // so only icons the message actually uses are attached.
        String iconSrc = iconType.getIconSrc();
        if(emailMessage.contains(iconSrc)) {
          emailMessage = emailMessage.replace(iconSrc, "src=\"cid:" + iconType.getIconContentId() + "\"");
          iconsInMessage.add(iconType);
        }
      }

      // Add HTML content first
      MimeBodyPart htmlBodyPart = new MimeBodyPart();
      htmlBodyPart.setContent(emailMessage, "text/html; charset=utf-8");
      htmlMultipart.addBodyPart(htmlBodyPart);

      if(containsLogoIcon) {
        MimeBodyPart iconBodyPart = new MimeBodyPart();
        iconBodyPart.setFileName("automate-logo.png");
        // The angle brackets follow Content-ID header syntax; the cid: reference in the HTML omits
        // them.
        iconBodyPart.setContentID("<automate-LOGO>");
        iconBodyPart.setDisposition(MimeBodyPart.INLINE);

        // Load Neo Automate logo
        final URL logoIconUrl = Workflow.class.getResource("/logo/neo_automate_dark.png");
        iconBodyPart.setDataHandler(new DataHandler(logoIconUrl));
        htmlMultipart.addBodyPart(iconBodyPart);
      }

      // Now add icons
      for(IconType iconType : iconsInMessage) {
        MimeBodyPart iconBodyPart = new MimeBodyPart();
        iconBodyPart.setFileName("automate-" + iconType.toString().toLowerCase() + ".png");
        iconBodyPart.setContentID("<" + iconType.getIconContentId() + ">");
        iconBodyPart.setDisposition(MimeBodyPart.INLINE);

        int size = 80;
        if(iconType == IconType.LOGO) size = 0;

        Icon icon = Icons.getInstance().getIcon(iconType, size);
        // PngIcon instances are rendered to PNG bytes in memory. Other icons are loaded from the
        // resource URL the icon registry gives for that type.
        if(icon instanceof PngIcon) {
          PngIcon pngIcon = (PngIcon) icon;

          ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
          try {
            pngIcon.getPngStream(pngOutputStream);
            ByteArrayInputStream pngInputStream = new ByteArrayInputStream(pngOutputStream.toByteArray());
            iconBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(pngInputStream, "image/png")));
          } catch (IOException e) {
            LOGGER.error("Cannot get PNG stream", e);
            LOGGER.error("Unexpected error", e);
          }
        }
        else {
          DataSource dataSource = new URLDataSource(EmailUtils.class.getResource(Icons.getInstance().getIconUrl(iconType)));
          iconBodyPart.setDataHandler(new DataHandler(dataSource));
        }

        htmlMultipart.addBodyPart(iconBodyPart);
      }

      bodyPart.setContent(htmlMultipart);
    }
    else {
      bodyPart.setText(smtpEmail.getMessage(), "utf-8");
    }
    mainMultipart.addBodyPart(bodyPart);

    if(smtpEmail.getWorkflowLog() != null) {
      try {
        LOGGER.info("Attaching workflow log");
        // The log text is written as UTF-8 to a temp file, then attached under the fixed name
        // WorkflowLog.txt.
        File workflowLogFile = FileUtils.createTempFile("WorkflowLog", ".txt");
        Files.write(Paths.get(workflowLogFile.getAbsolutePath()), smtpEmail.getWorkflowLog().getBytes(StandardCharsets.UTF_8));

        MimeBodyPart attachmentBodyPart = buildFileAttachmentBodyParts("WorkflowLog.txt", workflowLogFile);
        mainMultipart.addBodyPart(attachmentBodyPart);
      } catch (Exception e) {
        LOGGER.error("Cannot attach workflow log file", e);
      }
    }

    if(smtpEmail.getReportFilePath() != null) {
      try {
        LOGGER.info("Attaching report");
        MimeBodyPart attachmentBodyPart = buildFileAttachmentBodyParts(smtpEmail.getReportFilePath());
        mainMultipart.addBodyPart(attachmentBodyPart);
      } catch (Exception e) {
        LOGGER.error("Cannot attach report file", e);
      }
    }

    if(smtpEmail.getAdditionalAttachments() != null) {
      for(String additionalAttachment : smtpEmail.getAdditionalAttachments()) {
        try {
          LOGGER.info("Attaching file " + additionalAttachment);
          MimeBodyPart attachmentBodyPart = buildFileAttachmentBodyParts(additionalAttachment);
          mainMultipart.addBodyPart(attachmentBodyPart);
        } catch (Exception e) {
          LOGGER.error("Cannot attach file", e);
        }
      }
    }

    message.setContent(mainMultipart);
    // saveChanges updates the message headers so the serialized bytes below, or the SMTP send,
    // include them.
    message.saveChanges();

    // For the OIDC authorization-code method, the full MIME message is base64-encoded and posted
    // as text to the Graph sendMail endpoint, where 202 counts as success. Every other method goes
    // through Transport.send, which uses the session's properties and authenticator.
    if (service.getAuthenticationMethod() == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE) {
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        byte[] bytes = out.toByteArray();
        out.close();
        String string = Base64.getEncoder().encodeToString(bytes);
        Entity<String> body = Entity.text(string);
        callApiResponse(AzureEnv.AZURE.getGraphUrl() + "/v1.0/me/sendMail", "POST", body, 202);
        LOGGER.info("Email sent successfully");
      } catch (Exception e) {
        // When the REST error body has error.message, that text becomes the MessagingException
        // message; otherwise the original exception's message is used.
        if (e instanceof ThirdPartyRestException) {
          String jsonResponse = ((ThirdPartyRestException) e).getResponse();
          JsonObject obj = SerializationUtils.fromJson(jsonResponse, JsonObject.class);
          if (obj.has("error")) {
            JsonObject error = obj.get("error").getAsJsonObject();
            if (error.has("message")) {
              String errorMessage = error.get("message").getAsString();
              throw new MessagingException(errorMessage);
            }
          }
        }

        throw new MessagingException(e.getMessage());
      }
    } else {
      Transport.send(message);
      LOGGER.info("Email sent successfully");
    }

    smtpEmail.setState(EmailState.SENT);
    smtpEmail.setSentDate(DateTime.now(DateTimeZone.UTC).getMillis());
    // Clears an error left by an earlier failed attempt, so a resent email does not keep a stale
    // error in its status.
    if(State.ERROR.equals(smtpEmail.getStatus().getCode())) smtpEmail.getStatus().reset();
  }

  /**
   * The attachment takes its name from the last part of the path, so "/tmp/out/report.pdf"
   * attaches as report.pdf.
   */
  private MimeBodyPart buildFileAttachmentBodyParts(String path) throws MessagingException {
    File attachmentFile = new File(path);
    return buildFileAttachmentBodyParts(attachmentFile.getName(), attachmentFile);
  }

  private MimeBodyPart buildFileAttachmentBodyParts(String fileName, File attachmentFile) throws MessagingException {
    MimeBodyPart attachmentBodyPart = new MimeBodyPart();
    DataSource source = new FileDataSource(attachmentFile);
    attachmentBodyPart.setDataHandler(new DataHandler(source));
    attachmentBodyPart.setFileName(fileName);
    attachmentBodyPart.setDisposition(MimeBodyPart.ATTACHMENT);
    return attachmentBodyPart;
  }

  /**
   * Host and port are required. The 30000 values are JavaMail millisecond timeouts for connecting
   * and for socket reads, set for both the smtp and smtps protocols. STARTTLS follows the
   * service's TLS flag, and a null flag counts as false.
   */
  private Session createSmtpSession() throws IOException {
    if(service.getHost() == null || service.getHost().trim().isEmpty()) {
      throw new IllegalStateException(iu.getString("SmtpServiceSession.Error.CannotStartSmtpSessionMissingHost"));
    }

    if(service.getPort() == null) {
      throw new IllegalStateException(iu.getString("SmtpServiceSession.Error.CannotStartSmtpSessionMissingPort"));
    }

    Properties properties = new Properties();
    properties.put("mail.smtp.host", service.getHost());
    properties.put("mail.smtp.port", String.valueOf(service.getPort()));
    properties.put("mail.smtp.connectiontimeout", "30000");
    properties.put("mail.smtp.timeout", "30000");
    properties.put("mail.smtps.connectiontimeout", "30000");
    properties.put("mail.smtps.timeout", "30000");

    if(Boolean.TRUE.equals(service.getTls())) {
      properties.put("mail.smtp.starttls.enable", "true");
    }
    else {
      properties.put("mail.smtp.starttls.enable", "false");
    }

    // Only username/password authentication turns on SMTP AUTH. A missing password throws instead
    // of building a session that could not log in, and all other methods connect without
    // authentication.
    if (service.getAuthenticationMethod() == ThirdPartyAuthenticationMethod.USERNAME_PASSWORD) {
      properties.put("mail.smtp.auth", "true");
      String username = userCredential.getUsername();
      String password = userCredential.getPassword();

      if(password == null) throw new IOException(iu.getString("LicenseUtils.ReenterPassword"));

      return Session.getInstance(properties, new PasswordAuthenticator(username, password));
    } else {
      properties.put("mail.smtp.auth", "false");
      return Session.getInstance(properties);
    }
  }

  /**
   * JavaMail calls getPasswordAuthentication when the server asks for login; it returns the
   * username and password captured when the session was created.
   */
  private static class PasswordAuthenticator extends Authenticator {
    private final String username;
    private final String password;

    private PasswordAuthenticator(String username, String password) {
      this.username = username;
      this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(username, password);
    }
  }
}
