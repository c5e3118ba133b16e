/*
 * Builds a ZIP archive of scheduler log data and streams it into a JAX-RS response body. When job
 * details were given, write first calls writeJobDetails to add job-level files: workflows,
 * parameters, library files, the execution log, an audit change log and per-operation MIME
 * statistics. It then gathers log descriptors from every DAO, unless a set was passed in. For each
 * descriptor it pages through events from all DAOs together, merging, sorting and de-duplicating
 * them into one ZIP entry. A semaphore from the logs resource is checked, never acquired, at
 * several points, and the download stops when it has no permits; every DAO call runs inside a
 * synchronized block on that DAO object.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.logging.LoggingDao;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.MimeTypeStat;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.logging.LogInfoModel;
import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponent;
import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.StreamingOutput;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Holds the inputs of one download request. write is the only public entry point; after a first
 * call, logsInfo is no longer null, so a second call reuses the gathered set instead of querying
 * the DAOs again.
 */
public class ZippedLogsStreamingOutput implements StreamingOutput {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ZippedLogsStreamingOutput.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Stays null when the caller asked for range logs rather than one job's logs.
     */
    private JobDetailsModel detailsModel;
    /**
     * Set only by the constructors, and only when detailsModel is non-null. It decides whether
     * writeJobDetails runs and whether descriptors are looked up by job id or by date range.
     */
    private boolean requestedJobLogs = false;
    /**
     * Every DAO in this list is queried for every page of every log, and their rows are merged
     * into one entry.
     */
    private final List<LoggingDao> loggingDaos;
    /**
     * Null means write discovers the descriptors itself from the DAOs.
     */
    private Set<LogInfoModel> logsInfo;
    /**
     * Start of the time window; also the cursor each log's paging restarts from.
     */
    private long afterDate;
    /**
     * End of the time window. Only the range lookup and the system-log queries receive it; job-log
     * queries get just a start date.
     */
    private long beforeDate;
    private boolean canViewSensitive = false;
    /**
     * Source of the rollover lock, the download timeout settings, the DAOs and the library and
     * profile resources used below.
     */
    private SchedulerApplication schedulerApplication;

