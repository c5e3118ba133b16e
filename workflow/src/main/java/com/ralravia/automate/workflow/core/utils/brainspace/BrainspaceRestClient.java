/*
 * Wraps a JAX-RS client around a remote REST API of datasets, notebooks, groups, tags and
 * documents, for listing, finding, creating, cloning, uploading to and tagging them. All traffic
 * flows through three call methods. One sends a multipart file, one sends a JSON body with POST or
 * PUT, and one handles bodiless GET or DELETE. Each adds the API-key header, can append a request
 * and response trace to a file named by a system property, turns error statuses into exceptions
 * and decodes the reply as text or JSON. The higher-level methods build paths under the stored
 * base URL, page through list endpoints, resolve objects by id, exact name or regex with a
 * uniqueness check, and chain calls such as create, configure and update when cloning.
 */
package com.ralravia.automate.workflow.core.utils.brainspace;

import com.google.gson.Gson;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.usebrainspacedataset.BrainspaceIdentifierType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.http.MethodNotSupportedException;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An instance keeps one client, one API key and one Gson for its lifetime, and every request
 * method reuses that state, so the client is built only once, in the constructor.
 */
public class BrainspaceRestClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceRestClient.class);

    /**
     * Supplies localized error texts by key for the status checks and the ambiguous-match errors.
     * The transient modifier keeps it out of Java serialization of an instance.
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance(
            "WorkflowText");

    /**
     * Holds the root passed to the constructor with "/rest" appended. Every endpoint URL below is
     * made by plain concatenation onto it, so a root R yields requests such as R/rest/dataset/7.
     */
    private String apiUrl;
    /**
     * Sent on every request as the header value "APIKey " followed by the key.
     */
    private String apiKey;
    private String fingerprint;
    /**
     * Shared by all three call methods; each request gets a fresh target from it.
     */
    private Client client;
    /**
     * Used to render request bodies for the trace file and to parse the raw string replies of the
     * version, search and list calls into maps.
     */
    private Gson gson;

    /**
     * Builds the pinned-certificate client before any request can be made. A null or empty
     * fingerprint yields an empty set, so the factory receives no fingerprint at all.
     */
    public BrainspaceRestClient(String apiUrl, String apiKey, String fingerprint) throws GeneralSecurityException {
        this.apiUrl = apiUrl + "/rest";
        this.apiKey = apiKey;
        this.fingerprint = fingerprint;

        Set<String> fingerprints = new HashSet<>();
        if(fingerprint!=null && fingerprint.length()>0) {
            // The fingerprint is trimmed only here, after the length check, so surrounding spaces
            // never reach the factory.
            fingerprints.add(fingerprint.trim());
        }
        // The service name, the fingerprint set and the flag go to the factory unchanged; how the
        // certificate check is done is decided there.
        this.client = WsRsRestClientFactory.getClientWithWhitelistValidation("brainspace-api", fingerprints, true);

        this.gson = new Gson();
    }

    /**
     * Uploads data as a single multipart file part with POST or PUT and returns the decoded reply.
     * The part carries field name "file" and the file name "placeholder." plus fileExtension, so
     * passing "xml" sends placeholder.xml. On success the body comes back as raw text for
     * GenericType of String, or is decoded as JSON into the requested type. Any failure is
     * rethrown as an IOException that carries only the original message, including the status
     * errors, a bad method or a failed decode.
     */
    public <ResponseType, RequestType> ResponseType callApiFile(String url, String method, String data, String fileExtension, GenericType<ResponseType> entityType) throws IOException {
        LOGGER.info(method + " " + url);
        Response response = null;

        try {
            WebTarget webTarget = this.client.target(url);

            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON)
                    .header("Authorization", "APIKey " + this.apiKey)
                    .header("Accept", "application/json");

            // Tracing is on only when the system property is set. Every trace write sits in its
            // own try, so a write failure only logs a warning and never fails the request.
            String logFileName = System.getProperty("automate.brainspace.log");
            File logFile = null;
            if(logFileName!=null) {
                logFile = new File(logFileName);
            }
            if(logFile != null) {
                try {
                    // Each trace entry starts with a separator and a UTC timestamp, then the
                    // method and URL, then the raw payload. The append flag makes every write add
                    // to the file rather than replace it.
                    FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, method + " " + url + "\n", StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, data, StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
                } catch (Exception exc) {
                    LOGGER.warn("Cannot write Brainspace log", exc);
                }
            }

            // The payload is encoded as UTF-8 bytes and streamed as the part body, so the server
            // receives exactly these bytes.
            InputStream stream = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
            // Overrides the part's content disposition so that the header reads form-data;
            // name="file"; filename="placeholder.json" for a JSON upload. The part's own name,
            // placeholder.<ext>, becomes the file name, while the form field name is forced to
            // "file".
            StreamDataBodyPart filePart = new StreamDataBodyPart("placeholder." + fileExtension, stream) {
                protected FormDataContentDisposition buildContentDisposition() {
                    // The size and date arguments are ignored, because toStringBuffer below writes
                    // only the type, the name parameter and the filename parameter.
                    FormDataContentDisposition contentDisposition = new FormDataContentDisposition("form-data", this.getName(), this.getName(), null, null, null, 0L) {
                        protected StringBuilder toStringBuffer() {
                            StringBuilder sb = new StringBuilder();
                            sb.append(this.getType());
                            this.addStringParameter(sb, "name", "file");
                            this.addStringParameter(sb, "filename", this.getName());
                            return sb;
                        }
                    };
                    return contentDisposition;
                }
            };
            // The try-with-resources closes the multipart once the request has been sent. The
            // response object survives the block and is checked after it.
            try (FormDataMultiPart formDataMultiPart = new FormDataMultiPart()) {
                FormDataMultiPart multipart = (FormDataMultiPart) formDataMultiPart.bodyPart(filePart);
                switch(method) {
                    case "POST":
                        // The entity is declared with the multipart's own media type rather than
                        // the JSON type given to request().
                        response = invocationBuilder.post(Entity.entity(multipart, MediaType.valueOf(multipart.getMediaType().toString())));
                        break;
                    case "PUT":
                        response = invocationBuilder.put(Entity.entity(multipart, MediaType.valueOf(multipart.getMediaType().toString())));
                        break;
                    // Only POST and PUT carry a file here. Any other method throws, and the outer
                    // catch turns that into an IOException with the same message.
                    default:
                        throw new NotImplementedException("Method "+method+" not implemented in server API with body");
                }
                if(logFile != null) {
                    try {
                        FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
                    } catch (Exception exc) {
                        LOGGER.warn("Cannot write Brainspace log", exc);
                    }
                }
            }
            // The specific statuses are checked before the general success test, so 401, 403, 404
            // and 405 each get their own message. Every one is still rewrapped as a plain
            // IOException by the outer catch. 404 and 405 share one localized text.
            if (response.getStatus() == 401) {
                throw new IOException(iu.getString("BrainspaceRestClient.Error.InvalidApiKey"));
            }
            if (response.getStatus() == 403) {
                throw new IOException("User does not have permissions to perform operation in Brainspace");
            }
            if (response.getStatus() == 404) {
                throw new NotFoundException(iu.getString("BrainspaceRestClient.Error.CannotConnectToService"));
            }
            if (response.getStatus() == 405) {
                throw new MethodNotSupportedException(iu.getString("BrainspaceRestClient.Error.CannotConnectToService"));
            }

            // The accepted statuses are 200, 201, 202 and 204. Any other status, for example 500,
            // has its body buffered and read so that the thrown message reads "HTTP/500 " followed
            // by the server's text.
            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202 && response.getStatus() != 204) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                LOGGER.error(this.apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
            }

            String stringResponse = response.readEntity(String.class);
            ResponseType responseData;
            // Only GenericType of String skips JSON decoding. Every other type, including Map,
            // goes through SerializationUtils.fromJson with the full generic type.
            if(entityType.getType().equals(String.class)) {
                responseData = (ResponseType) stringResponse;
            } else {
                responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getType());
            }
            if (logFile != null) {
                try {
                    // If decoding yields null, toString throws here. The surrounding catch turns
                    // that into a warning, so the null value is still returned.
                    FileUtils.writeStringToFile(logFile, responseData.toString(), StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
                } catch (Exception exc) {
                    LOGGER.warn("Cannot write Discover log", exc);
                }
            }

            return responseData;
        } catch (Exception e) {
            LOGGER.error("Cannot query Brainspace API, " + e.getMessage());
            throw new IOException(e.getMessage());
        } finally {
            // The response is closed on every path, success or failure, once its body has been
            // read or the request has failed.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Sends requestData as a JSON body with POST or PUT and decodes the reply the same way as the
     * file upload. The wire body comes from SerializationUtils.toJson with false as its second
     * argument, while the trace shows Gson's rendering, so the two texts come from different
     * serializers. Status handling, the accepted statuses 200, 201, 202 and 204, and the
     * rewrapping into IOException match the file upload.
     */
    public <ResponseType, RequestType> ResponseType callApi(String url, String method, RequestType requestData, GenericType<ResponseType> entityType) throws IOException {
        LOGGER.info(method + " " + url);
        Response response = null;

        try {
            WebTarget webTarget = this.client.target(url);

            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON)
                    .header("Authorization", "APIKey " + this.apiKey)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json");

            String logFileName = System.getProperty("automate.brainspace.log");
            File logFile = null;
            if(logFileName!=null) {
                logFile = new File(logFileName);
            }
            if(logFile != null) {
                try {
                    FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, method + " " + url + "\n", StandardCharsets.UTF_8, true);
                    // A null requestData is traced as Gson's rendering of null.
                    FileUtils.writeStringToFile(logFile, gson.toJson(requestData), StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
                } catch (Exception exc) {
                    LOGGER.warn("Cannot write Brainspace log", exc);
                }
            }

            // Any method other than POST or PUT ends as an IOException through the outer catch.
            switch(method) {
                case "POST":
                    response = invocationBuilder.post(Entity.entity(SerializationUtils.toJson(requestData, false), "application/json"));
                    break;
                case "PUT":
                    response = invocationBuilder.put(Entity.entity(SerializationUtils.toJson(requestData, false), "application/json"));
                    break;
                default:
                    throw new NotImplementedException("Method "+method+" not implemented in server API with body");
            }
            if(logFile != null) {
                try {
                    FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
                } catch (Exception exc) {
                    LOGGER.warn("Cannot write Brainspace log", exc);
                }
            }

            if (response.getStatus() == 401) {
                throw new IOException(iu.getString("BrainspaceRestClient.Error.InvalidApiKey"));
            }
            if (response.getStatus() == 403) {
                throw new IOException("User does not have permissions to perform operation in Brainspace");
            }
            if (response.getStatus() == 404) {
                throw new NotFoundException(iu.getString("BrainspaceRestClient.Error.CannotConnectToService"));
            }
            if (response.getStatus() == 405) {
                throw new MethodNotSupportedException(iu.getString("BrainspaceRestClient.Error.CannotConnectToService"));
            }

            // A 204 is accepted here. Its empty body is then read and decoded like any other
            // reply.
            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202 && response.getStatus() != 204) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                LOGGER.error(this.apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
            }

            String stringResponse = response.readEntity(String.class);
            ResponseType responseData;
            if(entityType.getType().equals(String.class)) {
                responseData = (ResponseType) stringResponse;
            } else {
                responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getType());
            }
            if (logFile != null) {
                try {
                    FileUtils.writeStringToFile(logFile, responseData.toString(), StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
                } catch (Exception exc) {
                    LOGGER.warn("Cannot write Discover log", exc);
                }
            }

            // For requests whose callers discard the result, such as tagItem, the reply is still
            // read and decoded, so a reply that is not valid JSON for the requested type fails the
            // call.
            return responseData;
        } catch (Exception e) {
            LOGGER.error("Cannot query Brainspace API, " + e.getMessage());
            throw new IOException(e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Runs a bodiless GET or DELETE and decodes the reply. It sends the same Content-Type header
     * as the body variant even though no entity is attached. Unlike the other two call methods, it
     * accepts only 200, 201 and 202, so a 204 reply throws "HTTP/204 " plus the empty body.
     */
    public <ResponseType, RequestType> ResponseType callApi(String url, String method, GenericType<ResponseType> entityType) throws IOException {
        LOGGER.info(method + " " + url);
        Response response = null;

        try {
            WebTarget webTarget = this.client.target(url);

            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON)
                    .header("Authorization", "APIKey " + this.apiKey)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json");

            String logFileName = System.getProperty("automate.brainspace.log");
            File logFile = null;
            if(logFileName!=null) {
                logFile = new File(logFileName);
            }
            if(logFile != null) {
                try {
                    FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, method + " " + url + "\n", StandardCharsets.UTF_8, true);
                    // No payload exists here, so the trace entry gets a blank line where the body
                    // would go.
                    FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
                } catch (Exception exc) {
                    LOGGER.warn("Cannot write Brainspace log", exc);
                }
            }

            switch(method) {
                case "GET":
                    response = invocationBuilder.get();
                    break;
                case "DELETE":
                    response = invocationBuilder.delete();
                    break;
                default:
                    // Only GET and DELETE are handled. Anything else becomes an IOException
                    // through the outer catch.
                    throw new NotImplementedException("Method "+method+" not implemented in server API without body");
            }
            if(logFile != null) {
                try {
                    FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
                } catch (Exception exc) {
                    LOGGER.warn("Cannot write Brainspace log", exc);
                }
            }

            if (response.getStatus() == 401) {
                throw new IOException(iu.getString("BrainspaceRestClient.Error.InvalidApiKey"));
            }
            if (response.getStatus() == 403) {
                throw new IOException("User does not have permissions to perform operation in Brainspace");
            }
            if (response.getStatus() == 404) {
                throw new NotFoundException(iu.getString("BrainspaceRestClient.Error.CannotConnectToService"));
            }
            if (response.getStatus() == 405) {
                throw new MethodNotSupportedException(iu.getString("BrainspaceRestClient.Error.CannotConnectToService"));
            }

            // The list omits 204, unlike the two body-carrying methods.
            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                LOGGER.error(this.apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
            }

            String stringResponse = response.readEntity(String.class);
            ResponseType responseData;
            if(entityType.getType().equals(String.class)) {
                responseData = (ResponseType) stringResponse;
            } else {
                responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getType());
            }
            if (logFile != null) {
                try {
                    // The decoded value is traced through a new Gson as JSON, so a String result
                    // appears quoted and a map appears as a JSON object.
                    FileUtils.writeStringToFile(logFile, new Gson().toJson(responseData), StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
                } catch (Exception exc) {
                    LOGGER.warn("Cannot write Brainspace log", exc);
                }
            }

            return responseData;
        } catch (Exception e) {
            // This variant passes the whole exception to the logger, stack trace included, before
            // rewrapping its message.
            LOGGER.error("Cannot query Brainspace API", e);
            throw new IOException(e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Fetches the compound-version resource as text, parses it into a map and returns the
     * "marketingVersion" entry as a string. The IOException thrown for a missing key is caught by
     * the same catch. The caller therefore always receives "Unexpected API response" with the
     * inner exception as cause, and the reply is logged twice. Text that is not a JSON object
     * fails the same way.
     */
    public String getVersion() throws IOException {
        LOGGER.info("Getting version");
        String url = this.apiUrl+"/system/compound-version";

        String response = this.callApi(url,  "GET", new GenericType<String>(){});

        try {
            Map responseMap = gson.fromJson(response, Map.class);
            Object serviceVersion = responseMap.get("marketingVersion");
            if(serviceVersion == null) {
                LOGGER.error("API response: " + response);
                throw new IOException("Unexpected API response");
            }
            return serviceVersion.toString();
        } catch (Exception e) {
            LOGGER.error("API response: "+response);
            throw new IOException("Unexpected API response", e);
        }
    }

    /**
     * Any IOException from the request or from parsing, whether a 404, a bad key or a network
     * failure, is reported as the dataset-does-not-exist exception. The message and cause are
     * discarded.
     */
    public BrainspaceObject getDataset(long datasetId) throws IOException, BrainspaceDatasetDoesNotExistException {
        LOGGER.info("Dataset " + datasetId + " getting details");
        String url = this.apiUrl+"/dataset/"+datasetId;
        try {
            Map<String, Object> response = this.callApi(url, "GET", new GenericType<Map<String, Object>>() {
            });
            return getBrainspaceObjectFromResponse(response);
        } catch(IOException e) {
            throw new BrainspaceDatasetDoesNotExistException();
        }
    }

    /**
     * Shares getDataset's error handling: every IOException, whatever the status, becomes the
     * notebook-does-not-exist exception.
     */
    public BrainspaceObject getNotebook(long datasetId, long notebookId) throws IOException, BrainspaceNotebookDoesNotExistException {
        LOGGER.info("Dataset " + datasetId + " getting notebook " + notebookId);
        String url = this.apiUrl+"/dataset/"+datasetId+"/notebook/"+notebookId;
        try {
            Map<String, Object> response = this.callApi(url, "GET", new GenericType<Map<String, Object>>() {
            });
            return getBrainspaceObjectFromResponse(response);
        } catch(IOException e) {
            throw new BrainspaceNotebookDoesNotExistException();
        }
    }

    /**
     * Hits the same URL as getDataset(long) but returns the full reply map and lets errors
     * propagate as IOException. cloneDataset relies on its "autoDeploy" and "autoRunModelsInfo"
     * entries.
     */
    public Map getDatasetDetails(long datasetId) throws IOException {
        LOGGER.info("Dataset " + datasetId + " getting details");
        String url = this.apiUrl+"/dataset/"+datasetId;
        Map<String, Object> response = this.callApi(url,  "GET", new GenericType<Map<String, Object>>(){});
        return response;
    }

    /**
     * The returned map is meant to be passed unchanged to setDatasetIngestConfig, as cloneDataset
     * does.
     */
    public Map getDatasetIngestConfig(long datasetId) throws IOException {
        LOGGER.info("Dataset " + datasetId + " getting ingest config");
        String url = this.apiUrl+"/dataset/"+datasetId+"/ingest/config";
        Map<String, Object> response = this.callApi(url,  "GET", new GenericType<Map<String, Object>>(){});
        return response;
    }

    /**
     * Each entry is expected to carry a numeric "groupId", which cloneDataset reads when copying
     * groups.
     */
    public List<Map> getDatasetGroups(long datasetId) throws IOException {
        LOGGER.info("Dataset " + datasetId + " getting groups");
        String url = this.apiUrl+"/dataset/"+datasetId+"/group";
        List<Map> response = this.callApi(url,  "GET", new GenericType<List<Map>>(){});
        return response;
    }

    /**
     * Dispatches on the identifier type. For ID, a non-numeric identifier throws
     * NumberFormatException from Long.parseLong. For NAME_REGEX, an invalid pattern throws
     * PatternSyntaxException. Neither is caught here. A null identifierType makes the switch
     * itself throw NullPointerException.
     */
    public BrainspaceObject getDataset(BrainspaceIdentifierType identifierType, String identifier) throws IOException, BrainspaceDatasetDoesNotExistException {
        switch(identifierType) {
            case ID:
                return getDataset(Long.parseLong(identifier));
            case NAME:
                return getDataset(identifier);
            case NAME_REGEX:
                return getDataset(Pattern.compile(identifier));
            default:
                throw new IOException("Unsupported identifier type "+identifierType);
        }
    }

    /**
     * Same dispatch as the dataset version, within one dataset. The ID branch fetches that
     * notebook directly, while the name branches list every notebook of the dataset first.
     */
    public BrainspaceObject getNotebook(long datasetId, BrainspaceIdentifierType identifierType, String identifier) throws IOException, BrainspaceNotebookDoesNotExistException {
        switch(identifierType) {
            case ID:
                return getNotebook(datasetId, Long.parseLong(identifier));
            case NAME:
                return getNotebook(datasetId, identifier);
            case NAME_REGEX:
                return getNotebook(datasetId, Pattern.compile(identifier));
            default:
                throw new IOException("Unsupported identifier type "+identifierType);
        }
    }

    /**
     * Same dispatch for groups. The name and regex branches list every group before matching.
     */
    public BrainspaceObject getGroup(BrainspaceIdentifierType identifierType, String identifier) throws IOException, BrainspaceGroupDoesNotExistException {
        switch(identifierType) {
            case ID:
                return getGroup(Long.parseLong(identifier));
            case NAME:
                return getGroup(identifier);
            case NAME_REGEX:
                return getGroup(Pattern.compile(identifier));
            default:
                throw new IOException("Unsupported identifier type "+identifierType);
        }
    }

    /**
     * As with datasets, every IOException, including a 401 or a network error, becomes the
     * group-does-not-exist exception.
     */
    public BrainspaceObject getGroup(long groupId) throws IOException, BrainspaceGroupDoesNotExistException {
        LOGGER.info("Group " + groupId + " getting details");
        String url = this.apiUrl+"/group/"+groupId;
        try {
            Map<String, Object> response = this.callApi(url, "GET", new GenericType<Map<String, Object>>() {
            });
            return getBrainspaceObjectFromResponse(response);
        } catch(IOException e) {
            throw new BrainspaceGroupDoesNotExistException();
        }
    }

    /**
     * Lists every notebook of the dataset across all pages and keeps those whose name equals
     * notebookName exactly, case included. One match is returned. Several raise an IOException
     * naming each match, for example "Review (ID: 4), Review (ID: 9)" for two notebooks called
     * Review. None raises the notebook-does-not-exist exception.
     */
    public BrainspaceObject getNotebook(long datasetId, String notebookName) throws IOException, BrainspaceNotebookDoesNotExistException {
        List<BrainspaceObject> notebooks = getAllNotebooks(datasetId);
        List<BrainspaceObject> matchingNotebooks = new ArrayList<>();
        for (BrainspaceObject notebook : notebooks) {
            if (notebook.getName().equals(notebookName)) {
                matchingNotebooks.add(notebook);
            }
        }
        if (matchingNotebooks.size() == 1) {
            return matchingNotebooks.get(0);
        } else if (matchingNotebooks.size() > 1) {
            List<String> ids = new ArrayList<>();
            for (BrainspaceObject notebook : matchingNotebooks) {
                ids.add(notebook.getName() + " (ID: " + notebook.getId() + ")");
            }
            throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.MultipleNotebooksWithName", String.join(", ", ids)));
        } else {
            throw new BrainspaceNotebookDoesNotExistException();
        }
    }

    /**
     * Exact-name lookup over all datasets in the admin view, with the same rule: exactly one match
     * is returned, two or more are listed with their ids in an IOException, and zero gives the
     * not-exist exception.
     */
    public BrainspaceObject getDataset(String datasetName) throws IOException, BrainspaceDatasetDoesNotExistException {
        List<BrainspaceObject> datasets = getAllDatasets();
        List<BrainspaceObject> matchingDatasets = new ArrayList<>();
        for (BrainspaceObject dataset : datasets) {
            if (dataset.getName().equals(datasetName)) {
                matchingDatasets.add(dataset);
            }
        }
        if (matchingDatasets.size() == 1) {
            return matchingDatasets.get(0);
        } else if (matchingDatasets.size() > 1) {
            List<String> ids = new ArrayList<>();
            for (BrainspaceObject dataset : matchingDatasets) {
                ids.add(dataset.getName() + " (ID: " + dataset.getId() + ")");
            }
            throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.MultipleDatasetsWithName", String.join(", ", ids)));
        } else {
            throw new BrainspaceDatasetDoesNotExistException();
        }
    }

    /**
     * Exact-name lookup over all groups, with the same one, many or none outcome as the dataset
     * and notebook versions.
     */
    public BrainspaceObject getGroup(String groupName) throws IOException, BrainspaceGroupDoesNotExistException {
        List<BrainspaceObject> groups = getAllGroups();
        List<BrainspaceObject> matchingGroups = new ArrayList<>();
        for (BrainspaceObject group : groups) {
            if (group.getName().equals(groupName)) {
                matchingGroups.add(group);
            }
        }
        if (matchingGroups.size() == 1) {
            return matchingGroups.get(0);
        } else if (matchingGroups.size() > 1) {
            List<String> ids = new ArrayList<>();
            for (BrainspaceObject group : matchingGroups) {
                ids.add(group.getName() + " (ID: " + group.getId() + ")");
            }
            throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.MultipleGroupsWithName", String.join(", ", ids)));
        } else {
            throw new BrainspaceGroupDoesNotExistException();
        }
    }

    /**
     * Matches with find(), so the pattern may hit anywhere in the name. "Case" matches both "Case
     * A" and "Old Case" and produces the ambiguity error. Anchor the pattern with ^ and $ to
     * require a whole-name match.
     */
    public BrainspaceObject getDataset(Pattern pattern) throws IOException, BrainspaceDatasetDoesNotExistException {
        List<BrainspaceObject> datasets = getAllDatasets();
        List<BrainspaceObject> matchingDatasets = new ArrayList<>();
        for (BrainspaceObject dataset : datasets) {
            Matcher matcher = pattern.matcher(dataset.getName());
            // A dataset is kept when the pattern occurs anywhere within its name.
            if (matcher.find()) {
                matchingDatasets.add(dataset);
            }
        }
        if (matchingDatasets.size() == 1) {
            return matchingDatasets.get(0);
        } else if (matchingDatasets.size() > 1) {
            List<String> ids = new ArrayList<>();
            for (BrainspaceObject dataset : matchingDatasets) {
                ids.add(dataset.getName() + " (ID: " + dataset.getId() + ")");
            }
            throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.MultipleDatasetsWithRegex", String.join(", ", ids)));
        } else {
            throw new BrainspaceDatasetDoesNotExistException();
        }
    }

    /**
     * Regex lookup among one dataset's notebooks, with the same partial-match rule and the same
     * one, many or none outcome.
     */
    public BrainspaceObject getNotebook(long datasetId, Pattern pattern) throws IOException, BrainspaceNotebookDoesNotExistException {
        List<BrainspaceObject> notebooks = getAllNotebooks(datasetId);
        List<BrainspaceObject> matchingNotebooks = new ArrayList<>();
        for (BrainspaceObject notebook : notebooks) {
            Matcher matcher = pattern.matcher(notebook.getName());
            if (matcher.find()) {
                matchingNotebooks.add(notebook);
            }
        }
        if (matchingNotebooks.size() == 1) {
            return matchingNotebooks.get(0);
        } else if (matchingNotebooks.size() > 1) {
            List<String> ids = new ArrayList<>();
            for (BrainspaceObject notebook : matchingNotebooks) {
                ids.add(notebook.getName() + " (ID: " + notebook.getId() + ")");
            }
            throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.MultipleNotebooksWithRegex", String.join(", ", ids)));
        } else {
            throw new BrainspaceNotebookDoesNotExistException();
        }
    }

    /**
     * Regex lookup over all groups, with the same partial-match rule and outcome.
     */
    public BrainspaceObject getGroup(Pattern pattern) throws IOException, BrainspaceGroupDoesNotExistException {
        List<BrainspaceObject> groups = getAllGroups();
        List<BrainspaceObject> matchingGroups = new ArrayList<>();
        for (BrainspaceObject group : groups) {
            Matcher matcher = pattern.matcher(group.getName());
            if (matcher.find()) {
                matchingGroups.add(group);
            }
        }
        if (matchingGroups.size() == 1) {
            return matchingGroups.get(0);
        } else if (matchingGroups.size() > 1) {
            List<String> ids = new ArrayList<>();
            for (BrainspaceObject group : matchingGroups) {
                ids.add(group.getName() + " (ID: " + group.getId() + ")");
            }
            throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.MultipleGroupsWithRegex", String.join(", ", ids)));
        } else {
            throw new BrainspaceGroupDoesNotExistException();
        }
    }

    /**
     * Pages through a dataset's notebooks with accessMode=ALL, asking for 1000 at a time. The next
     * start advances by the count the server reports, and the loop ends once start reaches
     * totalResults. With 2500 notebooks and full pages the starts are 0, 1000 and 2000, and the
     * loop stops at 2500. The do-while always makes at least one request, even when the total is
     * 0.
     */
    private List<BrainspaceObject> getAllNotebooks(long datasetId) throws IOException {
        LOGGER.info("Dataset " + datasetId + " getting notebooks");
        long count = 1000;
        long start = 0;
        List<BrainspaceObject> datasets = new ArrayList<>();
        BrainspaceSearchResponse response;

        do {
            String url = this.apiUrl+"/dataset/"+datasetId+"/notebook" + "?start=" + start + "&count=" + count + "&accessMode=ALL";

            response = this.callApi(url, "GET", new GenericType<BrainspaceSearchResponse>() {
            });
            start+=response.getCount();

            List<Map> results = response.getResults();
            for (Map result : results) {
                datasets.add(getBrainspaceObjectFromResponse(result));
            }
        } while (start < response.getTotalResults());
        return datasets;
    }

    /**
     * Pages through all tags of a dataset the same way and keeps only those whose type is exactly
     * "SINGLE_CHOICE". Tags of every other type are read and dropped.
     */
    public List<BrainspaceTagDefinition> getAllChoiceTags(long datasetId) throws IOException {
        LOGGER.info("Dataset " + datasetId + " getting choice tags");
        long count = 1000;
        long start = 0;

        List<BrainspaceTagDefinition> tags = new ArrayList<>();
        BrainspaceTypedSearchResponse<BrainspaceTagDefinition> response;

        do {
            String url = this.apiUrl+"/dataset/"+datasetId+"/tag" + "?start=" + start + "&count=" + count;

            response = this.callApi(url, "GET", new GenericType<BrainspaceTypedSearchResponse<BrainspaceTagDefinition>>() {
            });
            // The requested page size stays at 1000. Only start moves, by the number of items the
            // server says it returned.
            start+=response.getCount();

            List<BrainspaceTagDefinition> results = response.getResults();
            for (BrainspaceTagDefinition result : results) {
                String tagType = result.getType();
                if(tagType.equals("SINGLE_CHOICE")) {
                    tags.add(result);
                }
            }
        } while (start < response.getTotalResults());
        return tags;
    }

    /**
     * Fetches a single page of up to 1000 hits starting at start; callers page by calling again
     * with a larger start. The body sends the fields, a lucene query object and, only when tagIds
     * is non-empty, a tags object holding the ids. A null or empty tagIds sends no tag filter.
     * fields must not be null, because its size is logged first.
     */
    public BrainspaceSearchResponse searchForDocuments(long datasetId, String query, Set<String> fields, List<Long> tagIds, long start) throws IOException {
        LOGGER.info("Dataset " + datasetId + " searching for documents with query " + query + ", fields: " + fields.size()+ " tags: " + (tagIds != null ? tagIds.size() : 0)+" start: " + start);
        long count = 1000;

        Map<String, Object> searchRequest = new HashMap<>();
        searchRequest.put("start", start);
        searchRequest.put("count", count);
        searchRequest.put("fields", fields);
        Map<String, String> querySettings = new HashMap<>();
        querySettings.put("query", query);
        querySettings.put("type", "lucene");
        searchRequest.put("query", querySettings);
        if(tagIds!=null && tagIds.size()>0) {
            Map<String, Object> tagSettings = new HashMap<>();
            tagSettings.put("tagIds", tagIds);
            searchRequest.put("tags", tagSettings);
        }

        String url = this.apiUrl + "/dataset/" + datasetId + "/search";
        // The reply is fetched as text and parsed with Gson below, rather than decoded by the call
        // method into the response type.
        String response = this.callApi(url, "POST", searchRequest, new GenericType<String>() {
        });

        BrainspaceSearchResponse brainspaceSearchResponse = gson.fromJson(response, BrainspaceSearchResponse.class);
        return brainspaceSearchResponse;
    }

    /**
     * Collects every tag entry on one document across pages as raw maps, in the order the server
     * returns them. Unlike the notebook loop, each next request asks for as many items as the
     * server last returned.
     */
    public List<Map<String, Object>> getAllDocumentTags(long datasetId, String documentId) throws IOException {
        LOGGER.info("Dataset " + datasetId + " getting document " + documentId + " tags");
        long count = 1000;
        long start = 0;
        long totalResults = 0;

        List<Map<String, Object>> documentTags = new ArrayList<>();

        do {
            String url = this.apiUrl+"/dataset/"+datasetId+"/doc/" + documentId + "/tag" + "?query=&start=" + start + "&count=" + count;

            String response = this.callApi(url, "GET", new GenericType<String>(){});
            Map responseMap = gson.fromJson(response, Map.class);
            // Gson parses every JSON number in an untyped map as a Double, so the values are read
            // through Number and converted with longValue.
            totalResults = ((Number) responseMap.get("totalResults")).longValue();
            count = ((Number) responseMap.get("count")).longValue();
            // start moves by the reported count, and that same count becomes the next page size.
            // If the server returns 500 items, the next request asks for 500.
            start+=count;
            List<Map<String, Object>> results = (List<Map<String, Object>>) responseMap.get("results");
            documentTags.addAll(results);
        } while (start < totalResults);
        return documentTags;
    }

    /**
     * Lists every dataset from the admin view sorted by name, using the same paging as
     * getAllDocumentTags. Each entry is reduced to its id and name.
     */
    private List<BrainspaceObject> getAllDatasets() throws IOException {
        LOGGER.info("Getting all datasets");
        long count = 1000;
        long start = 0;
        long totalResults = 0;
        List<BrainspaceObject> datasets = new ArrayList<>();

        do {
            String url = this.apiUrl+"/dataset/adminview" + "?query=&start=" + start + "&count=" + count + "&sort=name";
            String response = this.callApi(url, "GET", new GenericType<String>(){});
            Map responseMap = gson.fromJson(response, Map.class);
            totalResults = ((Number) responseMap.get("totalResults")).longValue();
            count = ((Number) responseMap.get("count")).longValue();
            start+=count;
            List<Map> results = (List<Map>) responseMap.get("results");
            for (Map result : results) {
                datasets.add(getBrainspaceObjectFromResponse(result));
            }
        } while (start < totalResults);
        return datasets;
    }

    /**
     * Lists every group sorted by name with the same paging, reducing each entry to its id and
     * name.
     */
    private List<BrainspaceObject> getAllGroups() throws IOException {
        LOGGER.info("Getting all groups");
        long count = 1000;
        long start = 0;
        long totalResults = 0;
        List<BrainspaceObject> datasets = new ArrayList<>();

        do {
            String url = this.apiUrl+"/group" + "?query=&start=" + start + "&count=" + count + "&sort=name";
            String response = this.callApi(url, "GET", new GenericType<String>(){});
            Map responseMap = gson.fromJson(response, Map.class);
            totalResults = ((Number) responseMap.get("totalResults")).longValue();
            count = ((Number) responseMap.get("count")).longValue();
            start+=count;
            List<Map> results = (List<Map>) responseMap.get("results");
            for (Map result : results) {
                datasets.add(getBrainspaceObjectFromResponse(result));
            }
        } while (start < totalResults);
        return datasets;
    }

    /**
     * Makes a new dataset that copies the source's auto-deploy settings, auto-run model settings
     * and ingest config. The group ids are the source's groups when copyGroups is true, plus
     * addToGroup when given. Being a set, they drop duplicates: groups {3, 5} plus group 5 give
     * {3, 5}. The dataset must be created first to get its id, then the ingest config is applied,
     * and then it is updated again with the same name, groups and details.
     */
    public BrainspaceObject cloneDataset(String name, BrainspaceObject sourceDataset, boolean copyGroups, BrainspaceObject addToGroup) throws IOException, BrainspaceDatasetDoesNotExistException {
        Map sourceDatasetDetails=getDatasetDetails(sourceDataset.getId());
        Map sourceDatasetIngestConfig=getDatasetIngestConfig(sourceDataset.getId());

        Set<Long> groupIds = new HashSet<>();
        if(copyGroups) {
            List<Map> sourceDatasetGroups=getDatasetGroups(sourceDataset.getId());
            for (Map sourceDatasetGroup : sourceDatasetGroups) {
                long groupId = ((Number) sourceDatasetGroup.get("groupId")).longValue();
                groupIds.add(groupId);
            }
        }
        if(addToGroup!=null) {
            groupIds.add(addToGroup.getId());
        }

        // String.join receives a single string here, the set's own text, so the log reads like
        // "with groups [3, 5]".
        LOGGER.info("Creating dataset " + name + " with groups "+String.join(", ", ""+groupIds));
        BrainspaceObject dataset = createDataset(name, groupIds, sourceDatasetDetails);
        setDatasetIngestConfig(dataset.getId(), sourceDatasetIngestConfig);
        updateDataset(dataset.getId(), name, groupIds, sourceDatasetDetails);
        return dataset;
    }

    /**
     * Wraps the items as {"docs": [...]} and uploads that JSON as the file placeholder.json with
     * PUT. The reply text is discarded.
     */
    public void submitItemsJson(long datasetId, List<Map<String, Object>> itemsMetadata) throws IOException, ParserConfigurationException, TransformerException {
        LOGGER.info("Dataset " + datasetId + " submitting JSON items: "+itemsMetadata.size());
        String url = this.apiUrl + "/dataset/" + datasetId + "/archive/json";

        Map<String, Object> root = new HashMap<>();
        root.put("docs", itemsMetadata);
        String jsonString = SerializationUtils.toJson(root);

        this.callApiFile(url, "PUT", jsonString, "json", new GenericType<String>(){});
    }

    /**
     * Builds <docs><doc><key>value</key>...</doc></docs>, one doc per map with one child per
     * entry, and uploads it as placeholder.xml with PUT. Each map key becomes an element name, so
     * a key that is not a valid XML name makes createElement throw a DOMException. A null value
     * throws NullPointerException at toString.
     */
    public void submitItemsXml(long datasetId, List<Map<String, Object>> itemsMetadata) throws IOException, ParserConfigurationException, TransformerException {
        LOGGER.info("Dataset " + datasetId + " submitting XML items: "+itemsMetadata.size());
        String url = this.apiUrl + "/dataset/" + datasetId + "/archive/xml";

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document xmlDocument = documentBuilder.newDocument();

        Element docsElement = xmlDocument.createElement("docs");
        xmlDocument.appendChild(docsElement);

        for(Map<String, Object> itemMetadata : itemsMetadata) {
            Element docElement = xmlDocument.createElement("doc");
            // Elements follow the map's own iteration order, so a HashMap gives no fixed field
            // order within a doc.
            for (String key : itemMetadata.keySet()) {
                Object value = itemMetadata.get(key);
                Element field = xmlDocument.createElement(key);
                String fieldValue = value.toString();
                field.appendChild(xmlDocument.createTextNode(fieldValue));
                docElement.appendChild(field);
            }
            docsElement.appendChild(docElement);
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = transformerFactory.newTransformer();
        // The serialized text starts directly with <docs>, with no XML declaration before it.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter stringWriter = new StringWriter();
        transformer.transform(new DOMSource(xmlDocument), new StreamResult(stringWriter));
        String xmlString = stringWriter.toString();

        this.callApiFile(url, "PUT", xmlString, "xml", new GenericType<String>(){});
    }

    /**
     * Sends the field mapping as the JSON body with PUT. The reply text is read and discarded.
     */
    public void setFieldsMapping(long datasetId, BrainspaceFieldsMapping fieldsMapping) throws IOException {
        LOGGER.info("Dataset " + datasetId + " submitting fieldmap");
        String url = this.apiUrl+"/dataset/" + datasetId + "/ingest/fieldmap";

        this.callApi(url, "PUT", fieldsMapping, new GenericType<String>(){});
    }

    /**
     * Reduces a reply map to an id and a name. The id is read through Number because Gson yields
     * Doubles, so 42.0 becomes 42. A missing id or a non-string name throws inside the try and
     * surfaces as "Cannot parse response". A missing name just leaves the name null.
     */
    private BrainspaceObject getBrainspaceObjectFromResponse(Map<String, Object> response) throws IOException {
        BrainspaceObject brainspaceObject = new BrainspaceObject();
        try {
            brainspaceObject.setId(((Number)response.get("id")).longValue());
            brainspaceObject.setName((String)response.get("name"));
            return brainspaceObject;
        } catch (Exception e) {
            throw new IOException("Cannot parse response", e);
        }
    }

    /**
     * Creates a dataset named name in the given groups and copies "autoDeploy" and
     * "autoRunModelsInfo" from the source details. Keys absent from the details are put as null
     * values. Returns the new dataset's id and name from the reply.
     */
    public BrainspaceObject createDataset(String name, Set<Long> groupIds, Map sourceDatasetDetails) throws IOException {
        LOGGER.info("Create dataset");
        String url = this.apiUrl+"/dataset";

        Map<String, Object> createDatasetRequest = new HashMap<>();
        createDatasetRequest.put("autoDeploy", sourceDatasetDetails.get("autoDeploy"));
        createDatasetRequest.put("name", name);
        createDatasetRequest.put("autoRunModelsInfo", sourceDatasetDetails.get("autoRunModelsInfo"));
        createDatasetRequest.put("groups", groupIds);

        Map<String, Object> response = this.callApi(url, "POST", createDatasetRequest, new GenericType<Map<String, Object>>() {
        });
        return getBrainspaceObjectFromResponse(response);
    }

    /**
     * Creates a tag of fixed type SINGLE_CHOICE with the given choice values and returns the
     * server's definition of it, including the ids it assigned.
     */
    public BrainspaceTagDefinition createSingleChoiceTag(long datasetId, String tagName, Collection<String> choiceValues) throws IOException {
        LOGGER.info("Create dataset");
        String url = this.apiUrl+"/dataset/"+datasetId+"/tag";

        Map<String, Object> createTagRequest = new HashMap<>();
        createTagRequest.put("name", tagName);
        createTagRequest.put("type", "SINGLE_CHOICE");
        createTagRequest.put("choiceValues", choiceValues);

        BrainspaceTagDefinition response = this.callApi(url, "POST", createTagRequest, new GenericType<BrainspaceTagDefinition>() {
        });
        return response;
    }

    /**
     * Rebuilds the tag's full choice list for the PUT. Existing choices keep their ids, and each
     * new value is added with no id. With existing choices 1 "Yes" and 2 "No" plus the new value
     * "Maybe", three choices are sent and only the third lacks an id. New values equal to existing
     * ones are not filtered out.
     */
    public BrainspaceTagDefinition updateTag(long datasetId, BrainspaceTagDefinition brainspaceTagDefinition, Collection<String> choiceValues) throws IOException {
        LOGGER.info("Create dataset");
        String url = this.apiUrl+"/dataset/"+datasetId+"/tag/"+brainspaceTagDefinition.getId();

        BrainspaceUpdateTagDefinition updateTagDefinition = new BrainspaceUpdateTagDefinition();
        updateTagDefinition.setName(brainspaceTagDefinition.getName());
        updateTagDefinition.setId(brainspaceTagDefinition.getId());
        updateTagDefinition.setType(brainspaceTagDefinition.getType());
        updateTagDefinition.setChoices(new ArrayList<>());

        for(BrainspaceTagChoice existingChoice : brainspaceTagDefinition.getChoices()) {
            BrainspaceUpdateTagChoice updateTagChoice = new BrainspaceUpdateTagChoice();
            updateTagChoice.setChoiceId(existingChoice.getId());
            updateTagChoice.setChoiceValue(existingChoice.getValue());
            updateTagDefinition.getChoices().add(updateTagChoice);
        }

        for(String choiceValue : choiceValues) {
            BrainspaceUpdateTagChoice brainspaceTagChoice = new BrainspaceUpdateTagChoice();
            brainspaceTagChoice.setChoiceValue(choiceValue);
            updateTagDefinition.getChoices().add(brainspaceTagChoice);
        }

        BrainspaceTagDefinition response = this.callApi(url, "PUT", updateTagDefinition, new GenericType<BrainspaceTagDefinition>() {
        });
        return response;
    }

    /**
     * Applies one tag choice to one document by sending {"tagChoiceId": choiceId} with PUT to the
     * document's tag resource. The reply is discarded.
     */
    public void tagItem(long datasetId, String documentId, long choiceId) throws IOException {
        String url = this.apiUrl+"/dataset/"+datasetId+"/doc/"+documentId+"/tag";

        Map<String, Object> tagRequest = new HashMap<>();
        tagRequest.put("tagChoiceId", choiceId);

        this.callApi(url, "PUT", tagRequest, new GenericType<String>(){});
    }

    /**
     * Posts an empty-string request object to the dataset's submit resource and discards the reply
     * text.
     */
    public void submitDataset(long datasetId) throws IOException {
        LOGGER.info("Dataset " + datasetId + " submitting");
        String url = this.apiUrl+"/dataset/"+datasetId+"/submit";

        this.callApi(url,  "POST", "", new GenericType<String>(){});
    }

    /**
     * String concatenation turns a missing "buildState" into the text "null" instead of throwing.
     * Any other value comes back as its string form.
     */
    public String getDatasetBuildState(long datasetId) throws IOException {
        String url = this.apiUrl+"/dataset/"+datasetId;
        Map<String, Object> response = this.callApi(url,  "GET", new GenericType<Map<String, Object>>(){});
        return "" + response.get("buildState");
    }

    /**
     * Sends the same four-field body as createDataset, with PUT, to the existing dataset's URL.
     * The reply is decoded into a map and discarded, so a reply that is not a JSON object still
     * fails the call.
     */
    public void updateDataset(long datasetId, String name, Set<Long> groupIds, Map sourceDatasetDetails) throws IOException {
        LOGGER.info("Dataset " + datasetId + " updating");
        String url = this.apiUrl+"/dataset/"+datasetId;

        Map<String, Object> createDatasetRequest = new HashMap<>();
        createDatasetRequest.put("autoDeploy", sourceDatasetDetails.get("autoDeploy"));
        createDatasetRequest.put("name", name);
        createDatasetRequest.put("autoRunModelsInfo", sourceDatasetDetails.get("autoRunModelsInfo"));
        createDatasetRequest.put("groups", groupIds);

        this.callApi(url, "PUT", createDatasetRequest, new GenericType<Map<String, Object>>() {
        });
    }

    /**
     * Sends the config map unchanged as the JSON body with PUT. cloneDataset passes the map read
     * from the source dataset by getDatasetIngestConfig.
     */
    public void setDatasetIngestConfig(long datasetId, Map sourceDatasetIngestConfig) throws IOException {
        LOGGER.info("Dataset " + datasetId + " setting ingest config");
        String url = this.apiUrl+"/dataset/"+datasetId+"/ingest/config";

        this.callApi(url, "PUT", sourceDatasetIngestConfig, new GenericType<String>() {
        });
    }
}
