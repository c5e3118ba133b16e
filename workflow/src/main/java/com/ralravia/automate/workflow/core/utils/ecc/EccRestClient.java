/*
 * Wraps a third-party service's v2 REST API for cases, collections, configurations, computers and
 * jobs, reached through the proxy request methods inherited from ThirdPartyProxyRestClient. Each
 * public method builds an endpoint path and sends it through proxyApiGetRequest or
 * proxyApiRequest. It then either lets the inherited call deserialize into a GenericType or reads
 * the raw JSON string and parses it with SerializationUtils. The computer and job methods POST a
 * FilterRequest and follow each response's next link until it is null, gathering every page into
 * one list. Their filters are where-clause strings built by the two buildWhereClause overloads.
 */
package com.ralravia.automate.workflow.core.utils.ecc;

import com.ralravia.automate.utils.ecc.internal.Pair;
import com.ralravia.automate.utils.ecc.responses.EccResponse;
import com.ralravia.automate.utils.ecc.responses.cases.Case;
import com.ralravia.automate.utils.ecc.responses.cases.Cases;
import com.ralravia.automate.utils.ecc.responses.collections.CollectionByConfiguration;
import com.ralravia.automate.utils.ecc.responses.collections.CollectionByPath;
import com.ralravia.automate.utils.ecc.responses.collections.CollectionResponse;
import com.ralravia.automate.utils.ecc.responses.collections.Collections;
import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.ecc.responses.computers.Computers;
import com.ralravia.automate.utils.ecc.responses.configurations.Configuration;
import com.ralravia.automate.utils.ecc.responses.configurations.Configurations;
import com.ralravia.automate.utils.ecc.responses.filter.FilterRequest;
import com.ralravia.automate.utils.ecc.responses.jobs.Job;
import com.ralravia.automate.utils.ecc.responses.jobs.Jobs;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.workflow.core.utils.general.ThirdPartyProxyRestClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.GenericType;

public class EccRestClient extends ThirdPartyProxyRestClient {
    /**
     * Page size given to FilterRequest for computer queries; more results than this still arrive,
     * because the loops keep following next links.
     */
    private static final int PAGE_SIZE = 1000;

