package com.ralravia.automate.workflow.core.utils.veritone;

import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.job.JobFilePayload;
import com.ralravia.automate.utils.models.internal.veritone.EngineDetail;
import com.ralravia.automate.utils.models.internal.veritone.JobDetail;
import com.ralravia.automate.utils.models.internal.veritone.JobStatus;
import com.ralravia.automate.utils.models.internal.veritone.OrganizationDetail;
import com.ralravia.automate.utils.models.internal.veritone.output.JobOutput;
import com.ralravia.automate.utils.models.internal.veritone.request.CancelJobsRequest;
import com.ralravia.automate.utils.models.internal.veritone.request.CreateJobRequest;
import com.ralravia.automate.utils.models.internal.veritone.response.BaseVeritoneResponse;
import com.ralravia.automate.utils.models.internal.veritone.response.CreateJobResponse;
import com.ralravia.automate.utils.models.internal.veritone.response.JobOutputResponse;
import com.ralravia.automate.utils.models.internal.veritone.response.JobOutputsResponse;
import com.ralravia.automate.utils.models.internal.veritone.response.JobStatusResponse;
import com.ralravia.automate.workflow.core.execution.options.veritone.ItemVeritoneJob;
import com.ralravia.automate.workflow.core.utils.general.ThirdPartyProxyRestClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.GenericType;

/**
 * A Java client wrapping the functionality of the Veritone REST API which allows translation of text.
 */
