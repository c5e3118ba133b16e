/*
 * Request body for creating one or more jobs. The top level wraps a list of job details, each job
 * lists its tasks and the routes between them, and each task lists its input and output folders. A
 * route names a parent task and output id and a child task and input id, so a job's tasks form a
 * graph the receiver resolves; nothing here checks those ids against the task or folder
 * correlation ids. All classes are plain holders, and setters store the given list references as
 * they are, so later changes to a list that was passed in show up in the request.
 */
package com.ralravia.automate.utils.models.internal.veritone.request;

import com.ralravia.automate.utils.models.internal.veritone.JobStatus;

import java.util.List;

/**
 * Representation of a request sent to Veritone to create a veritone job
 */
public class CreateJobRequest {

    /**
     * Null until setJobs is called; the getter returns the stored list itself, so a caller that
     * adds to it changes this request.
     */
    private List<CreateJobDetail> jobs;

    public List<CreateJobDetail> getJobs() {
        return jobs;
    }

    public void setJobs(List<CreateJobDetail> jobs) {
        this.jobs = jobs;
    }

    /**
     * One job: the organization id and status apply to the job as a whole, while tasks and
     * taskRoutes are two separate lists that relate only through the id strings they hold.
     */
    public static class CreateJobDetail{
        private String internalOrganizationID;
        private JobStatus jobStatus;
        private List<CreateTaskDetail> tasks;
        private List<TaskRouteDetail> taskRoutes;

        public String getInternalOrganizationID() {
            return internalOrganizationID;
        }

        public JobStatus getJobStatus() {
            return jobStatus;
        }

        public List<CreateTaskDetail> getTasks() {
            return tasks;
        }

        public List<TaskRouteDetail> getTaskRoutes() {
            return taskRoutes;
        }

        public void setInternalOrganizationID(String internalOrganizationID) {
            this.internalOrganizationID = internalOrganizationID;
        }

        public void setJobStatus(JobStatus jobStatus) {
            this.jobStatus = jobStatus;
        }

        public void setTasks(List<CreateTaskDetail> tasks) {
            this.tasks = tasks;
        }

        public void setTaskRoutes(List<TaskRouteDetail> taskRoutes) {
            this.taskRoutes = taskRoutes;
        }
    }

    /**
     * One task of a job. The limits and counts are boxed numbers with no bounds checks, so zero,
     * negative and null values all pass through unchanged.
     */
    public static class CreateTaskDetail{
        private String correlationTaskId;
        private String engineId;
        private Integer maxEngines;
        private Integer maxRetries;
        /**
         * The time and chunk limits use Long while maxEngines and maxRetries use Integer, so these
         * limits accept values beyond Integer's 2,147,483,647.
         */
        private Long maxProcessingSecondsPerWorkItem;
        private Long maxWaitSecondsForChunk;
        private Long numChunksPerWorkItem;
        private Boolean parallelProcessing;
        /**
         * Boxed, so an unset flag is null here rather than false; how a null is emitted depends on
         * the serializer in use.
         */
        private Boolean parentMustBeCompleteBeforeStarting;
        /**
         * Both payload fields hold JSON already rendered as text, so any payload object has to be
         * serialized to a String before it is set here. Nothing checks that the text parses or
         * that only one of the two is filled.
         */
        private String payloadJSON;
        private String taskPayloadJSON;
        private JobStatus taskStatus;
        private List<CreateTaskIoInfo> ioFolders;

        public String getCorrelationTaskId() {
            return correlationTaskId;
        }

        public String getEngineId() {
            return engineId;
        }

        public Integer getMaxEngines() {
            return maxEngines;
        }

        public Integer getMaxRetries() {
            return maxRetries;
        }

        public Long getMaxProcessingSecondsPerWorkItem() {
            return maxProcessingSecondsPerWorkItem;
        }

        public Long getMaxWaitSecondsForChunk() {
            return maxWaitSecondsForChunk;
        }