    /**
     * Takes a ready descriptor set, so write skips the DAO discovery step and writes exactly these
     * logs.
     */
    public ZippedLogsStreamingOutput(List<LoggingDao> loggingDaos, JobDetailsModel detailsModel, Set<LogInfoModel> logsInfo, long afterDate, long beforeDate, SchedulerApplication schedulerApplication) {
        this.loggingDaos = loggingDaos;
        this.logsInfo = logsInfo;
        if(detailsModel!=null){
            this.requestedJobLogs = true;
            this.detailsModel = detailsModel;
        }
        this.afterDate = afterDate;
        this.beforeDate = beforeDate;
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Leaves logsInfo null, so write builds the descriptor set from the DAOs.
     */
    public ZippedLogsStreamingOutput(List<LoggingDao> loggingDaos, JobDetailsModel detailsModel, long afterDate, long beforeDate, SchedulerApplication schedulerApplication) {
        this.loggingDaos = loggingDaos;
        if(detailsModel!=null){
            this.requestedJobLogs = true;
            this.detailsModel = detailsModel;
        }
        this.afterDate = afterDate;
        this.beforeDate = beforeDate;
        this.schedulerApplication = schedulerApplication;
    }
    /**
     * Streams logs and writes it to ZIP output stream.
     *
     * @param outputStream ZIP file output stream.
     */
    @Override
    public void write(OutputStream outputStream) {
        // The UTF-8 charset applies to entry names and comments. BEST_SPEED trades compression
        // ratio for less CPU on large log streams.
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8);
        zipOutputStream.setLevel(Deflater.BEST_SPEED);

        // Page size of each DAO, used to detect the last page: a refill in which no DAO returns
        // this many events ends the loop for the current log.
        final int listSize = 8192;
        // Paging cursor passed to the DAO queries; reset to afterDate for each log.
        long currentDate = afterDate;
        // Entry timestamps, recomputed for each log and applied once its content is written.
        long creationDate = 0L;
        long lastModifiedDate = 0L;
        ZipEntry currentEntry = null;
        // The timeout is measured from here, so it covers the job details and all entries
        // together, not each entry separately.
        long downloadStartDate = System.currentTimeMillis();
        try{
            // The permits are only inspected, never taken: zero available permits means a rollover
            // holds the lock, and the download ends with whatever has been written so far.
            Semaphore lock = schedulerApplication.getLogsResource().getDaoLock();
                /*
                    Write job details to the zip file.
                 */
            if (this.requestedJobLogs) {
                // writeJobDetails catches every exception itself, so a failure there never
                // prevents the log entries below from being written.
                writeJobDetails(zipOutputStream);
                zipOutputStream.flush();
            }
            // A set passed to the constructor is written as given. Otherwise the logs written are
            // the ones gathered from the DAOs below.
            if (this.logsInfo == null) {
                // A HashSet, so descriptors returned by several DAOs collapse as far as
                // LogInfoModel equality allows; its iteration order, and so the order of entries
                // in the ZIP, is unspecified.
                this.logsInfo = new HashSet<>();
                for (LoggingDao loggingDao : this.loggingDaos) {
                    // Closing before returning still finishes the ZIP, so the client receives a
                    // valid but partial archive.
                    if(lock.availablePermits() == 0) {
                        LOGGER.warn("Exiting download, logs requested while database is being rolled over.");
                        zipOutputStream.close();
                        return;
                    }
                    if (this.requestedJobLogs) {
                        synchronized (loggingDao) {
                            this.logsInfo.addAll(loggingDao.getLogsForJobId(detailsModel.getSettings().getId()));
                        }
                    } else {
                        synchronized (loggingDao) {
                            this.logsInfo.addAll(loggingDao.getLogsForRange(this.afterDate, this.beforeDate));
                        }
                    }
                }
            }
            for (LogInfoModel logInfo : this.logsInfo) {
                // Each log is read from the start of the window, whatever the cursor reached for
                // the previous log.
                currentDate = this.afterDate;
                if(lock.availablePermits() == 0) {
                    LOGGER.warn("Exiting download, logs requested while database is being rolled over.");
                    zipOutputStream.close();
                    return;
                }
                // Holds one page from each DAO, appended one after another; nothing is sorted yet.
                List<LogEventModel> logs = new ArrayList<>();
                // Long.MAX_VALUE means no DAO has returned a full page. Otherwise it holds the
                // date the next refill resumes from.
                long nextDate = Long.MAX_VALUE;
                for (LoggingDao loggingDao : this.loggingDaos) {
                    synchronized (loggingDao) {
                        // Marks where this DAO's rows begin, so lastDateOfFullPage measures only
                        // this DAO's page and not the whole merged list.
                        int pageStart = logs.size();
                        // The first query chooses job logs purely by whether the descriptor has a
                        // job id.
                        if (logInfo.getJobId() != null) {
                            logs.addAll(loggingDao.getJobLogs(logInfo.getId(), logInfo.getJobId(), currentDate));
                        } else {
                            logs.addAll(loggingDao.getSystemLogs(logInfo.getId(), currentDate, this.beforeDate));
                        }
                        // Example with the page size of 8192: DAO A returns 8192 rows ending at
                        // date 500, DAO B returns 8192 rows ending at 450, and DAO C returns 100
                        // rows. nextDate becomes 450, and C's short page leaves it unchanged.
                        nextDate = lastDateOfFullPage(logs.subList(pageStart, logs.size()), listSize, nextDate);
                    }
                }
                // No rows from any DAO means no entry is created for this log at all.
                if (logs.size() == 0) {
                    LOGGER.info("Log size is zero skipping");
                    continue;
                }
                // Taken from the first row in the order the DAOs returned it, before the sort
                // inside the loop below.
                creationDate = logs.get(0).getDate();
                String component = logInfo.getComponent();
                String entryName = "";
                // Only these four components get a generated file name; every other component uses
                // its descriptor id directly as the entry name.
                if (component.equals(SchedulerComponent.API_CLIENT.name()) || component.equals(SchedulerComponent.ENGINE.name()) || component.equals(SchedulerComponent.ENGINE_SERVER.name()) || component.equals(SchedulerComponent.SCHEDULER.name())) {
                    entryName = getEntryName(logInfo.getId(), logInfo.getComponent(), logInfo.getJobId());
                } else {
                    entryName = logInfo.getId();
                }
                LOGGER.info("Logs preparing file " + entryName + " ...");
                currentEntry = new ZipEntry(entryName);
                try {
                    // putNextEntry also closes the previous entry. Each log entry starts with a
                    // byte order mark, like the text entries in writeJobDetails.
                    zipOutputStream.putNextEntry(currentEntry);
                    appendBOM(zipOutputStream);
                } catch (IOException ioe) {
                    //In case when files (logs) share the same name, exception will be thrown
                    if(ioe instanceof ZipException){
                        LOGGER.error("Error when adding new entry", ioe);
                        continue;
                    }
                    throw ioe;
                }
                // Tracks rows already written to this entry. Refills restart at the boundary date,
                // so rows on that date come back a second time and are filtered out here.
                Set<UUID> resultSetRowIds = new HashSet<>();
                // Read once per log from the configuration; the log message below shows the value
                // is in milliseconds.
                boolean downloadTimeoutEnabled = schedulerApplication.getConfiguration().isEnableCentralizedLoggingDownloadTimeout();
                long downloadTimeout = schedulerApplication.getConfiguration().getCentralizedLoggingDownloadTimeout();
                try {
                    boolean finished = false;
                    do {
                        // Checked once per page, so a rollover that starts during a long entry
                        // also stops the download.
                        if (lock.availablePermits() == 0) {
                            LOGGER.warn("Exiting download, logs requested while database is being rolled over.");
                            zipOutputStream.close();
                            return;
                        }
                        //Sort by date and then log line to properly display system logs
                        logs.sort(Comparator.comparing(LogEventModel::getDate).thenComparing(LogEventModel::getLogLine));
                        for (LogEventModel log : logs) {
                            // Rows after the refill date come back with the refill, so they are
                            // written then, in date order with the rest of that DAO's rows.
                            if (log.getDate() > nextDate) {
                                break;
                            }
                            // Packs the date into the high 64 bits and the line number into the
                            // low 64 bits. Rows with the same date and line, even from different
                            // DAOs, are written only once.
                            UUID uniqueRowId = new UUID(log.getDate(), log.getLogLine());
                            if (resultSetRowIds.add(uniqueRowId)) {
                                // The stored message bytes are written as they are, with no
                                // separator added between rows.
                                zipOutputStream.write(log.getMessage());
                            }
                        }
                        // Pushes each page through the buffer to the client, so memory use stays
                        // around one page per DAO.
                        zipOutputStream.flush();
                        // On timeout the ZIP is closed and returned as it stands, keeping the
                        // entries and the part of this entry already written.
                        if (downloadTimeoutEnabled) {
                            long timePassed = System.currentTimeMillis() - downloadStartDate;
                            if (timePassed > downloadTimeout) {
                                LOGGER.error("Log download took " + timePassed + " ms, which exceeds timeout of " + downloadTimeout + " ms");
                                zipOutputStream.close();
                                return;
                            }
                        }
                        // No full page from any DAO means no more data, but the refill below is
                        // skipped only when finished is set. A full page always triggers another
                        // query, even if it turns out to be empty.
                        if (nextDate == Long.MAX_VALUE) {
                            // Example: a first fetch of 8192 rows from one DAO sets nextDate. The
                            // refill from that date returns 3000 rows, leaving nextDate at
                            // Long.MAX_VALUE, so this pass writes them and the loop ends.
                            finished = true;
                        }
                        // Each refill resumes from the oldest last date among the DAOs that
                        // returned a full page. Rows already written are fetched again and removed
                        // by the row-id set above.
                        lastModifiedDate = logs.get(logs.size() - 1).getDate();
                        // When finished is set, this stores Long.MAX_VALUE, but the cursor is not
                        // read again because the next log resets it.
                        currentDate = nextDate;
                        logs.clear();
                        nextDate = Long.MAX_VALUE;
                        if (!finished) {
                            for (LoggingDao loggingDao : this.loggingDaos) {
                                synchronized(loggingDao) {
                                    int pageStart = logs.size();
                                    // Unlike the first query, which goes by job id alone, the
                                    // refill also requires one of these components. A job-bound
                                    // log of any other component is refilled through
                                    // getSystemLogs.
                                    if ((logInfo.getComponent().equals(SchedulerComponent.ENGINE.name()) ||
                                            logInfo.getComponent().equals(SchedulerComponent.API_CLIENT.name()) ||
                                            logInfo.getComponent().equals(SchedulerComponent.NUIX_LOG.name()) ||
                                            logInfo.getComponent().equals(SchedulerComponent.NUIX_STD_OUT_LOG.name()) ||
                                            logInfo.getComponent().equals(SchedulerComponent.NUIX_STD_ERR_LOG.name()) ||
                                            logInfo.getComponent().equals(SchedulerComponent.NUIX_DERBY_LOG.name()) ||
                                            logInfo.getComponent().equals(SchedulerComponent.OTHER.name())) &&
                                                    logInfo.getJobId() != null) {
                                        logs.addAll(loggingDao.getJobLogs(logInfo.getId(), logInfo.getJobId(), currentDate));
                                    } else {
                                        logs.addAll(loggingDao.getSystemLogs(logInfo.getId(), currentDate, this.beforeDate));
                                    }
                                    // Same full-page test as in the first fetch, so nextDate again
                                    // ends up as the smallest last date among the DAOs whose page
                                    // was full.
                                    nextDate = lastDateOfFullPage(logs.subList(pageStart, logs.size()), listSize, nextDate);
                                }
                            }
                        }
                    } while (!finished);
                } catch (IOException ioe) {
                    // Rethrown so that a broken output stream ends the download. Any other
                    // exception ends only this entry: its times are still set and the next log
                    // goes ahead.
                    throw ioe;
                } catch (Exception e) {
                    LOGGER.error("Failed to write to log stream", e);
                }
                // Set after the content is written, because the dates are known only once paging
                // is done.
                currentEntry.setCreationTime(FileTime.fromMillis(creationDate));
                currentEntry.setLastModifiedTime(FileTime.fromMillis(lastModifiedDate));
            }
        } catch (IOException ioe) {
            // Returns without the close attempt below.
            LOGGER.error("Output stream closed", ioe);
            return;
        } catch (Exception e) {
            // Failures other than IOException fall through to the close below, so the archive is
            // still finished.
            LOGGER.error("Failed to generate logs", e);
        }
        try{
            // Closing finishes the archive structure and also closes the response stream it wraps.
            zipOutputStream.close();
        }catch (Exception e){
            LOGGER.error("Failed to close output stream", e);
        }
    }

