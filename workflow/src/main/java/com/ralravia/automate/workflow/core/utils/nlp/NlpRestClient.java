/*
 * Wraps a JAX-RS client for a token-protected JSON API. Construction builds a client that checks
 * server certificates against a fingerprint whitelist, then at once trades the Base64 API token
 * for a bearer access token. retrieveAccessToken decodes the token to JSON and requires its API
 * host to match a configured service host. It then posts client credentials as a form through
 * callApiUrlEncoded. The two callApi overloads send POST/PUT with a JSON body or GET/DELETE
 * without one, attach the stored accessToken, log each exchange to the log channel, and append it
 * to the file named by the automate.nlp.log system property when that is set; every status other
 * than 200, 201 or 202 ends in an IOException.
 */
package com.ralravia.automate.workflow.core.utils.nlp;

import com.google.gson.Gson;
import com.ralravia.automate.utils.api.script.RestSSLException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.NlpService;
import com.ralravia.automate.utils.models.api.thirdparty.NlpUserCredential;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.http.MethodNotSupportedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Each instance holds one JAX-RS client and one access token; retrieveAccessToken sets the token
 * and every callApi request reads it, so it must be retrieved before those requests can
 * authenticate.
 */
public class NlpRestClient implements AutoCloseable {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NlpRestClient.class);
  /**
   * Resolves the localized error texts keyed under NlpRestClient.Error; it is transient like
   * logHandler, so neither belongs to serialized state.
   */
  protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

  /**
   * Base64 text of a JSON NlpApiToken that carries the API URL, token URL, client id and client
   * secret; it is decoded again on each retrieveAccessToken call.
   */
  private String apiToken;
  /**
   * Bearer token from the SSO response; it stays null until retrieveAccessToken succeeds and is
   * replaced by each later successful call.
   */
  private String accessToken;
  private Client client;
  private Gson gson;
  /**
   * True when the whitelist holds at least one non-blank fingerprint; it decides whether an SSL
   * handshake failure is reported at once or probed with a second client.
   */
  private boolean usingCustomFingerprint = false;

  // main variables
  private LogChannel logChannel;
  private transient LogHandler logHandler;
  private String url;
  private String feedsApiUrl;
  private String jobControlUrl;
  /**
   * The text "nlp-api" followed by the uid, e.g. uid 7 gives nlp-api7; the probe client in the
   * call methods appends -dummyFingerprint to it.
   */
  private String clientName;

  public NlpRestClient(String uid, String url, String feedsApiUrl, String jobControlUrl, String apiToken,
                       Set<String> whitelistedCertificateFingerprints, LogChannel logChannel) throws GeneralSecurityException {
    this.logChannel = logChannel;
    this.apiToken = apiToken;
    this.url = url;
    this.feedsApiUrl = feedsApiUrl;
    this.jobControlUrl = jobControlUrl;
    clientName = "nlp-api" + uid;
    // The factory gets the whitelist as passed, with the flag false here, while the probe clients
    // in the call methods pass true.
    client = WsRsRestClientFactory.getClientWithWhitelistValidation(clientName, whitelistedCertificateFingerprints, false);
    // For example {null, "  "} leaves the flag false, while {"  ", "ab"} sets it to true at the
    // second entry and stops scanning.
    if (whitelistedCertificateFingerprints != null) {
      for (String fingerprint : whitelistedCertificateFingerprints)
        if (fingerprint != null && fingerprint.trim().length() > 0) {
          usingCustomFingerprint = true;
          break;
        }
    }
    gson = new Gson();
    logHandler = LogHandler.getInstance();
    // The token exchange runs during construction; an IOException from it is logged and swallowed,
    // so the object is still created with accessToken null, whereas a GeneralSecurityException
    // from the factory propagates.
    try {
      retrieveAccessToken();
    } catch (IOException e) {
      LOGGER.error("Cannot retrieve NLP access token", e);
    }
  }

  /**
   * Takes the URLs from the service and the token from the credential; the fingerprint set comes
   * before the log channel here but after it in the primary constructor.
   */
  public NlpRestClient(String uid, NlpService nlpService, NlpUserCredential userCredential,
                       LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
    this(uid, nlpService.getUrl(), nlpService.getEffectiveFeedsApiUrl(),
            nlpService.getEffectiveJobControlUrl(), userCredential.getToken(), whitelistedCertFingerprints, logChannel);
  }

  @Override
  public void close() {
    // Any exception from closing is logged only at debug level, so close never throws.
    try {
      if (client != null) client.close();
    } catch (Exception e) {
      if (LOGGER.isDebugEnabled()) LOGGER.debug("Unable to close client", e);
    }
  }

  /**
   * Sends requestData as JSON with POST or PUT and the bearer header, and returns the body as a
   * String or parsed from JSON. The request goes to url while logUrl appears in the log channel,
   * LOGGER and file, except the error line for unexpected statuses, which prints url.
   */
  public <ResponseType, RequestType> ResponseType callApi(String url, String logUrl, String method, RequestType requestData,
                                                          GenericType<ResponseType> entityType) throws IOException {
    LOGGER.info(method + " " + logUrl);
    logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent(method + " " + logUrl));
    // The request body is serialized with Gson for the log channel before sending, and the same
    // JSON goes to the optional file.
    logHandler.addLogEvent(logChannel.getLogEvent(gson.toJson(requestData) + "\n"));
    Response response = null;
    try {
      WebTarget webTarget = client.target(url);
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + accessToken);
      // populate log file
      String logFileName = System.getProperty("automate.nlp.log");
      File logFile = null;
      if (logFileName != null) logFile = new File(logFileName);
      if (logFile != null) {
        try {
          FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n",
                  StandardCharsets.UTF_8, true);
          FileUtils.writeStringToFile(logFile, method + " " + logUrl + "\n", StandardCharsets.UTF_8, true);
          FileUtils.writeStringToFile(logFile, gson.toJson(requestData), StandardCharsets.UTF_8, true);
          FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
        } catch (Exception e) {
          LOGGER.warn("Cannot write Nlp log", e);
        }
      }
      // Only POST and PUT are accepted; any other method, e.g. GET, throws NotImplementedException
      // before a request is sent, and the generic catch below turns it into an IOException.
      switch (method) {
        case "POST":
          response = invocationBuilder.post(Entity.entity(requestData, MediaType.APPLICATION_JSON));
          break;
        case "PUT":
          response = invocationBuilder.put(Entity.entity(requestData, MediaType.APPLICATION_JSON));
          break;
        default:
          throw new NotImplementedException("Method " + method + " not implemented in server API with body");
      }
      // populate log file with response
      if (logFile != null) {
        try {
          FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
        } catch (Exception e) {
          LOGGER.warn("Cannot write NLP log", e);
        }
      }
      // The body is read as text once, before any status check, so error bodies reach the logs and
      // the exception message.
      String stringResponse = response.readEntity(String.class); // read response
      logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));
      logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
      logHandler.addLogEvent(logChannel.getSeparator());
      // The message is built for every response but used only for 401, 403, 404 and 405. Each
      // exception thrown here, like the one for any other status outside 200, 201 and 202, is
      // caught by the generic catch below and rethrown as an IOException, so a 404, for example,
      // reaches the caller as IOException and not NotFoundException.
      String errorMessage = iu.getFormattedString("NlpRestClient.Error.ApiError", "HTTP/" + response.getStatus(), method + " " + logUrl);
      // manage response status
      if (response.getStatus() == 401) throw new IOException(errorMessage);
      else if (response.getStatus() == 403) throw new IOException(errorMessage);
      else if (response.getStatus() == 404) throw new NotFoundException(errorMessage);
      else if (response.getStatus() == 405) throw new MethodNotSupportedException(errorMessage);
      else if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
        // Only this unexpected-status path writes the request JSON and the raw body to LOGGER at
        // error level, and the body to the file.
        LOGGER.error(method + ": " + gson.toJson(requestData));
        LOGGER.error(url + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
        // populate log file
        if (logFile != null) {
          try {
            FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
            FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
          } catch (Exception e) {
            LOGGER.warn("Cannot write Nlp log", e);
          }
        }
        throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
      }
      ResponseType responseData;
      // The full Type is compared, so only GenericType<String> skips parsing; any other type is
      // parsed from JSON into its raw class, e.g. List for GenericType<List<Foo>>.
      if (entityType.getType().equals(String.class)) responseData = (ResponseType) stringResponse;
      else responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());
      // populate log file
      if (logFile != null) {
        try {
          FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
          FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
        } catch (Exception e) {
          LOGGER.warn("Cannot write Nlp log", e);
        }
      }
      // return
      return responseData;
    } catch (ProcessingException e) {
      // With a custom whitelist, a handshake failure becomes RestSSLException at once. Without
      // one, a second client with a single placeholder fingerprint and the factory flag true
      // issues a plain GET to the same url. If that also fails with a handshake error,
      // RestSSLException carries that cause's message; if it succeeds or fails some other way, the
      // original ProcessingException is rethrown. Exceptions thrown in this block bypass the
      // generic catch below.
      if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
        if (usingCustomFingerprint) {
          throw new RestSSLException(e.getCause().getMessage());
        }
        Set<String> dummyFingerprints = new HashSet<>();
        dummyFingerprints.add("dummy-invalid-fingerprint");
        try {
          Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(clientName + "-dummyFingerprint",
                  dummyFingerprints, true);
          WebTarget dummyWebTarget = dummyClient.target(url);
          String dummyMediaType = MediaType.APPLICATION_JSON;
          Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);
          Response dummyResponse = dummyInvocationBuilder.get();
          LOGGER.info("Got response code " + dummyResponse.getStatus());
        } catch (Exception ex) {
          if (ex.getCause() != null && ex.getCause() instanceof SSLHandshakeException) {
            throw new RestSSLException(ex.getCause().getMessage());
          }
          throw e;
        }
      }
      // A ProcessingException whose cause is not an SSL handshake failure propagates unchanged and
      // is not wrapped as IOException.
      throw e;

    } catch (Exception e) {
      // Everything else, including the status exceptions above, becomes a new IOException that
      // keeps only the message, so the original type and stack trace are lost to the caller.
      LOGGER.error("Cannot query NLP API, " + e.getMessage());
      throw new IOException(e.getMessage());
    } finally {
      // Runs on success and on failure; response stays null when the request itself threw, e.g.
      // for an unsupported method.
      if (response != null) response.close();
    }
  }

  /**
   * Posts or puts a URL-encoded form without an Authorization header, which retrieveAccessToken
   * relies on because no access token exists yet; unlike callApi it logs url itself and never
   * writes the form to the log channel or the file.
   */
  public <ResponseType, RequestType> ResponseType callApiUrlEncoded(String url, String method, Form form,
                                                                    GenericType<ResponseType> entityType) throws IOException {
    LOGGER.info(method + " " + url);
    logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent(method + " " + url + "\n"));
    Response response = null;
    try {
      WebTarget webTarget = client.target(url);
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_FORM_URLENCODED);
      // populate log file
      String logFileName = System.getProperty("automate.nlp.log");
      File logFile = null;
      if (logFileName != null) logFile = new File(logFileName);
      if (logFile != null) {
        try {
          FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n",
                  StandardCharsets.UTF_8, true);
          FileUtils.writeStringToFile(logFile, method + " " + url + "\n", StandardCharsets.UTF_8, true);
          FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
        } catch (Exception e) {
          LOGGER.warn("Cannot write Nlp log", e);
        }
      }
      switch (method) {
        case "POST":
          response = invocationBuilder.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));
          break;
        case "PUT":
          response = invocationBuilder.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));
          break;
        default:
          throw new NotImplementedException("Method " + method + " not implemented in server API with body");
      }
      // populate log file with response
      if (logFile != null) {
        try {
          FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
        } catch (Exception e) {
          LOGGER.warn("Cannot write NLP log", e);
        }
      }
      // Unlike callApi, the body goes to the log channel only for error statuses; a success adds
      // just a blank line and a separator below.
      String stringResponse = response.readEntity(String.class); // read response
      logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));
      String errorMessage = iu.getFormattedString("NlpRestClient.Error.ApiError", "HTTP/" + response.getStatus(),
              method + " " + url);
      // manage response status
      if (response.getStatus() == 401) {
        logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
        logHandler.addLogEvent(logChannel.getSeparator());
        throw new IOException(errorMessage);
      } else if (response.getStatus() == 403) {
        logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
        logHandler.addLogEvent(logChannel.getSeparator());
        // A 403 here carries the fixed PermissionDenied text instead of the formatted message, and
        // the generic catch still rewraps it as IOException.
        throw new IOException(iu.getString("NlpRestClient.Error.PermissionDenied"));
      } else if (response.getStatus() == 404) {
        logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
        logHandler.addLogEvent(logChannel.getSeparator());
        throw new NotFoundException(errorMessage);
      } else if (response.getStatus() == 405) {
        logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
        logHandler.addLogEvent(logChannel.getSeparator());
        throw new MethodNotSupportedException(errorMessage);
      } else if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
        logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
        logHandler.addLogEvent(logChannel.getSeparator());
        // populate log file
        if (logFile != null) {
          try {
            FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
            FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
          } catch (Exception e) {
            LOGGER.warn("Cannot write Nlp log", e);
          }
        }
        // the form body carries client credentials, so it is not logged
        LOGGER.error(method + ": " + url);
        LOGGER.error(url + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
        throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
      }
      logHandler.addLogEvent(logChannel.getLogEvent("\n"));
      logHandler.addLogEvent(logChannel.getSeparator());
      ResponseType responseData;
      if (entityType.getType().equals(String.class)) responseData = (ResponseType) stringResponse;
      else responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());
      // return
      return responseData;
    } catch (ProcessingException e) {
      // Same handshake handling as callApi; here the probe GET goes to the form's target url, such
      // as the token URL.
      if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
        if (usingCustomFingerprint) {
          throw new RestSSLException(e.getCause().getMessage());
        }
        Set<String> dummyFingerprints = new HashSet<>();
        dummyFingerprints.add("dummy-invalid-fingerprint");
        try {
          Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(clientName + "-dummyFingerprint",
                  dummyFingerprints, true);
          WebTarget dummyWebTarget = dummyClient.target(url);
          String dummyMediaType = MediaType.APPLICATION_JSON;
          Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);
          Response dummyResponse = dummyInvocationBuilder.get();
          LOGGER.info("Got response code " + dummyResponse.getStatus());
        } catch (Exception ex) {
          if (ex.getCause() != null && ex.getCause() instanceof SSLHandshakeException) {
            throw new RestSSLException(ex.getCause().getMessage());
          }
          throw e;
        }
      }
      throw e;
    } catch (Exception e) {
      LOGGER.error("Cannot query NLP API, " + e.getMessage());
      throw new IOException(e.getMessage());
    } finally {
      if (response != null) response.close();
    }
  }

  /**
   * GET or DELETE variant: there is no request body, so only the method and logUrl are logged
   * before sending, and the bearer header is attached as in the body variant.
   */
  public <ResponseType, RequestType> ResponseType callApi(String url, String logUrl, String method,
                                                          GenericType<ResponseType> entityType) throws IOException {
    LOGGER.info(method + " " + logUrl);
    logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent(method + " " + logUrl + "\n"));
    Response response = null;
    try {
      WebTarget webTarget = client.target(url);
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + accessToken);
      // populate log file
      String logFileName = System.getProperty("automate.nlp.log");
      File logFile = null;
      if (logFileName != null) logFile = new File(logFileName);
      if (logFile != null) {
        try {
          FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n",
                  StandardCharsets.UTF_8, true);
          FileUtils.writeStringToFile(logFile, method + " " + logUrl + "\n", StandardCharsets.UTF_8, true);
          FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
        } catch (Exception e) {
          LOGGER.warn("Cannot write Nlp log", e);
        }
      }
      // Any other method, including POST, throws before sending and ends as an IOException.
      switch (method) {
        case "GET":
          response = invocationBuilder.get();
          break;
        case "DELETE":
          response = invocationBuilder.delete();
          break;
        default:
          throw new NotImplementedException("Method " + method + " not implemented in server API without body");
      }
      // populate log file with response
      if (logFile != null) {
        try {
          FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
        } catch (Exception e) {
          LOGGER.warn("Cannot write NLP log", e);
        }
      }
      String stringResponse = response.readEntity(String.class); // read response
      logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));
      logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
      logHandler.addLogEvent(logChannel.getSeparator());
      // A 403 in this variant uses the PermissionDenied text, whereas the JSON-body callApi uses
      // the formatted message.
      String errorMessage = iu.getFormattedString("NlpRestClient.Error.ApiError", "HTTP/" + response.getStatus(), method + " " + logUrl);
      // manage response status
      if (response.getStatus() == 401) throw new IOException(errorMessage);
      else if (response.getStatus() == 403) throw new IOException(iu.getString("NlpRestClient.Error.PermissionDenied"));
      else if (response.getStatus() == 404) throw new NotFoundException(errorMessage);
      else if (response.getStatus() == 405) throw new MethodNotSupportedException(errorMessage);
      else if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
        LOGGER.error(method + ": " + logUrl);
        LOGGER.error(url + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
        // populate log file
        if (logFile != null) {
          try {
            FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
            FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
          } catch (Exception e) {
            LOGGER.warn("Cannot write NLP log", e);
          }
        }
        throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
      }
      ResponseType responseData;
      if (entityType.getType().equals(String.class)) responseData = (ResponseType) stringResponse;
      else responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());
      // populate log file
      if (logFile != null) {
        try {
          FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
          FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
        } catch (Exception e) {
          LOGGER.warn("Cannot write Nlp log", e);
        }
      }
      // return
      return responseData;
    } catch (ProcessingException e) {
      if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
        if (usingCustomFingerprint) {
          throw new RestSSLException(e.getCause().getMessage());
        }
        Set<String> dummyFingerprints = new HashSet<>();
        dummyFingerprints.add("dummy-invalid-fingerprint");
        try {
          Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(clientName + "-dummyFingerprint",
                  dummyFingerprints, true);
          WebTarget dummyWebTarget = dummyClient.target(url);
          String dummyMediaType = MediaType.APPLICATION_JSON;
          Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);
          Response dummyResponse = dummyInvocationBuilder.get();
          LOGGER.info("Got response code " + dummyResponse.getStatus());
        } catch (Exception ex) {
          if (ex.getCause() != null && ex.getCause() instanceof SSLHandshakeException) {
            throw new RestSSLException(ex.getCause().getMessage());
          }
          throw e;
        }
      }
      throw e;
    } catch (Exception e) {
      // This variant logs the full exception with its stack trace before rewrapping, while the
      // other two log only the message.
      LOGGER.error("Cannot query Nlp API", e);
      throw new IOException(e.getMessage());
    } finally {
      if (response != null) response.close();
    }
  }

  /**
   * Trades the stored API token for a bearer access token and can be called again after
   * construction. Each failing step throws IOException with a localized message and leaves the
   * previous accessToken unchanged.
   */
  public void retrieveAccessToken() throws IOException {
    // decode API token
    String decodedApiToken;
    // A malformed Base64 string and a null apiToken both end here with the InvalidApiToken
    // message.
    try {
      // decode Base64 token
      decodedApiToken = new String(Base64.getDecoder().decode(apiToken), StandardCharsets.UTF_8);
    } catch (Exception e) {
      LOGGER.error("Cannot decode API token", e);
      throw new IOException(iu.getString("NlpRestClient.Error.InvalidApiToken"));
    }
    // parse API token
    NlpApiToken nlpApiToken;
    try {
      // A Gson parse error gets the same InvalidApiToken message as a decoding error, so only
      // LOGGER tells the two cases apart.
      nlpApiToken = gson.fromJson(decodedApiToken, NlpApiToken.class);
    } catch (Exception e) {
      LOGGER.error("Cannot parse API token", e);
      throw new IOException(iu.getString("NlpRestClient.Error.InvalidApiToken"));
    }
    // check hostname
    String tokenHostname = "Unknown";
    Set<String> serviceHostnamesLower = new HashSet<>();
    try {
      tokenHostname = FormattingUtils.getHostnameFromUrl(nlpApiToken.getApiUrl());
      if (url != null) serviceHostnamesLower.add(FormattingUtils.getHostnameFromUrl(url).toLowerCase());
      serviceHostnamesLower.add(FormattingUtils.getHostnameFromUrl(feedsApiUrl).toLowerCase());
      if (jobControlUrl != null) serviceHostnamesLower.add(FormattingUtils.getHostnameFromUrl(jobControlUrl).toLowerCase());
    } catch (URISyntaxException e) {
      LOGGER.error("Cannot parse hostname from URL", e);
    }
    // The match ignores case: a token API URL on Api.Example.com passes when url, feedsApiUrl or
    // jobControlUrl has the host api.example.com.
    if (!serviceHostnamesLower.contains(tokenHostname == null ? null : tokenHostname.toLowerCase())) {
      throw new IOException(iu.getFormattedString("NlpRestClient.Error.InvalidHostname", tokenHostname,
              String.join(", ", serviceHostnamesLower)));
    }
    // call SSO API
    Form form = new Form();
    form.param("client_id", nlpApiToken.getClientId());
    form.param("grant_type", "client_credentials");
    form.param("client_secret", nlpApiToken.getClientSecret());
    NlpSsoResponse response = callApiUrlEncoded(nlpApiToken.getTokenUrl(), "POST", form, new GenericType<NlpSsoResponse>() {
    });
    // Only a response with a non-null access_token replaces accessToken; the value is stored
    // without a Bearer prefix, which the callApi methods add.
    if (response == null || response.getAccess_token() == null)
      throw new IOException(iu.getString("NlpRestClient.Error.InvalidApiSsoResponse"));
    else accessToken = response.getAccess_token();
  }

  public String getUrl() {
    return url;
  }

  public String getFeedsApiUrl() {
    return feedsApiUrl;
  }
}
