/*
 * Wraps one user's session with an ECC service over HTTP basic authentication, offering typed
 * reads of computers, configurations and cases plus a raw proxy for any endpoint. Every request
 * goes through the same chain: callGetApi and the four-argument callApi delegate to the
 * five-argument callApi, which resolves the URL in callApiResponse and then reads the body with
 * the session's ObjectMapper. A relative path gets the configured service URL prefixed, while an
 * absolute URL is accepted only when its scheme, host and port match the service. startSession
 * must run before any request, since it creates the REST client that prepareRequest and
 * closeSession use.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.ecc.responses.cases.Case;
import com.ralravia.automate.utils.ecc.responses.cases.Cases;
import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.ecc.responses.computers.Computers;
import com.ralravia.automate.utils.ecc.responses.configurations.Configuration;
import com.ralravia.automate.utils.ecc.responses.configurations.Configurations;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.EccService;
import com.ralravia.automate.utils.models.api.thirdparty.EccUserCredential;
import com.ralravia.automate.workflow.core.utils.general.ObjectMapperProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class EccServiceSession extends ThirdPartyServiceSession<EccService, EccUserCredential> {

    /**
     * Built once in the main constructor; the copy constructor passes the same instance on, so
     * clones share one mapper.
     */
    private final ObjectMapper objectMapper;

    public EccServiceSession(String userId, EccService eccService, EccUserCredential userCredential,
            SchedulerApplication schedulerApplication) {
        super(userId, eccService, userCredential, schedulerApplication);
        objectMapper = new ObjectMapperProvider().getContext(null);
    }

    /**
     * Used by clone(); the mapper reference is reused rather than rebuilt.
     */
    public EccServiceSession(EccServiceSession eccServiceSession) {
        super(eccServiceSession);
        this.objectMapper = eccServiceSession.objectMapper;
    }

    @Override
    public String getLogKey() {
        return "logApiEcc";
    }

    @Override
    public Object proxy(ApiProxyRequest apiProxyRequest) throws IOException {
        Entity<Object> requestBody;
        // A missing body is sent as an empty JSON object, so endpoints that expect a payload still
        // receive valid JSON.
        if (apiProxyRequest.getBody() != null) {
            requestBody = Entity.json(apiProxyRequest.getBody());
        } else {
            requestBody = Entity.json(new HashMap<>());
        }
        // When the caller wants the raw response, the Response is returned without being read or
        // closed here; otherwise callApi reads it into a generic Object and closes it.
        if (apiProxyRequest.getProxyResponse()) {
            return callApiResponse(apiProxyRequest.getEndpoint(),
                apiProxyRequest.getMethod(),
                requestBody,
                apiProxyRequest.getApiVersion(),
                true);
        }
        return callApi(apiProxyRequest.getEndpoint(),
                apiProxyRequest.getMethod(),
                requestBody,
                new GenericType<Object>() {},
                apiProxyRequest.getApiVersion());
    }


    /**
     * Posts the same filter to each page in turn, following the next value returned by the service
     * until it is null. For example, a first page of 1000 computers with next set and a second
     * page of 250 with next null returns 1250 computers.
     */
    public List<Computer> getComputers() throws IOException {
        // Page size for the computers query
        Map<String, Object> filter = new HashMap<>();
        filter.put("limit", 1000);

        List<Computer> computers = new ArrayList<>();
        String endpoint = "/api/ecc/v2/computers";
        while (true) {
            Computers computersObj = callApi(endpoint, "POST", Entity.json(filter), new GenericType<Computers>() {}, null);
            if (computersObj.getComputers() != null) {
                computers.addAll(computersObj.getComputers());
            }
            // A next link is usually absolute, so callApiResponse only follows it when it points
            // at the configured service.
            String next = computersObj.getNext();
            if (next == null) {
                break;
            }
            // Move to the next page
            endpoint = next;
        }

        // An empty result comes back as null rather than an empty list, so callers only need a
        // null check.
        return computers.size() == 0 ? null : computers;
    }

    /**
     * Makes a single GET with no paging and returns null when the response, its list, or the
     * list's contents are missing.
     */
    public List<Configuration> getConfigurations() throws IOException {
        String endpoint = "/api/ecc/v2/configurations";
        Configurations configurations = callGetApi(endpoint, new GenericType<Configurations>() {});
        if (configurations == null || configurations.getConfigurations() == null) {
            return null;
        }

        return configurations.getConfigurations().size() == 0 ? null : configurations.getConfigurations();
    }

    public List<Case> getCases() throws IOException {
        String endpoint = "/api/ecc/v2/cases";
        Cases cases = callGetApi(endpoint, new GenericType<Cases>() {});
        if (cases == null || cases.getCases() == null) {
            return null;
        }

        return cases.getCases().size() == 0 ? null : cases.getCases();
    }

    /**
     * Makes a real cases request as the connectivity check and reports the count, where null
     * counts as zero ("Cases: 0"); request failures propagate to the caller.
     */
    @Override
    protected String testService(Map<String, Object> values) throws Exception {
        List<Case> cases = getCases();
        return "Cases: " + (cases == null ? 0 : cases.size());
    }

    /**
     * A GET sends no body and no API version.
     */
    private <ResponseType> ResponseType callGetApi(String url, GenericType<ResponseType> entityType) throws IOException {
        return callApi(url, "GET", null, entityType);
    }

    private <RequestType, ResponseType> ResponseType callApi(String url,
            String method,
            Entity<RequestType> body,
            GenericType<ResponseType> entityType) throws IOException {
        return callApi(url, method, body, entityType, null);
    }

    private <RequestType, ResponseType> ResponseType callApi(String url,
            String method,
            Entity<RequestType> body,
            GenericType<ResponseType> entityType,
            String apiVersion) throws IOException {

        // try-with-resources closes the Response once the entity is read, even when reading
        // throws.
        try (Response response = callApiResponse(url, method, body, apiVersion, false)) {
            return readResponseEntity(objectMapper, response, entityType);
        }
    }

    private <RequestType> Response callApiResponse(String url,
            String method,
            Entity<RequestType> body,
            String apiVersion,
            boolean proxyRequest) throws IOException {

            String fullUrl;
            // An absolute URL, as detected by the inherited httpsPattern, is used only if it has
            // the service's origin, which keeps the basic-auth header from going to another host.
            if (httpsPattern.matcher(url).find()) {
                if (!isServiceOrigin(url)) {
                    throw new IOException("URL does not belong to the configured service: " + url);
                }
                fullUrl = url;
            } else {
                // The path is appended verbatim, so a service URL ending in "/" plus
                // "/api/ecc/v2/cases" yields a double slash.
                fullUrl = service.getUrl() + url;
            }

            return callApiResponse(fullUrl, method, body, proxyRequest);
    }

    /**
     * Compares scheme and host case-insensitively and the ports after defaulting; a parse failure
     * or a null URL returns false, so unparseable input is rejected.
     */
    private boolean isServiceOrigin(String url) {
        try {
            URI target = new URI(url);
            URI base = new URI(service.getUrl());
            return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && effectivePort(target) == effectivePort(base);
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Without an explicit port, http maps to 80 and every other scheme, including null, to 443, so
     * an https URL with no port matches a base URL written with port 443.
     */
    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
    }

    /**
     * Creates the REST client with certificate-fingerprint whitelist validation; prepareRequest
     * dereferences this client, so this must run first.
     */
    @Override
    protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception {
        this.logChannel = logChannel;
        this.client = DropwizardRestClientFactory.getClientWithWhitelistValidation(getClientName(), whitelistedCertFingerprints, schedulerApplication, schedulerApplication.getConfiguration());
    }

    @Override
    protected void closeSession() {
        if (this.client != null) {
            this.client.close();
        }
    }

    /**
     * Synchronized, so concurrent requests on one session build their headers one at a time, after
     * validateRequest has passed.
     */
    @Override
    protected synchronized Invocation.Builder prepareRequest(String url) throws IOException {
        validateRequest();
        // Joins username and password as "username:password", encodes it in UTF-8 and then Base64;
        // for example, "u" and "p" give "dTpw".
        String basicAuthCredentials = Base64.getEncoder()
            .encodeToString(
                (userCredential.getUsername() + ":" + userCredential.getPassword()).getBytes(StandardCharsets.UTF_8));
        return client.target(url)
            .request(new String[]{MediaType.APPLICATION_JSON})
            .header(HttpHeaders.AUTHORIZATION, "Basic " + basicAuthCredentials);
    }

    @Override
    public EccServiceSession clone() {
        return new EccServiceSession(this);
    }

    /**
     * Throws LicenseException unless the instance licence covers the ECC collections module.
     */
    @Override
    public void assertInstanceLicensed() throws LicenseException {
        LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
        LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
        licenceUtils.assertModuleLicensed(ModuleType.ECC_COLLECTIONS, false);
    }
}