    /**
     * Adds job-level entries before any log entry. With VIEW_SENSITIVE it writes these in order:
     * FILE_CONTENTS parameter files, history library files, the submitted and executed workflows
     * as .rfn and .html, and the parameters TSV. The execution log follows for every user. With
     * the permission again, the audit change log CSV and the per-operation MIME stats come last.
     * Each part catches its own exceptions, and the outer catch handles anything left, so the
     * declared IOException never leaves this method.
     */
    private void writeJobDetails(ZipOutputStream out) throws IOException {
        try {
            LOGGER.info("Job logs preparing job details ...");
            JobModel model = this.detailsModel.getSettings();
            // This local variable shadows the field of the same name; the permission comes from
            // the job model's user permissions.
            boolean canViewSensitive = model.getUserPermissions().contains(Permission.VIEW_SENSITIVE);
            // Defaults to the current time when the job has no state change date. It is used as
            // both the creation and the modified time of every generated entry.
            long lastModified = DateTime.now().getMillis();
            if (model.getLastStateChangedDate() != null) {
                lastModified = model.getLastStateChangedDate();
            }
            // Shared prefix for the .tsv, .log and _changelog.csv entries.
            String sanitizedModelName = FormattingUtils.sanitizeFilename(model.getName());
            //user without VIEW_SENSITIVE can still download logs but not job details and job parameters
            if (canViewSensitive) {
                LOGGER.info("Job logs preparing job parameters ...");
                StringBuilder parameterString = new StringBuilder();
                parameterString.append("ParameterName\tValue");
                for (Parameter workflowParameter : model.getSessionParameters()) {
                    String row = workflowParameter.getName() + "\t";
                    // The value must split on ':' into exactly two parts, for example
                    // report.txt:<encoded data>. That yields the entry Additional
                    // Files/report.txt, since CUSTOM_FILE has no folder of its own. A name
                    // containing a colon gives more than two parts: it is logged, gets no entry,
                    // and its row shows unknown.
                    if (ParameterType.FILE_CONTENTS.equals(workflowParameter.getParameterType())) {
                        String filename = "unknown";
                        String[] fileDataSplit = workflowParameter.getValue().split(":");
                        if (fileDataSplit.length == 2) {
                            filename = fileDataSplit[0];
                            ZipEntry fileEntry = new ZipEntry(getFileDirectoryForType(LibraryNuixFileType.CUSTOM_FILE) + FormattingUtils.sanitizeFilename(filename));
                            out.putNextEntry(fileEntry);
                            out.write(FileUtils.decodeFileData(fileDataSplit[1]));
                        } else {
                            LOGGER.error("Unexpected parameter " + workflowParameter.getName() + " value format");
                        }
                        // The TSV row shows only the file name, never the file content.
                        row = row + filename;
                    } else if (!workflowParameter.isSensitive()) {
                        row = row + workflowParameter.getValue();
                    }
                    // Rows are separated by CRLF, with the header row first and no trailing line
                    // break.
                    parameterString.append("\r\n").append(row);
                }

                // Execution profile parameters are appended after the session parameters. Here the
                // Parameter built from each name and value decides whether the value is hidden.
                if (model.getExecutionProfileId() != null) {
                    ExecutionProfileModel executionProfile = SchedulerApplication.getInstance().getExecutionProfileResource().getExecutionProfile(model.getExecutionProfileId());
                    if (executionProfile != null) {
                        for (String executionParameter : executionProfile.getWorkflowParameters().keySet()) {
                            Parameter parameter = new Parameter(executionParameter, executionProfile.getWorkflowParameters().get(executionParameter));
                            String row = parameter.getName() + "\t" + (!parameter.isSensitive() ? parameter.getValue() : "");
                            parameterString.append("\r\n").append(row);
                        }
                    }
                }

                String workflowXml = null;
                String workflowDynamicUpdateXml = null;
                // One timestamp is shared by all the history updates made for this download.
                long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();
                List<HistoryComponent> jobHistory = schedulerApplication.getLoggingResource().getActiveLoggingDao().getJobHistoryComponents(model.getId());
                for (HistoryComponent historyComponent : jobHistory) {
                    try {
                        try {
                            // A failed update is logged and does not stop this component from
                            // being exported.
                            schedulerApplication.getLoggingResource().getActiveLoggingDao().updateComponentHistory(historyComponent.getId(), historyComponent.getVersion(), historyComponent.getType(), currentTimeMillis);
                        } catch (Exception e) {
                            LOGGER.error("Unable to update component history", e);
                        }
                        if (historyComponent.getType() == HistoryComponentType.WORKFLOW) {
                            // Only the first WORKFLOW component in the list the DAO returns is
                            // kept; later ones are ignored.
                            if (workflowXml == null) {
                                workflowXml = historyComponent.getData();
                            }
                        } else if (historyComponent.getType() == HistoryComponentType.WORKFLOW_DYNAMIC_UPDATE && workflowDynamicUpdateXml == null) {
                            workflowDynamicUpdateXml = historyComponent.getData();
                        } else {
                            try {
                                // Every other component is read as a JSON FileLibraryFile and
                                // written under the folder for its type. Its times are set on the
                                // entry after putNextEntry.
                                FileLibraryFile file = SerializationUtils.fromJson(historyComponent.getData(), FileLibraryFile.class);
                                String sanitizedFileName = FormattingUtils.sanitizeFilename(file.getName());
                                ZipEntry fileEntry = new ZipEntry(getFileDirectoryForType(file.getNuixFileType()) + sanitizedFileName);
                                out.putNextEntry(fileEntry);
                                fileEntry.setCreationTime(FileTime.fromMillis(file.getCreatedDate()));
                                fileEntry.setLastModifiedTime(FileTime.fromMillis(file.getLastStateChangedDate()));
                                // Uses the local decoder, which falls back to the raw UTF-8 bytes
                                // when the data is not valid Base64.
                                out.write(decodeFileData(file.getData()));
                            } catch (Exception e) {
                                LOGGER.error("Cannot deserialize " + model + " history component " + historyComponent.getId(), e);
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Job logs cannot handle component", e);
                    }
                }

                // The library copy is used only when the history holds no WORKFLOW component.
                if (workflowXml == null && model.getLibraryWorkflowId() != null) {
                    Workflow libraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(model.getLibraryWorkflowId());
                    if (libraryWorkflow != null) {
                        workflowXml = schedulerApplication.getLibraryResource().getLibraryWorkflow(model.getLibraryWorkflowId()).getOperationsXml();
                    }
                }

                LOGGER.info("Job logs preparing submitted workflow ...");
                try {
                    if (workflowXml != null) {
                        //add workflow as .rfn file
                        ImmutableWorkflow workflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflowXml);
                        String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(workflow.getName());
                        // The suffix keeps the submitted workflow's entries from colliding with
                        // the executed workflow's entries when both have the same name. For a
                        // workflow named Flow, this gives Flow (Submitted).rfn next to Flow.rfn.
                        if (workflowDynamicUpdateXml != null) {
                            sanitizedWorkflowName = sanitizedWorkflowName + " (Submitted)";
                        }
                        ZipEntry rfnEntry = new ZipEntry(sanitizedWorkflowName + ".rfn");
                        out.putNextEntry(rfnEntry);
                        appendBOM(out);
                        rfnEntry.setCreationTime(FileTime.fromMillis(lastModified));
                        rfnEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
                        out.write(workflow.toXml().getBytes(UTF_8));

                        //add workflow as .html file
                        ZipEntry htmlEntry = new ZipEntry(sanitizedWorkflowName + ".html");
                        out.putNextEntry(htmlEntry);
                        appendBOM(out);
                        htmlEntry.setCreationTime(FileTime.fromMillis(lastModified));
                        htmlEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
                        // The HTML report is given the submitted date when there is one, and
                        // lastModified otherwise.
                        long workflowLastModifiedDefaultDate = lastModified;
                        if (model.getSubmittedDate() != null) {
                            workflowLastModifiedDefaultDate = model.getSubmittedDate();
                        }
                        out.write(WorkflowRenderer.getWorkflowHtmlReport(workflow, workflowLastModifiedDefaultDate).getBytes(UTF_8));
                    }
                } catch (Exception e) {
                    LOGGER.error("Job logs cannot handle submitted workflow", e);
                }

                LOGGER.info("Job logs preparing executed workflow ...");
                try {
                    // The executed workflow is the dynamic update from the history, written under
                    // its own name with no suffix.
                    if (workflowDynamicUpdateXml != null) {
                        //add workflow as .rfn file
                        ImmutableWorkflow workflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflowDynamicUpdateXml);
                        String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(workflow.getName());
                        ZipEntry rfnEntry = new ZipEntry(sanitizedWorkflowName + ".rfn");
                        out.putNextEntry(rfnEntry);
                        appendBOM(out);
                        rfnEntry.setCreationTime(FileTime.fromMillis(lastModified));
                        rfnEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
                        out.write(workflow.toXml().getBytes(UTF_8));

                        //add workflow as .html file
                        ZipEntry htmlEntry = new ZipEntry(sanitizedWorkflowName + ".html");
                        out.putNextEntry(htmlEntry);
                        appendBOM(out);
                        htmlEntry.setCreationTime(FileTime.fromMillis(lastModified));
                        htmlEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
                        long workflowLastModifiedDefaultDate = lastModified;
                        if (model.getSubmittedDate() != null) {
                            workflowLastModifiedDefaultDate = model.getSubmittedDate();
                        }
                        out.write(WorkflowRenderer.getWorkflowHtmlReport(workflow, workflowLastModifiedDefaultDate).getBytes(UTF_8));
                    }
                } catch (Exception e) {
                    LOGGER.error("Job logs cannot handle executed workflow", e);
                }

                // The parameters TSV is written after the workflows, as the last entry of the
                // sensitive block.
                ZipEntry parametersEntry = new ZipEntry(sanitizedModelName + "_parameters.tsv");
                out.putNextEntry(parametersEntry);
                appendBOM(out);
                parametersEntry.setCreationTime(FileTime.fromMillis(lastModified));
                parametersEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
                out.write(parameterString.toString().getBytes(UTF_8));
            }

            try {
                // Looks in the live jobs DAO first; the archive is queried only when that returns
                // null or nothing.
                List<LogEventModel> executionLogs = schedulerApplication.getJobsDao().getRawJobExecutionLog(model.getId());
                if (executionLogs == null || executionLogs.size() == 0) {
                    executionLogs = schedulerApplication.getJobsArchiveDao().getRawJobExecutionLog(model.getId());
                }
                if (executionLogs != null && executionLogs.size() > 0) {
                    ZipEntry executionLogEntry = new ZipEntry(sanitizedModelName + ".log");
                    out.putNextEntry(executionLogEntry);
                    appendBOM(out);
                    executionLogEntry.setCreationTime(FileTime.fromMillis(lastModified));
                    executionLogEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
                    // Only these levels get a translated prefix; lines at any other level are
                    // written bare, each followed by a newline.
                    Set<LogLevel> levelsToPrint = new HashSet<>(Arrays.asList(LogLevel.WARNING, LogLevel.TRANSIENT_WARNING_TRIGGERED,
                            LogLevel.TRANSIENT_WARNING_RESOLVED, LogLevel.ERROR, LogLevel.NON_CRITICAL_ERROR, LogLevel.SOFT_ERROR));
                    for (LogEventModel executionLog : executionLogs) {
                        // The component field holds the level name. An unknown name throws from
                        // valueOf, and the catch below then drops the rest of the execution log.
                        LogLevel logLevel = LogLevel.valueOf(executionLog.getComponent());
                        if (levelsToPrint.contains(logLevel)) {
                            // The translation key is LogLevel. followed by the enum name, taken
                            // from the SchedulerText bundle.
                            out.write((this.iu.getString("LogLevel." + logLevel.name()) + " ").getBytes(UTF_8));
                        }
                        out.write(executionLog.getMessage());
                        out.write("\n".getBytes(UTF_8));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Job logs cannot handle execution log", e);
            }

            if (canViewSensitive) {
                try {
                    // The change log is written only when utilization tracking is enabled.
                    if (schedulerApplication.getConfiguration().getTrackUtilization()) {
                        //write audit changes for job, datasets, third party services and legal holds
                        StringBuilder changeLogString = new StringBuilder();
                        changeLogString.append("Date,PerformedBy,EventType,Details\r\n");
                        List<AuditEvent> changeLog = schedulerApplication.getAuditLogDao().getAuditEvents(model.getId());

                        // TreeSets remove duplicate ids, so each data set, service or legal hold
                        // is queried once, in sorted order.
                        Set<String> dataSetIds = new TreeSet<>();
                        Set<String> thirdPartyServiceIds = new TreeSet<>();
                        Set<String> legalHoldIds = new TreeSet<>();
                        List<Parameter> sessionParameters = model.getSessionParameters();
                        for (Parameter sessionParameter : sessionParameters) {
                            if (sessionParameter.isDataSet()) {
                                String datasetId = sessionParameter.getValue();
                                dataSetIds.add(datasetId);
                            } else if (sessionParameter.isThirdPartyServiceParameter()) {
                                thirdPartyServiceIds.add(sessionParameter.getValue());
                            } else if(sessionParameter.isLegalHold()) {
                                legalHoldIds.add(sessionParameter.getValue());
                            }
                        }

                        for (String dataSetId : dataSetIds) {
                            changeLog.addAll(schedulerApplication.getAuditLogDao().getAuditEvents(dataSetId));
                        }
                        for (String thirdPartyServiceId : thirdPartyServiceIds) {
                            changeLog.addAll(schedulerApplication.getAuditLogDao().getAuditEvents(thirdPartyServiceId));
                        }
                        for (String legalHoldId : legalHoldIds) {
                            changeLog.addAll(schedulerApplication.getAuditLogDao().getAuditEvents(legalHoldId));
                        }

                        // Merges the job's events with those of the related entities into one
                        // timeline. The sort is stable, so events with equal dates keep their
                        // fetch order.
                        changeLog.sort(Comparator.comparing(AuditEvent::getDate));
                        long lastAuditModified = 0;
                        for (AuditEvent event : changeLog) {
                            changeLogString.append(FormattingUtils.encodeForCsv(FormattingUtils.dateTimeToExcelDateTimeString(new DateTime(event.getDate()))))
                                    .append(",")
                                    .append(FormattingUtils.encodeForCsv(event.getPerformedBy()))
                                    .append(",")
                                    .append(FormattingUtils.encodeForCsv(event.getEventType().toString()))
                                    .append(",")
                                    .append(FormattingUtils.encodeForCsv(event.getDetails()))
                                    .append("\r\n");
                            // After the sort, the last value assigned here is the latest event
                            // date, which becomes the entry's modified time.
                            lastAuditModified = event.getDate();
                        }
                        // No events means no change log entry; otherwise the creation time is the
                        // earliest event.
                        if (changeLog.size() > 0) {
                            ZipEntry changeLogEntry = new ZipEntry(sanitizedModelName + "_changelog.csv");
                            out.putNextEntry(changeLogEntry);
                            appendBOM(out);
                            changeLogEntry.setCreationTime(FileTime.fromMillis(changeLog.get(0).getDate()));
                            changeLogEntry.setLastModifiedTime(FileTime.fromMillis(lastAuditModified));
                            out.write(changeLogString.toString().getBytes(UTF_8));
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Job logs cannot handle change log", e);
                }

                // This lookup sits outside any inner try, so a failure here goes to the outer
                // catch and skips all the MIME stats.
                JobOperationMimeTypeStats stats = schedulerApplication.getJobsDao().getJobOperationMimeTypeStats(this.detailsModel.getSettings().getId());
                if(stats != null && stats.getMimeTypeStats() != null){
                    for (OperationMimeTypeStats stat : stats.getMimeTypeStats()) {
                        try{
                            // Operation indexes are zero-based, so the file names are numbered
                            // from 1: index 0 for an operation named Load gives Operation Stats/1.
                            // Load.csv. An index with no matching operation throws, and only that
                            // file is skipped.
                            String sanitizedOperationName = "Operation Stats/" + FormattingUtils.sanitizeFilename((stat.getOperationIndex() + 1) + ". " + this.detailsModel.getOperations().get(stat.getOperationIndex()).getName());
                            ZipEntry mimeTypeEntry = new ZipEntry(sanitizedOperationName + ".csv");
                            out.putNextEntry(mimeTypeEntry);
                            appendBOM(out);
                            List<MimeTypeStat> sortedMimeTypeStats = new ArrayList<>(stat.getOperationMimeTypeStats().values());
                            // Rows are ordered by processed count, highest first.
                            sortedMimeTypeStats.sort(Comparator.comparing(MimeTypeStat::getProcessed).reversed());

                            // Insertion order fixes the columns: mime_type, file_type, the stage
                            // names in their sorted order, and then any other count keys in the
                            // order the rows reveal them.
                            Set<String> columns = new LinkedHashSet<>();
                            columns.add("mime_type");
                            columns.add("file_type");
                            // Starts with every stage name and removes each one that some row has
                            // a count for. Example: stages a and b, with rows holding keys a and
                            // x, leave columns mime_type, file_type, a, x.
                            Set<String> emptySortedColumns = new HashSet<>();
                            emptySortedColumns.addAll(stat.getSortedStageNames());
                            columns.addAll(stat.getSortedStageNames());
                            for(MimeTypeStat mimeStat : sortedMimeTypeStats){
                                columns.addAll(mimeStat.getColumnItemCount().keySet());
                                emptySortedColumns.removeAll(mimeStat.getColumnItemCount().keySet());
                            }
                            //Remove stage columns that have no counts for any mime type
                            columns.removeAll(emptySortedColumns);
                            List<String> encodedHeaders = new ArrayList<>();
                            for(String header: columns){
                                String translatedHeader = null;
                                if(header.endsWith("_processed")){
                                    // Removes every occurrence of _processed from the name, not
                                    // just the suffix, before looking up the translated header.
                                    String updatedHeaderName = header.replace("_processed", "");
                                    translatedHeader = FormattingUtils.getExportStageTranslation(updatedHeaderName);
                                }else{
                                    translatedHeader = FormattingUtils.getExportStageTranslation(header);
                                }
                                String encodedHeader = FormattingUtils.encodeForCsv(translatedHeader);
                                encodedHeaders.add(encodedHeader);
                            }
                            StringBuilder mimeTypeStatsString = new StringBuilder();
                            mimeTypeStatsString.append(String.join(",", encodedHeaders)).append("\r\n");
                            for(MimeTypeStat mimeStat : sortedMimeTypeStats) {
                                List<String> row = new ArrayList<>();
                                row.add(mimeStat.getMimeType());
                                row.add(mimeStat.getFileType());
                                // Values follow the header order, and a column this row has no
                                // count for is written as 0.
                                for(String header: columns){
                                    if(!header.equals("mime_type") && !header.equals("file_type")){
                                        Long value = mimeStat.getColumnItemCount().get(header);
                                        row.add(value == null ? "0": "" + value);
                                    }
                                }
                                mimeTypeStatsString.append(String.join(",", row).toString() + "\r\n");
                            }
                            out.write(mimeTypeStatsString.toString().getBytes(UTF_8));
                        }catch (Exception e) {
                            LOGGER.error("Job logs cannot handle mime stats", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot prepare job log details", e);
        }
    }

    /**
     * Maps a library file type to a ZIP folder, ending with a slash so it can be joined to a file
     * name. Types not listed, CUSTOM_FILE among them, go to Additional Files/, and a null type
     * throws from the switch, which callers catch.
     */
    private String getFileDirectoryForType(LibraryNuixFileType type) {
        switch (type) {
            case CONFIGURATION_PROFILE:
                return "Configuration Profiles/";
            case PROCESSING_PROFILE:
                return "Processing Profiles/";
            case PRODUCTION_PROFILE:
                return "Production Profiles/";
            case METADATA_IMPORT_PROFILE:
                return "Metadata Import Profiles/";
            case PLAYBOOK:
                return "Playbook/";
            case METADATA_PROFILE:
                return "Metadata Profiles/";
            case IMAGING_PROFILE:
                return "Imaging Profiles/";
            case OCR_PROFILE:
                return "OCR Profiles/";
            default:
                return "Additional Files/";
        }
    }

    /**
     * Null in gives null out. The basic Base64 decoder throws on invalid input, and in that case
     * the text's UTF-8 bytes are returned instead.
     */
    private byte[] decodeFileData(String encodedFileData) {
        if (encodedFileData == null) {
            return null;
        }
        byte[] fileData;
        try {
            fileData = Base64.getDecoder().decode(encodedFileData);
        } catch (Exception e) {
            fileData = encodedFileData.getBytes(UTF_8);
        }
        return fileData;
    }

    /**
     * Returns nextDate unchanged for a page shorter than pageSize. For a full page it returns the
     * smaller of nextDate and the page's latest date. Example: nextDate 500 and a full page whose
     * latest date is 450 give 450; a page of 10 rows gives 500.
     */
    private long lastDateOfFullPage(List<LogEventModel> page, int pageSize, long nextDate) {
        if (page.size() < pageSize) {
            return nextDate;
        }
        long lastDate = Long.MIN_VALUE;
        for (LogEventModel log : page) {
            lastDate = Math.max(lastDate, log.getDate());
        }
        return Math.min(nextDate, lastDate);
    }

    /**
     * Written straight after putNextEntry on text entries, so the entry's content begins with
     * these three bytes.
     */
    private void appendBOM(ZipOutputStream out) throws IOException {
        //UTF-8 byte order mark signature bytes
        out.write(0xEF);
        out.write(0xBB);
        out.write(0xBF);
        out.flush();
    }

    /**
     * Example names: ENGINE with no job gives engine.<short id>-init.log; ENGINE with a job gives
     * engine.<short id>-job.<short job id>.log. API_CLIENT keeps the full id. Any other component
     * is lower-cased with dashes, so ENGINE_SERVER gives automate-engine-server.<short id>.log.
     */
    private String getEntryName(String id, String component, String jobId) {

        if (component == null) {
            return "engine." + getShortId(id) + "-job." + getShortId(jobId) + ".log";
        }

        if (component.equals(SchedulerComponent.ENGINE.name())) {
            if (jobId == null) {
                return "engine." + getShortId(id) + "-init.log";
            } else {
                return "engine." + getShortId(id) + "-job." + getShortId(jobId) + ".log";
            }
        } else if (component.equals(SchedulerComponent.API_CLIENT.name())) {
            if (jobId == null) {
                return "automate-api." + id + ".log";
            } else {
                return "automate-api." + id + "-job." + getShortId(jobId) + ".log";
            }
        } else {
            String componentName = component.toLowerCase().replace("_", "-");
            String sanitizedComponentName = FormattingUtils.sanitizeFilename(componentName);
            return "automate-" + sanitizedComponentName + "." + getShortId(id) + ".log";
        }
    }

    /**
     * A null id gives a fixed string of eight zeros instead of a call to UidUtils.getShortId.
     */
    public String getShortId(String id) {
        if (id != null) {
            return UidUtils.getShortId(id);
        } else {
            return "00000000";
        }
    }
}
