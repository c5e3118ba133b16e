/*
 * Buffers this process's centralized log events in memory until a consumer drains them, and stamps
 * component, id, job and a running line number on events that arrive unfilled. The logback
 * appender uses the static singleton. configureInstance must run before any add method, because
 * the cap on buffered lines is read from the configuration. At the cap, new events are dropped and
 * counted, with one warning per drain cycle. removeComponentLogs returns a copy, clears the buffer
 * and resets that count. The class also starts and interrupts threads that collect worker logs for
 * a job.
 */
package com.ralravia.automate.utils.logging;

import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.template.AutomateApplication;
import com.ralravia.automate.utils.models.internal.template.AutomateConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogHandler {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogHandler.class);

    private AutomateConfiguration automateConfiguration;
    private AutomateApplication automateApplication;
    private static LogHandler instance = new LogHandler();
    private SchedulerComponent schedulerComponent;
    private boolean isRunning;
    private String componentId;
    private String jobId;
    private boolean watchingJob = false;
    private Map<String, Thread> workerWatchers;

    private List<LogEventModel> componentLogs;
    private long totalLogLinesDiscarded;
    private long logLine = 1;

    /**
     * The singleton starts with isRunning true, while the public constructor leaves it false.
     * updateLogHandler acts only when the requested state differs from this flag.
     */
    private LogHandler() {
        this.isRunning = true;
        componentLogs = new ArrayList<>();
        this.workerWatchers = new HashMap<>();
    }

    public LogHandler(SchedulerComponent schedulerComponent, String componentId) {
        this.schedulerComponent = schedulerComponent;
        this.componentId = componentId;
        componentLogs = new ArrayList<>();
        this.workerWatchers = new HashMap<>();
    }

    public static LogHandler getInstance() {
        return instance;
    }

    public void configureInstance(AutomateApplication automateApplication, AutomateConfiguration automateConfiguration) {
        this.automateApplication = automateApplication;
        this.automateConfiguration = automateConfiguration;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * Null ids are ignored. A new id is also written onto every event already buffered, so pending
     * events leave with the current id.
     */
    public void setComponentId(String id) {
        if (id != null) {
            this.componentId = id;
            updateComponentLogsId();
        }
    }

    public void updateLogHandlerComponent() {
        this.schedulerComponent = automateConfiguration.getRole();

        // Roles other than these three keep their current id and job values.
        switch (automateConfiguration.getRole()) {
            case SCHEDULER:
            case ENGINE_SERVER:
                this.jobId = null;
                break;
            case ENGINE:
                this.componentId = automateConfiguration.getEngineId();
                this.jobId = automateConfiguration.getJobId();
                break;
        }
    }

    public void addLogEvent(LogEventModel event) {
        if (event != null) {
            int componentLogsSize = componentLogs.size();
            // Single events are dropped at equality. For example, with a cap of 1000 and 1000
            // events buffered, this event is discarded and counted.
            if (automateConfiguration.getCentralizedLoggingMaxActiveLines() <= componentLogsSize) {
                // Only the first discard since the last drain is logged; later ones just increment
                // the counter.
                if (totalLogLinesDiscarded == 0) {
                    LOGGER.warn("Discarded log lines: 1." +
                            " Current log lines in memory: " + componentLogsSize +
                            ". Future related messages will be silenced.");
                }
                totalLogLinesDiscarded += 1;
                return;
            }
            synchronized (componentLogs) {
                componentLogs.add(event);
            }
        }
    }

    public void fillAndAddLogEvent(LogEventModel event) {
        event.setId(componentId);
        event.setComponent(schedulerComponent.name());
        event.setJobId(jobId);
        event.setLogLine(logLine);

        int componentLogsSize = componentLogs.size();
        if (automateConfiguration.getCentralizedLoggingMaxActiveLines() <= componentLogsSize) {
            if (totalLogLinesDiscarded == 0) {
                LOGGER.warn("Discarded log lines: 1." +
                        " Current log lines in memory: " + componentLogsSize +
                        ". Future related messages will be silenced.");
            }
            totalLogLinesDiscarded += 1;
        } else {
            synchronized (componentLogs) {
                componentLogs.add(event);
            }
        }
        // The line number advances even when the event is dropped, so gaps in numbering mark
        // discarded events.
        logLine++;
    }

    public List<LogEventModel> removeComponentLogs() {
        List<LogEventModel> logs;
        synchronized (componentLogs) {
            // Copying and clearing under one lock means an event added under that lock lands in
            // either this batch or the next one.
            logs = new ArrayList<>(componentLogs);
            componentLogs.clear();
        }
        if (totalLogLinesDiscarded > 0) {
            LOGGER.warn("Memory log lines cleared. Total discarded log lines: " + totalLogLinesDiscarded);
            totalLogLinesDiscarded = 0;
        }
        return logs;
    }

    public void addLogEvents(List<LogEventModel> logEvents) {
        int newLogLines = logEvents.size();
        if (newLogLines > 0) {
            int totalLogLines = componentLogs.size() + newLogLines;
            int componentLogsSize = componentLogs.size();
            // A batch is kept or dropped as a whole. For example, with a cap of 100, 95 buffered
            // and 10 arriving, 105 exceeds 100 and all 10 are dropped. A total of exactly 100 is
            // accepted, unlike the single-event check.
            if (automateConfiguration.getCentralizedLoggingMaxActiveLines() < totalLogLines) {
                if (totalLogLinesDiscarded == 0) {
                    LOGGER.warn("Discarded log lines: " + newLogLines +
                            ". Current log lines in memory: " + componentLogsSize +
                            ". Future related messages will be silenced.");
                }
                totalLogLinesDiscarded += newLogLines;
                return;
            }
            synchronized (componentLogs) {
                componentLogs.addAll(logEvents);
            }
        }
    }

    public void updateComponentLogsId() {
        synchronized (componentLogs) {
            for (LogEventModel model : componentLogs) {
                model.setId(componentId);
            }
        }
    }

    public void updateLogHandler(boolean shouldRun) {
        // The configuration flag is written even when the running state does not change.
        automateConfiguration.setEnableCentralizedLogging(shouldRun);

        if (isRunning == shouldRun) return;

        // Either transition restarts numbering at 1, and buffered events are then discarded rather
        // than drained.
        if (shouldRun) {
            logLine = 1;
            automateApplication.startCentralizedLoggingAdapter();
        } else {
            logLine = 1;
            automateApplication.stopCentralizedLoggingAdapter();
        }

        componentLogs.clear();
        isRunning = shouldRun;
    }

    public void watchJob() {
        this.watchingJob = true;
    }

    public void removeJobWatch() {
        // Interrupts the collector thread stored under the current jobId; the entry stays in the
        // map.
        if (this.workerWatchers.containsKey(jobId) && this.workerWatchers.get(jobId) != null) {
            this.workerWatchers.get(jobId).interrupt();
        }
    }

    public boolean getWatchingJob() {
        return this.watchingJob;
    }

    public void startWorkerWatch(String jobGuid, EngineModel engine) {
        // Resets the flag that watchJob sets before collection starts.
        this.watchingJob = false;

        // The directory is job- followed by the GUID without dashes, so a-b-c gives job-abc. It
        // sits under the log directory system property when set, or else under the working
        // directory.
        String nuixJobId = jobGuid.replace("-", "");

        Path jobDir = null;
        String logDir = System.getProperty("nuix.logdir");
        if (logDir != null) {
            jobDir = Paths.get(logDir, "job-" + nuixJobId);
        } else {
            jobDir = Paths.get(System.getProperty("user.dir"), "job-" + nuixJobId);
        }

        WorkerLogsWatchService watchService = new WorkerLogsWatchService();
        Thread t = watchService.getThread(jobDir, jobId, nuixJobId, engine);
        t.setName("Automate - Worker Log Collector");
        t.start();
        // Threads are keyed by jobId, so a later watch for the same jobId replaces the map entry
        // without stopping the earlier thread.
        this.workerWatchers.put(jobId, t);
    }
}