        public Long getNumChunksPerWorkItem() {
            return numChunksPerWorkItem;
        }

        public Boolean getParallelProcessing() {
            return parallelProcessing;
        }

        public Boolean getParentMustBeCompleteBeforeStarting() {
            return parentMustBeCompleteBeforeStarting;
        }

        public String getPayloadJSON() {
            return payloadJSON;
        }

        public String getTaskPayloadJSON() {
            return taskPayloadJSON;
        }

        public JobStatus getTaskStatus() {
            return taskStatus;
        }

        public List<CreateTaskIoInfo> getIoFolders() {
            return ioFolders;
        }

        public void setCorrelationTaskId(String correlationTaskId) {
            this.correlationTaskId = correlationTaskId;
        }

        public void setEngineId(String engineId) {
            this.engineId = engineId;
        }

        public void setMaxEngines(Integer maxEngines) {
            this.maxEngines = maxEngines;
        }

        public void setMaxRetries(Integer maxRetries) {
            this.maxRetries = maxRetries;
        }

        public void setMaxProcessingSecondsPerWorkItem(Long maxProcessingSecondsPerWorkItem) {
            this.maxProcessingSecondsPerWorkItem = maxProcessingSecondsPerWorkItem;
        }

        public void setMaxWaitSecondsForChunk(Long maxWaitSecondsForChunk) {
            this.maxWaitSecondsForChunk = maxWaitSecondsForChunk;
        }

        public void setNumChunksPerWorkItem(Long numChunksPerWorkItem) {
            this.numChunksPerWorkItem = numChunksPerWorkItem;
        }

        public void setParallelProcessing(Boolean parallelProcessing) {
            this.parallelProcessing = parallelProcessing;
        }

        public void setParentMustBeCompleteBeforeStarting(Boolean parentMustBeCompleteBeforeStarting) {
            this.parentMustBeCompleteBeforeStarting = parentMustBeCompleteBeforeStarting;
        }

        public void setPayloadJSON(String payloadJSON) {
            this.payloadJSON = payloadJSON;
        }

        public void setTaskPayloadJSON(String taskPayloadJSON) {
            this.taskPayloadJSON = taskPayloadJSON;
        }

        public void setTaskStatus(JobStatus taskStatus) {
            this.taskStatus = taskStatus;
        }

        public void setIoFolders(List<CreateTaskIoInfo> ioFolders) {
            this.ioFolders = ioFolders;
        }
    }

    /**
     * mode and type are free strings rather than enums, so any value is accepted and spelling is
     * not checked here.
     */
    public static class CreateTaskIoInfo{
        private String correlationID;
        private String mode;
        private String type;

        public String getCorrelationID() {
            return correlationID;
        }

        public String getMode() {
            return mode;
        }

        public String getType() {
            return type;
        }

        public void setCorrelationID(String correlationID) {
            this.correlationID = correlationID;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One edge of the job's task graph, linking a parent's output id to a child's input id. All
     * four ids are plain strings, and this class does not detect duplicate or dangling routes.
     */
    public static class TaskRouteDetail{
        private String taskChildId;
        private String taskChildInputId;
        private String taskParentId;
        private String taskParentOutputId;

        public String getTaskChildId() {
            return taskChildId;
        }

        public String getTaskChildInputId() {
            return taskChildInputId;
        }

        public String getTaskParentId() {
            return taskParentId;
        }

        public String getTaskParentOutputId() {
            return taskParentOutputId;
        }

        public void setTaskChildId(String taskChildId) {
            this.taskChildId = taskChildId;
        }

        public void setTaskChildInputId(String taskChildInputId) {
            this.taskChildInputId = taskChildInputId;
        }

        public void setTaskParentId(String taskParentId) {
            this.taskParentId = taskParentId;
        }

        public void setTaskParentOutputId(String taskParentOutputId) {
            this.taskParentOutputId = taskParentOutputId;
        }
    }
}
