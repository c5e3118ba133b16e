/*
 * Gives ECC operations shared support: building a REST client from workflow parameters,
 * classifying job status and task type, keeping a cache of computers, and merging string
 * collections into JSON-valued workflow parameters. initializeEccClient must run before the
 * methods that use eccRestClient; getComputerIdMap copes with a missing client by returning an
 * empty map, whereas updateCachedComputersMap calls the client directly. The status helpers treat
 * a null job or status as neither finished, successful nor waiting. Collection parameters are
 * stored as JSON strings, and a parameter that evaluates to its own name is treated as unset.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.ecc.responses.computers.Presence;
import com.ralravia.automate.utils.ecc.responses.jobs.Job;
import com.ralravia.automate.utils.ecc.responses.jobs.JobStatus;
import com.ralravia.automate.utils.ecc.responses.tasks.TaskType;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.utils.ecc.EccRestClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@OperationLicenseModule(module = ModuleType.ECC_COLLECTIONS)
public abstract class EccOperation extends Operation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccOperation.class);

    /**
     * Marked transient; eccRestClient stays null until initializeEccClient assigns it.
     */
    protected transient String stageName;
    protected transient double percentageComplete;
    protected transient EccRestClient eccRestClient;

    /**
     * Terminal states: a job in any of these counts as finished even if it was cancelled, failed
     * or suspended, while wasJobSuccessful singles out FINISHED alone.
     */
    protected final transient EnumSet<JobStatus> finishedJobStates = EnumSet.of(
            JobStatus.FINISHED,
            JobStatus.CANCELLED,
            JobStatus.FAILED,
            JobStatus.SUSPENDED);

    protected final transient EnumSet<JobStatus> waitingJobStates = EnumSet.of(
            JobStatus.WAITING,
            JobStatus.AWAITING_RESOURCE,
            JobStatus.PENDING,
            JobStatus.PICKED_UP,
            JobStatus.READY);

    /**
     * Reads the service id, the scheduler URL and the protected bearer token, then builds the set
     * of accepted certificate fingerprints from a JSON list parameter plus an optional single
     * scheduler fingerprint. A failure reading the JSON list is only logged, leaving the set
     * without those entries, and a ParameterException for the single fingerprint is logged at info
     * level, so either source may be absent when the client is built.
     */
    @SuppressWarnings("unchecked")
    protected void initializeEccClient() throws ParameterException, GeneralSecurityException {
        //Initiate channel with the Scheduler
        String eccServiceId = executionContext.evalParametersIfSet("{ecc_service_id}", this);
        String schedulerUrl = executionContext.evalParametersIfSet("{scheduler_url}", this).trim();
        String bearerToken = executionContext.evalProtectedParameter("{job_bearer_token_protected}").trim();

        Set<String> whitelistedCertFingerprints = new HashSet<>();

        try{
            whitelistedCertFingerprints.addAll(
                    (Collection<String>) SerializationUtils.fromJson(
                            executionContext.evalParameters("{ecc_whitelisted_cert_fingerprints}", this)));
        } catch (Exception e) {
            LOGGER.error(e);
        }

        try {
            whitelistedCertFingerprints.add(executionContext.evalParametersIfSet("{scheduler_cert_fingerprint}", this).trim());
        } catch (ParameterException e) {
            LOGGER.info("Not using custom Scheduler cert fingerprint", e);
        }

        eccRestClient = new EccRestClient(eccServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);

        eccRestClient.setOperation(this);
    }

    /**
     * Labels one part of a split collection: ("Share", 2, 3) gives "Share (2 of 3)", while a total
     * of 1 returns the name unchanged whatever collectionPart is.
     */
    protected String getCollectionPart (String collectionName, int collectionPart, int totalCollectionParts) {
        if (totalCollectionParts == 1) {
            return collectionName;
        } else {
            return  collectionName + " (" + collectionPart + " of " + totalCollectionParts + ")";
        }
    }

    protected boolean isJobInFinishedState(Job job) {
        if (job == null || job.getStatus() == null) return false;
        return finishedJobStates.contains(job.getStatus());
    }

    protected boolean wasJobSuccessful(Job job) {
        if (job == null || job.getStatus() == null) return false;
        return job.getStatus() == JobStatus.FINISHED;
    }

    /**
     * True only for the COLLECT, COLLECT_AND_DELETE, DISK_IMAGE and NETWORK_CAPTURE task types; a
     * null job or task type yields false.
     */
    protected boolean jobCollectsFiles(Job job) {
        if (job == null || job.getTaskType() == null) return false;
        return job.getTaskType() == TaskType.COLLECT ||
                job.getTaskType() == TaskType.COLLECT_AND_DELETE ||
                job.getTaskType() == TaskType.DISK_IMAGE ||
                job.getTaskType() == TaskType.NETWORK_CAPTURE;
    }

    protected boolean isJobInWaitingState(Job job) {
        if (job == null || job.getStatus() == null) return false;
        return waitingJobStates.contains(job.getStatus());
    }

    /**
     * Keys computers by UUID; with no client yet it returns an empty map instead of failing, and a
     * repeated UUID keeps the last computer in the list.
     */
    protected Map<String, Computer> getComputerIdMap() throws IOException {
        Map<String, Computer> computers = new HashMap<>();

        if (eccRestClient == null) return computers;

        List<Computer> computerList = eccRestClient.getComputers();

        for (Computer computer : computerList) {
            computers.put(computer.getUuid(), computer);
        }

        return computers;
    }

    /**
     * Looks up the key in the supplied map and compares presence with ==; an absent key gives
     * false.
     */
    protected boolean computerExistsWithPresence(Map<String, Computer> computers, String computerName, Presence presence) {
        Computer existingComputer = computers.get(computerName);
        if (existingComputer != null) {
            return existingComputer.getPresence() == presence;
        } else {
            return false;
        }
    }

    /**
     * Requires eccRestClient to be initialised. Inserts computers not yet in the map, keyed by
     * name, and replaces an entry only when its presence changed, returning true if any insert or
     * replace happened; entries for names the server did not return are left untouched.
     */
    protected boolean updateCachedComputersMap(List<String> computerNames, Map<String, Computer> computers) throws IOException {
        boolean computersMapUpdated = false;
        List<Computer> eccComputers = eccRestClient.getFilteredComputer(computerNames);
        for (Computer computer : eccComputers) {
            Computer existingComputer = computers.get(computer.getName());

            if (existingComputer != null) {
                if (computer.getPresence() != existingComputer.getPresence()) {
                    computers.put(computer.getName(), computer);
                    computersMapUpdated = true;
                }
            } else {
                computers.put(computer.getName(), computer);
                computersMapUpdated = true;
            }
        }

        return computersMapUpdated;
    }

    /**
     * Returns the id as a string, or "-1" when the name is not in the map, so callers get a
     * sentinel instead of null.
     */
    protected String resolveComputerId(String computerName, Map<String, Computer> computers){
        Computer computer = computers.get(computerName);
        if (computer == null) return "-1";
        else return String.valueOf(computer.getId());
    }

    /**
     * Merges the given values into a JSON collection held in a custom parameter and writes the
     * result back. If the parameter evaluates to its own name it counts as unset and the given
     * collection is stored as is; otherwise an existing ["a"] plus ["b"] becomes ["a","b"]. On any
     * failure the error is logged and whichever collection is held at that point is still stored.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void concatenateToCollectionJson(String parameterName, Collection<String> collection) {

        Collection<String> parameterCollection = collection;
        try {
            String collectionJson = executionContext.evalParameters(parameterName, this);
            //don't try to deserialize empty/initial parameter without set values
            if (!collectionJson.equals(parameterName)){
                parameterCollection = (Collection<String>) SerializationUtils.fromJson(collectionJson);
                parameterCollection.addAll(collection);
            }
        } catch (Exception e) {
            LOGGER.error("Could not concatenate values to parameter " + parameterName, e);
        }

        executionContext.getExecutionCustomParameters().put(
                trackParameter(new StaticParameter(parameterName, SerializationUtils.toJson(parameterCollection))));
    }

    /**
     * False when the parameter is unset (evaluates to its own name), cannot be parsed, or holds an
     * empty collection; true only for a non-empty one.
     */
    protected boolean hasAgentsDeployed () {
        try {
            String collectionJson = executionContext.evalParameters("{ecc_deployed_computer_names}", this);
            if (collectionJson.equals("{ecc_deployed_computer_names}")) return false;
            @SuppressWarnings("unchecked")
            Collection<String> parameterCollection = (Collection<String>) SerializationUtils.fromJson(collectionJson);
            return parameterCollection.size() > 0;
        } catch (Exception e) {
            LOGGER.error("Could not parse {ecc_deployed_computer_names} parameter,", e);
            return false;
        }
    }
}