public class VeritoneRestClient extends ThirdPartyProxyRestClient {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VeritoneRestClient.class);

    /**
     * If the property does not specify otherwise, this is how many times to attempt the default operation - e.g.
     * status request - prior to error.
     */
    private static final int DEFAULT_NUM_RETRIES = 3;

    /**
     * If the property does not specify otherwise, this is the delay between status check requests.
     */
    private static final int DEFAULT_DELAY_SECONDS = 30;

    /**
     * Constructor for the Veritone REST client.
     * @param thirdPartyServiceId The ID to use when connecting to the scheduler.
     * @param schedulerUrl The URL of the scheduler.
     * @param bearerToken The token used to authenticate to the scheduler.
     * @param whitelistedCertFingerprints The list of cert fingerprints to check against.
     * @throws GeneralSecurityException Thrown if there was an error building the Rest EasyClient.
     */
    public VeritoneRestClient(String thirdPartyServiceId, String schedulerUrl, String bearerToken, Set<String> whitelistedCertFingerprints)  throws GeneralSecurityException {
        super(thirdPartyServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);

        // Retry count and delay can be overridden by system properties, and the defaults below
        // apply when they are unset.
        setMaxAttempts(SystemUtils.getIntegerProperty("automate.veritone.maxAttempts", DEFAULT_NUM_RETRIES));
        setDelayFactorSeconds(SystemUtils.getIntegerProperty("automate.veritone.delayFactorSeconds", DEFAULT_DELAY_SECONDS));
    }

    @Override
    public String getLogFileName() {
        // A null result means the property is unset, and the caller decides what that means.
        return System.getProperty("automate.veritone.log");
    }

    @Override
    public String getServiceName() {
        return "Veritone";
    }

    /**
     * Returning false means any error response fails at once, and no retry is made for it.
     */
    @Override
    protected boolean isResponseReattemptable(TranslationResponseStatus errorResponse) {
        // No error responses are treated as reattemptable.
        return false;
    }

    /**
     * Get a list of active Veritone engines.
     * @return A list of engines.
     */
    public List<EngineDetail> getEngines() throws IOException {
        String endpoint = "/admin/engines";
        final BaseVeritoneResponse.BaseVeritoneListResponse<EngineDetail> response =
                proxyApiGetRequest(endpoint, new GenericType<BaseVeritoneResponse.BaseVeritoneListResponse<EngineDetail>>() {});
        // Returns whatever list the response holds, and nothing is filtered on the client side.
        return response.getResult();
    }

    /**
     * Get a list of Veritone organizations.
     * @return A list of organizations.
     */
    public List<OrganizationDetail> getOrganizations() throws IOException {
        String endpoint = "/admin/organizations";
        final BaseVeritoneResponse.BaseVeritoneListResponse<OrganizationDetail> response =
                proxyApiGetRequest(endpoint, new GenericType<BaseVeritoneResponse.BaseVeritoneListResponse<OrganizationDetail>>() {});
        return response.getResult();
    }

    /**
     * Given a job ID and a file, this method generates a signed file URL for downloading later by an engine as a chunk.
     * @param jobId The job ID.
     * @param fileName The name of the file.
     * @return A signed file URL for downloading.
     * @throws IOException If there's any issue validating the request.
     */
    public String createFileDownloadUrl(final String jobId, final String fileName) throws IOException {
        final JobFilePayload filePayload = new JobFilePayload(jobId, fileName);
        final String fileDownloadEndpoint = proxyApiRequest("/fileDownloadEndpoint", "POST", filePayload, new GenericType<String>(){});
        // The proxy returns only a path, so it is prefixed with the scheduler URL to form an
        // absolute download URL.
        return schedulerUrl + fileDownloadEndpoint;
    }

    /**
     * Returns a prebuilt transcription job detail object which has been configured by Veritone to output transcriptions
     * in an appropriate format. The Veritone scheduler will use this object to create a Veritone pipeline.
     * @return A fully configured transcription job detail.
     */
    public CreateJobRequest.CreateJobDetail buildTranscriptionJobDetail() {
        // The tasks form a single chain through taskRoutes: wsa, then chunkAudio, then
        // transcription, then ow. Each correlationTaskId and correlationID must match the route
        // entries exactly, or the pipeline will not link. The chunking task splits audio into 300
        // second pieces. Transcription takes 5 chunks per work item on at most one engine, so a 30
        // minute file gives 6 chunks in 2 work items.
        final String jobDetailJsonString = "    {\n" +
                "        \"jobStatus\": \"queued\",\n" +
                "        \"tasks\": [\n" +
                "            {\n" +
                "                \"correlationTaskId\": \"wsa\",\n" +
                "                \"engineId\": \"9e611ad7-2d3b-48f6-a51b-0a1ba40fe255\",\n" +
                "                \"taskPayloadJSON\": \"{}\",\n" +
                "                \"taskStatus\": \"pending\",\n" +
                "                \"ioFolders\": [\n" +
                "                    {\n" +
                "                        \"correlationID\": \"wsaOutput\",\n" +
                "                        \"mode\": \"stream\",\n" +
                "                        \"type\": \"output\"\n" +
                "                    }\n" +
                "                ]\n" +
                "            },\n" +
                "            {\n" +
                "                \"correlationTaskId\": \"chunkAudio\",\n" +
                "                \"engineId\": \"8bdb0e3b-ff28-4f6e-a3ba-887bd06e6440\",\n" +
                "                \"taskPayloadJSON\": \"{\\\"customFFMPEGProperties\\\":{\\\"chunkSizeInSeconds\\\":\\\"300\\\"},\\\"ffmpegTemplate\\\":\\\"audio\\\"}\",\n" +
                "                \"taskStatus\": \"pending\",\n" +
                "                \"ioFolders\": [\n" +
                "                    {\n" +
                "                        \"correlationID\": \"chunkAudioInput\",\n" +
                "                        \"mode\": \"stream\",\n" +
                "                        \"type\": \"input\"\n" +
                "                    },\n" +
                "                    {\n" +
                "                        \"correlationID\": \"chunkAudioOutput\",\n" +
                "                        \"mode\": \"chunk\",\n" +
                "                        \"type\": \"output\"\n" +
                "                    }\n" +
                "                ],\n" +
                "                \"parentMustBeCompleteBeforeStarting\": true\n" +
                "            },\n" +
                "            {\n" +
                "                \"correlationTaskId\": \"transcription\",\n" +
                "                \"engineId\": \"e97d1564-39ff-4016-a034-e1f32aa9eb7d\",\n" +
                "                \"taskStatus\": \"pending\",\n" +
                "                \"ioFolders\": [\n" +
                "                    {\n" +
                "                        \"correlationID\": \"transcriptionInput\",\n" +
                "                        \"mode\": \"chunk\",\n" +
                "                        \"type\": \"input\"\n" +
                "                    },\n" +
                "                    {\n" +
                "                        \"correlationID\": \"transcriptionOutput\",\n" +
                "                        \"mode\": \"chunk\",\n" +
                "                        \"type\": \"output\"\n" +
                "                    }\n" +
                "                ],\n" +
                "                \"parentMustBeCompleteBeforeStarting\": true,\n" +
                "                \"maxEngines\": 1,\n" +
                "                \"maxRetries\": 10,\n" +
                "                \"numChunksPerWorkItem\": 5\n" +
                "            },\n" +
                "            {\n" +
                "                \"correlationTaskId\": \"ow\",\n" +
                "                \"engineId\": \"8eccf9cc-6b6d-4d7d-8cb3-7ebf4950c5f3\",\n" +
                "                \"taskStatus\": \"pending\",\n" +
                "                \"ioFolders\": [\n" +
                "                    {\n" +
                "                        \"correlationID\": \"owInput\",\n" +
                "                        \"mode\": \"chunk\",\n" +
                "                        \"type\": \"input\"\n" +
                "                    }\n" +
                "                ],\n" +
                "                \"parentMustBeCompleteBeforeStarting\": true,\n" +
                "                \"maxEngines\": 1,\n" +
                "                \"maxRetries\": 10\n" +
                "            }\n" +
                "        ],\n" +
                "        \"taskRoutes\": [\n" +
                "            {\n" +
                "                \"taskChildId\": \"wsa\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"taskParentId\": \"wsa\",\n" +
                "                \"taskParentOutputId\": \"wsaOutput\",\n" +
                "                \"taskChildId\": \"chunkAudio\",\n" +
                "                \"taskChildInputId\": \"chunkAudioInput\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"taskParentId\": \"chunkAudio\",\n" +
                "                \"taskParentOutputId\": \"chunkAudioOutput\",\n" +
                "                \"taskChildId\": \"transcription\",\n" +
                "                \"taskChildInputId\": \"transcriptionInput\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"taskParentId\": \"transcription\",\n" +
                "                \"taskParentOutputId\": \"transcriptionOutput\",\n" +
                "                \"taskChildId\": \"ow\",\n" +
                "                \"taskChildInputId\": \"owInput\"\n" +
                "            }\n" +
                "        ]\n" +
                "    }";

        // The template is parsed again on every call, so each caller gets its own job detail and
        // can change it without affecting others.
        final CreateJobRequest.CreateJobDetail jobDetail = SerializationUtils.fromJson(jobDetailJsonString, CreateJobRequest.CreateJobDetail.class);
        return jobDetail;
    }

    /**
     * Returns a prebuilt translation job detail object which has been configured by Veritone to output translations
     * in an appropriate format. The Veritone scheduler will use this object to create a Veritone pipeline.
     * @return A fully configured translation job detail.
     */
    public CreateJobRequest.CreateJobDetail buildTranslationJobDetail() {
        // Only two tasks are chained here: translation feeds its chunk output into ow, and ow
        // waits for its parent to finish. The IDs in taskRoutes must match the task and folder
        // correlation IDs.
        final String jobDetailJsonString = "{\n" +
                "    \"jobStatus\": \"queued\",\n" +
                "    \"tasks\": [\n" +
                "        {\n" +
                "            \"correlationTaskId\": \"translation\",\n" +
                "            \"engineId\": \"\",\n" +
                "            \"taskPayloadJSON\": \"{}\",\n" +
                "            \"taskStatus\": \"pending\",\n" +
                "            \"ioFolders\": [\n" +
                "                {\n" +
                "                    \"correlationID\": \"translationOutput\",\n" +
                "                    \"mode\": \"chunk\",\n" +
                "                    \"type\": \"output\"\n" +
                "                }\n" +
                "            ],\n" +
                "            \"maxEngines\": 1,\n" +
                "            \"maxRetries\": 10,\n" +
                "            \"parallelProcessing\": \"true\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"correlationTaskId\": \"ow\",\n" +
                "            \"engineId\": \"\",\n" +
                "            \"taskStatus\": \"pending\",\n" +
                "            \"ioFolders\": [\n" +
                "                {\n" +
                "                    \"correlationID\": \"owInput\",\n" +
                "                    \"mode\": \"chunk\",\n" +
                "                    \"type\": \"input\"\n" +
                "                }\n" +
                "            ],\n" +
                "            \"parentMustBeCompleteBeforeStarting\": true,\n" +
                "            \"maxEngines\": 1,\n" +
                "            \"maxRetries\": 10\n" +
                "        }\n" +
                "    ],\n" +
                "    \"taskRoutes\": [\n" +
                "        {\n" +
                "            \"taskChildId\": \"translation\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"taskParentId\": \"translation\",\n" +
                "            \"taskParentOutputId\": \"translationOutput\",\n" +
                "            \"taskChildId\": \"ow\",\n" +
                "            \"taskChildInputId\": \"owInput\"\n" +
                "        }\n" +
                "    ]\n" +
                "}";
        // A new object is returned on each call, so a caller can fill in per-job fields without
        // sharing state.
        final CreateJobRequest.CreateJobDetail jobDetail = SerializationUtils.fromJson(jobDetailJsonString, CreateJobRequest.CreateJobDetail.class);
        return jobDetail;
    }


    /**
     * Create a job or jobs. This can support multiple jobs.
     * @param jobRequest A Create job request body.
     * @return A response containing the status of the create job request.
     * @throws IOException If there's any communication issues.
     */
    public CreateJobResponse createJobs(CreateJobRequest jobRequest) throws IOException {
        String endpoint = "/proc/job/create";
        return proxyApiRequest(endpoint, "POST", jobRequest, new GenericType<CreateJobResponse>(){});
    }

    /**
     * Get the status of a particular job.
     * @param jobId The job ID.
     * @return A job status.
     * @throws IOException If there's any communication issues.
     */
    public JobStatus getJobStatus(String jobId) throws IOException {
        // The job ID is put into the path as given, so it must not contain path separators.
        String endpoint  = "/proc/job/" + jobId + "/status";
        final JobStatusResponse response = proxyApiGetRequest(endpoint, new GenericType<JobStatusResponse>(){});
        // Only the status enum is kept from the response, and the rest of the job detail is
        // discarded.
        return response.getJob().getJobStatus();
    }

    /**
     * Get the output of an existing job ID.
     * @param jobId The job ID.
     * @return A list of job outputs.
     * @throws IOException If there's any communication issues.
     */
    public List<JobOutput> getJobOutputs(String jobId) throws IOException {
        String endpoint = "/proc/job/" + jobId + "/outputs";
        final JobOutputsResponse response = proxyApiGetRequest(endpoint, new GenericType<JobOutputsResponse>(){});
        final List<JobOutput> outputs = new ArrayList<>();
        // Each listed output is fetched again by name, which costs one extra request per output.
        // The result keeps the order of the listing.
        for (final JobOutput jobOutput : response.getOutputs().getOutputs()) {
            outputs.add(getJobOutput(jobId, jobOutput.getName()));
        }
        return outputs;
    }

    /**
     * Get a named output of an existing job ID.
     * @param jobId The job ID.
     * @param outputName Name of the output to return.
     * @return The job output.
     * @throws IOException If there's any communication issues.
     */
    public JobOutput getJobOutput(String jobId, String outputName) throws IOException {
        // The output name is put into the path as given, just like the job ID.
        String endpoint = "/proc/job/" + jobId + "/output/" + outputName;
        final JobOutputResponse response = proxyApiGetRequest(endpoint, new GenericType<JobOutputResponse>(){});
        return response.getOutput();
    }

    /**
     * Cancel a job or jobs.
     * @param jobId A job ID.
     * @return The status of the jobs that were cancelled.
     * @throws IOException If there's any communication issues.
     */
    public List<JobDetail> cancelJob(String jobId) throws IOException {
        String endpoint = "/proc/jobs/cancel";
        // The request type allows several jobs, but this method only ever sends one ID.
        final CancelJobsRequest cancelJobsRequest = new CancelJobsRequest(jobId);
        final BaseVeritoneResponse.BaseVeritoneListResponse<JobDetail> response =
                proxyApiRequest(endpoint, "POST", cancelJobsRequest, new GenericType<BaseVeritoneResponse.BaseVeritoneListResponse<JobDetail>>(){});
        return response.getResult();
    }

    /**
     * Cancel a particular Veritone job if it is running.
     * @param veritoneJob The Veritone wrapper.
     */
    public void cancelJobIfRunning(final ItemVeritoneJob veritoneJob) {
        // A job with no ID was never created, so there is nothing to cancel. A null status means
        // it was never polled, so it is treated as possibly running and cancelled.
        if (veritoneJob.getJobId() != null && (veritoneJob.getJobStatus() == null || veritoneJob.getJobStatus().isRunning())) {
            try {
                LOGGER.info("Cancelling veritone job " + veritoneJob.getJobId());
                cancelJob(veritoneJob.getJobId());
            }
            catch (IOException e) {
                LOGGER.error("Error cancelling veritone job " + veritoneJob.getJobId());
            }
        }
    }

    /**
     * Wait for a Veritone job to finish.
     * @param veritoneJob The Veritone job to check on.
     * @param pollingDelay The polling delay in seconds.
     * @throws IOException If there is a communication or general error.
     */
    public void waitForJob(final ItemVeritoneJob veritoneJob, final int pollingDelay) throws IOException, InterruptedException {

        JobStatus jobStatus = null;
        int attempt = 0;

        // Poll until a status is known and no longer running. A null status (no successful poll
        // yet) keeps the loop going.
        do {
            // The sleep comes before the first request, so even a job that is already finished
            // costs one full polling delay. The delay is in seconds and is widened to long before
            // multiplying, so large values do not overflow int.
            Thread.sleep(pollingDelay * 1000L);
            try {
                jobStatus = getJobStatus(veritoneJob.getJobId());
            }
            catch(Exception e) {
                LOGGER.error("Error getting Veritone job status, attempt (" + attempt + ")", e);
                // The failure count is never reset after a successful poll. The fourth failed
                // status request during one wait rethrows the error, whichever polls failed.
                if (attempt++ > 2) {
                    LOGGER.error("Reached max attempts, throwing exception");
                    throw e;
                }
            }
            // When a poll fails, jobStatus keeps its last value, which is null if no poll has
            // succeeded yet. The loop then keeps waiting instead of treating the failure as a
            // finished job.
            veritoneJob.setJobStatus(jobStatus);
        }while(jobStatus == null || jobStatus.isRunning());

        LOGGER.info("Veritone job " + veritoneJob.getJobId() + " for item " + veritoneJob.getItem().getGuid() + " finished with status " + jobStatus);
        if (jobStatus != JobStatus.COMPLETE) {
            // Any finished state other than COMPLETE counts as failure, so callers only return
            // normally when the job really completed.
            throw new VeritoneOperationException(iu.getFormattedString("VeritoneTranslateItemsOperation.Error.VeritoneJobFinishedWithIncompleteState", veritoneJob.getJobId(), jobStatus));
        }
    }
}