    public EccRestClient(String thirdPartyServiceId, String schedulerUrl, String bearerToken, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
        super(thirdPartyServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
    }

    @Override
    public String getLogFileName() {
        // Returns null when the system property is not set.
        return System.getProperty("automate.ecc.log");
    }

    @Override
    public String getServiceName() {
        return "Nuix ECC";
    }

    public Cases getCases() throws IOException {
        return proxyApiGetRequest("/api/ecc/v2/cases", new GenericType<Cases>() {});
    }

    public Case getCase(int id) throws IOException {
        String endpoint = "/api/ecc/v2/cases/" + id;
        Cases cases = proxyApiGetRequest(endpoint, new GenericType<Cases>() {});

        // The single-case endpoint still answers with a Cases wrapper, so the first entry is
        // taken; null is returned when the wrapper, its list or the list is empty.
        return (cases == null || cases.getCases() == null || cases.getCases().size() == 0) ? null : cases.getCases().get(0);
    }

    public Case createCase(Case eccCase) throws IOException {
        EccResponse caseCreationRequest = proxyApiRequest("/api/ecc/v2/cases", "POST", eccCase, new GenericType<EccResponse>() {});
        // The caller's object is changed in place: it gets the id from the server's response, and
        // the status is set locally to "Open" rather than read back.
        eccCase.setId(caseCreationRequest.getId());
        eccCase.setStatus("Open");
        return eccCase;
    }

    public boolean deleteCase(int caseId) throws IOException {
        String endpoint = "/api/ecc/v2/cases/" + caseId;
        // Returns true whenever the DELETE call, which expects status 200, comes back without
        // throwing.
        proxyApiRequest(endpoint, "DELETE", 200);
        return true;
    }

    public Case updateCase(Case eccCase) throws IOException {
        // Uses the same endpoint and verb as createCase; the response id replaces the case's id
        // and the status is left as it was.
        EccResponse caseCreationRequest = proxyApiRequest("/api/ecc/v2/cases", "POST", eccCase, new GenericType<EccResponse>() {});
        eccCase.setId(caseCreationRequest.getId());
        return eccCase;
    }

    public Collections getCaseCollections(int caseId) throws IOException {
        String endpoint = "/api/ecc/v2/collections?caseId=" + caseId;
        return proxyApiGetRequest(endpoint, new GenericType<Collections>() {});
    }

    public CollectionResponse launchCollection(CollectionByConfiguration arguments) throws IOException {
        // The body is read as a plain string and parsed with SerializationUtils rather than
        // through a typed GenericType.
        String collectionJson = proxyApiRequest("/api/ecc/v2/collectionsByConfiguration", "POST", arguments, new GenericType<String>() {});
        return SerializationUtils.fromJson(collectionJson, CollectionResponse.class);
    }

    public CollectionResponse launchCollection(CollectionByPath arguments) throws IOException {
        String collectionJson = proxyApiRequest("/api/ecc/v2/collectionsByPath", "POST", arguments, new GenericType<String>() {});
        return SerializationUtils.fromJson(collectionJson, CollectionResponse.class);
    }

    public Configurations getConfigurations() throws IOException {
        String configurationsJson = proxyApiGetRequest("/api/ecc/v2/configurations", new GenericType<String>() {});
        return SerializationUtils.fromJson(configurationsJson, Configurations.class);
    }

    public Configuration getConfigurationForId(int configId) throws IOException {
        String endpoint = "/api/ecc/v2/configurations?id=" + configId;
        String configurationsJson = proxyApiGetRequest(endpoint, new GenericType<String>() {});
        Configurations configurations = SerializationUtils.fromJson(configurationsJson, Configurations.class);
        // Same first-entry-or-null rule as getCase, applied to the configurations list.
        return (configurations == null || configurations.getConfigurations() == null || configurations.getConfigurations().size() == 0) ? null : configurations.getConfigurations().get(0);
    }

    public List<Computer> getComputers() throws IOException {
        // No where clause is set, so every computer is requested, PAGE_SIZE at a time.
        FilterRequest filter = new FilterRequest(PAGE_SIZE);
        List<Computer> computers = new ArrayList<>();
        String endpoint = "/api/ecc/v2/computers";
        // Each pass POSTs the same filter to the current endpoint; a non-null next value becomes
        // the endpoint for the following pass. A page with a null computer list adds nothing, but
        // paging still goes on.
        do {
            String computersJson = proxyApiRequest(endpoint, "POST", filter, new GenericType<String>() {});
            Computers response = SerializationUtils.fromJson(computersJson, Computers.class);

            if (response.getComputers() != null) {
                computers.addAll(response.getComputers());
            }

            String next = response.getNext();
            if (next == null) {
                break;
            }
            endpoint = response.getNext();
        } while (true);

        return computers;
    }

    private String encodeForDerby(String computerName) {
        // Doubles single quotes so a name fits inside a quoted literal, e.g. O'Brien becomes
        // O''Brien and the term reads Name = 'O''Brien'.
        return computerName.replace("'", "''");
    }

    private String buildWhereClause(List<String> computerNames) {
        // A HashSet drops duplicate names and leaves term order unspecified. ["A","B"] gives
        // Purpose = 'Client' AND (Name = 'A' OR Name = 'B') in either order; an empty list gives
        // Purpose = 'Client' AND ().
        Set<String> computerQueries = new HashSet<>();
        for (String computerName: computerNames) {
            computerQueries.add("Name = '" + encodeForDerby(computerName) + "'");
        }
        return "Purpose = 'Client' AND (" + String.join(" OR ", computerQueries) + ")";
    }

    public List<Computer> getFilteredComputer(List<String> computerNames) throws IOException {
        FilterRequest filter = new FilterRequest(PAGE_SIZE);
        // Results come newest first by FirstContactTime and are limited to client computers whose
        // name is in the list.
        filter.setAscending(false);
        filter.setSortBy("FirstContactTime");
        filter.setWhere(buildWhereClause(computerNames));

        String endpoint = "/api/ecc/v2/computers";
        List<Computer> computers = new ArrayList<>();
        do {
            String computersJson = proxyApiRequest(endpoint, "POST", filter, new GenericType<String>() {});
            Computers response = SerializationUtils.fromJson(computersJson, Computers.class);

            if (response.getComputers() != null) {
                computers.addAll(response.getComputers());
            }

            String next = response.getNext();
            if (next == null) {
                break;
            }
            endpoint = response.getNext();
        } while (true);

        return computers;
    }

    public List<Job> getJobsForCollections(Set<Integer> collectionIds) throws IOException {
        FilterRequest filter = new FilterRequest();
        // The limit is the id count plus one, e.g. 3 for two ids; paging through next links still
        // collects anything beyond it.
        filter.setLimit(collectionIds.size() + 1);
        // Integer values are written without quotes, so {3, 7} becomes CollectionID = 3 OR
        // CollectionID = 7, in the set's iteration order.
        List<Pair> pairs = collectionIds.stream()
                .map(collectionId -> new Pair("CollectionID", collectionId))
                .collect(Collectors.toList());
        String where = buildWhereClause(pairs, "OR");
        filter.setWhere(where);

        List<Job> jobs = new ArrayList<>();

        String endpoint = "/api/ecc/v2/jobs";
        do {
            String jobsJson = proxyApiRequest(endpoint, "POST", filter, new GenericType<String>() {});
            Jobs response = SerializationUtils.fromJson(jobsJson, Jobs.class);

            if (response.getJobs() != null) {
                jobs.addAll(response.getJobs());
            }

            String next = response.getNext();
            if (next == null) {
                break;
            }
            endpoint = response.getNext();
        } while (true);

        return jobs;
    }

    public static String buildWhereClause(List<Pair> pairs, String operator) {
        List<String> clauses = new ArrayList<>();
        for (Pair pair: pairs) {
            // The key is cast to String, so a non-String key throws ClassCastException; a null
            // value throws NullPointerException at getClass.
            String identifier = (String) pair.getKey();
            Object value = pair.getValue();
            // Only values of exact class String are quoted; numbers and other types are written
            // through their toString.
            String delimiter = value.getClass() == String.class ? "'" : "";
            String clause = identifier + " = " + delimiter + value + delimiter;
            clauses.add(clause);
        }
        // The operator gets a space on each side; one pair yields its clause alone and an empty
        // list yields an empty string.
        return String.join(" " + operator + " ", clauses);
    }
}
