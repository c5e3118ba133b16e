package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.UserTriggeredScriptErrorException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.TimerTask;
import com.ralravia.automate.utils.general.ZipUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.ProfileTypeNuix;
import com.ralravia.automate.utils.security.Encryptor;
import com.ralravia.automate.utils.ui.Icons;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LinkLog;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.SourceParameter;
import com.ralravia.automate.utils.workflow.SourceParameterSourceType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.utils.workflow.WorkflowFileFormat;
import com.ralravia.automate.workflow.core.execution.events.ScriptWorkflowExecutionListener;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.NativeOcrItemsOperationImplementation;
import com.ralravia.automate.workflow.core.execution.operations.OcrOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.OperationEvent;
import com.ralravia.automate.workflow.core.execution.operations.OperationListener;
import com.ralravia.automate.workflow.core.execution.operations.UseCaseOperation;
import com.ralravia.automate.workflow.core.execution.script.WorkflowExecutionAutomateRestClient;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.ReflectionUtils;
import com.ralravia.automate.workflow.core.utils.general.SerializerFactory;
import com.ralravia.automate.workflow.core.utils.ocr.OcrUtils;
import com.ralravia.automate.workflow.core.utils.ocr.TesseractOcrUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import nuix.CaseFactory;
import nuix.profile.Profile;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * The Class WorkflowExecution.
 */
public class WorkflowExecution implements TimerTask.Callback {

    /** LOGGER for the class. */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecution.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The workflow.
     */
    private Workflow workflow;
    /**
     * The workflow file path.
     */
    private String workflowFilename;
    /**
     * The execution context.
     */
    private ExecutionContext executionContext;
    /**
     * The workflow execution position.
     */
    private int workflowExecutionPosition = -1;
    /**
     * The operations execution count.
     */
    private int operationsExecutionCount = 0;
    /**
     * Position where to jump next when advancing workflow.
     */
    private int nextWorkflowExecutionPosition = -1;
    /**
     * The workflow execution timer.
     */
    private Timer workflowExecutionTimer;
    /**
     * The timer task.
     */
    private TimerTask timerTask;
    /**
     * The execution state.
     */
    private ExecutionState executionState;
    /**
     * The operation status refresh lock.
     */
    private Semaphore operationStatusRefreshLock = new Semaphore(1);
    /**
     * Count of events currently being notified about
     */
    private AtomicInteger activeEvents = new AtomicInteger(0);
    /**
     * The log files.
     */
    private Set<String> logFiles;
    /** The case folders where workflow operates */
    private Set<String> caseFolders;
    /**
     * The workflow execution listeners.
     */
    private List<WorkflowExecutionListener> workflowExecutionListeners;
    /**
     * The log string builder.
     */
    private StringBuilder logStringBuilder;
    /**
     * The string representation of execution moment
     */
    private String executionTime;
    /** The MX bean for getting runtime statistics */
    private RuntimeMXBean runtimeMXBean;
    /** Last UI refresh uptime */
    private long upTime;
    /** Last UI refresh GC time */
    private long gcTime;
    /** How many UI refresh cycles we've skipped */
    private long uiGcSkip;
    /** Do we currently have low JVM memory */
    private boolean lowJvmMemory;
    /** Do we currently have low system memory */
    private boolean lowSystemMemory;
    /**
     * The refresh interval in ms.
     */
    private int refreshMs = 500;
    /**
     * Is execution resuming at a position already reached.
     */
    private boolean isResuming = false;
    /**
     * Was Nuix case opened as workflow was paused.
     */
    private boolean caseOpenedBeforePausing;
    /**
     * Set of case folders before pausing
     */
    private Set<String> caseFoldersBeforePausing;
    /**
     * Script listener executing user custom code from script file
     */
    private ScriptWorkflowExecutionListener scriptWorkflowExecutionListener;
    /**
     * If any errors encountered executing workflow
     */
    private boolean encounteredErrors;

    public WorkflowExecution(ExecutionContext executionContext) {
        logStringBuilder = new StringBuilder();
        logFiles = new HashSet<>();
        caseFolders = new HashSet<>();
        executionState = ExecutionState.NOT_STARTED;
        this.executionContext = executionContext;
        this.executionContext.workflowExecution = this;
        workflowExecutionListeners = new ArrayList<>();
        runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    }

    public WorkflowExecution() {
        this(new ExecutionContext(null, null, null, null, null, false, null));
    }

    public Set<String> getCaseFolders() {
        return caseFolders;
    }

    /**
     * Programmatically set the next position where to pick up processing
     *
     * @param id Next workflow position
     */
    public void setNextWorkflowExecutionPosition(int id) {
        nextWorkflowExecutionPosition = id;
    }

    public int getWorkflowExecutionPosition() {
        return workflowExecutionPosition;
    }

    public void closeUi() {
        uiFrame.dispose();
    }

    private JFrame uiFrame;

    /**
     * Sets reference to the UI frame
     *
     * @param uiWindow UI frame
     */
    public void setUiFrame(JFrame uiWindow) {
        uiFrame = uiWindow;
    }

    public void forceFinishedState() {
        LOGGER.info("Sleeping for 1s ...");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOGGER.info("Cannot sleep");
        }

        call();
        workflowExecutionTimer.cancel();
        closeCaseOpenedByWorkflow();
        executionState = ExecutionState.FINISHED;
    }

    /**
     * Gets the percentage complete.
     *
     * @return The current percentage complete.
     */
    public double getPercentageComplete() {
        if (workflow != null && executionContext != null && executionContext.licenceInfo != null) {
            boolean enablePercentageComplete = executionContext.licenceInfo.getModuleLicensed(ModuleType.NEO_MANAGEMENT);
            return workflow.getPercentageComplete(enablePercentageComplete);
        }
        return 0.0;
    }

    /**
     * Gets the execution state.
     *
     * @return The current execution state.
     */
    public ExecutionState getExecutionState() {
        return executionState;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    /**
     * Gets the execution context.
     *
     * @return The execution context.
     */
    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
        this.executionContext.workflowExecution = this;
    }

    /**
     * Gets the workflow path.
     *
     * @return The workflow path.
     */
    public String getWorkflowFilename() {
        if (workflowFilename == null) {
            try {
                String name = "Unnamed workflow";
                if (workflow.getName() != null) {
                    name = workflow.getName();
                }
                File tempWorkflowFile = FileUtils.createTempFile(name + " ", ".rfn");
                workflow.saveToFile(tempWorkflowFile.getAbsolutePath(), WorkflowFileFormat.XML);
                tempWorkflowFile.deleteOnExit();
                workflowFilename = tempWorkflowFile.getAbsolutePath();
            } catch (IOException e) {
                LOGGER.warn("Cannot make backup copy of workflow", e);
            }
        }
        return workflowFilename;
    }

    /**
     * Adds the workflow execution listener.
     *
     * @param workflowExecutionListener The workflow execution listener.
     */
    public void addWorkflowExecutionListener(WorkflowExecutionListener workflowExecutionListener) {
        workflowExecutionListeners.add(workflowExecutionListener);
    }

    /**
     * Removes the workflow execution listener.
     *
     * @param workflowExecutionListener The workflow execution listener.
     */
    public void removeWorkflowExecutionListener(WorkflowExecutionListener workflowExecutionListener) {
        workflowExecutionListeners.remove(workflowExecutionListener);
    }

    /**
     * Fire workflow before initialized event.
     */
    private void fireWorkflowBeforeInitializedEvent() {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.beforeWorkflowExecutionInitialized(workflowExecutionEvent);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire workflow after initialized event.
     */
    private void fireWorkflowAfterInitializedEvent() {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionInitialized(workflowExecutionEvent);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    private ExecutionState lastEventState = null;

    /**
     * Fire workflow status changed event.
     *
     * @param executionState The execution state.
     */
    private void fireWorkflowStatusChangedEvent(ExecutionState executionState) {
        // Avoid repeated notifications when state does not change
        if (executionState.equals(lastEventState)) {
            return;
        }
        lastEventState = executionState;

        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionStateChanged(workflowExecutionEvent, executionState);
                } catch (ConcurrentModificationException ex) {
                    LOGGER.error("Error sending notification", ex);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire workflow execution progress event.
     *
     * @param operationPosition
     */
    private void fireWorkflowExecutionProgressEvent(int operationPosition) {
        activeEvents.incrementAndGet();
        try {
            if (workflow == null) {
                LOGGER.warn("Skipping notification for operation at position " + operationPosition + " because workflow is null");
                return;
            }
            if (workflow.getOperations() == null) {
                LOGGER.warn("Skipping notification for operation at position " + operationPosition + " because workflow operations is null");
                return;
            }
            if (workflow.getOperations().size() <= operationPosition || operationPosition < 0) {
                LOGGER.warn("Skipping notification for operation at position " + operationPosition + " because workflow only has " + workflow.getOperations().size() + " operations");
                return;
            }

            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionProgress(workflowExecutionEvent, operationPosition);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }

            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire workflow execution prerequisites error.
     *
     * @param errorMessage The error message.
     */
    private void fireWorkflowExecutionPrerequisitesError(String errorTitle, String errorMessage, String detailedErrorMessage, Exception exception) {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionPrerequisiteError(workflowExecutionEvent, errorTitle, errorMessage, detailedErrorMessage, exception);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire workflow execution log.
     *
     * @param logMessage The log message.
     */
    private void fireWorkflowExecutionLog(String logMessage, LogLevel logLevel) {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionLog(workflowExecutionEvent, logMessage, logLevel);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire operation before start event.
     *
     * @param operation The operation.
     */
    private void fireBeforeOperationStart(Operation operation) {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.beforeOperationStart(workflowExecutionEvent, operation);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire operation finish event.
     *
     * @param operation The operation.
     */
    private void fireAfterOperationFinish(Operation operation, boolean operationIsLast) {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.afterOperationFinish(workflowExecutionEvent, operation, operationIsLast);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }

            try {
                operation.cleanUp();
            } catch (Exception e) {
                LOGGER.error("Cannot perform operation clean-up", e);
            }

            if (operation.executionState == ExecutionState.STOPPED) {
                fireAfterOperationError(operation);
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire operation skipped event.
     *
     * @param operation The operation.
     */
    private void fireAfterOperationSkipped(Operation operation) {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.afterOperationSkipped(workflowExecutionEvent, operation);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire onOperationWarning event.
     *
     * @param operation The operation.
     */
    private void fireOnOperationWarning(Operation operation, String message) {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.onOperationWarning(workflowExecutionEvent, operation, message);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire operation error event.
     *
     * @param operation The operation.
     */
    private void fireAfterOperationError(Operation operation) {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.afterOperationError(workflowExecutionEvent, operation);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire on configuration prompt.
     *
     * @param operation The operation.
     */
    public void fireOnConfigurationPrompt(Operation operation) throws UserCancelledException {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);
            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.onConfigurationPrompt(workflowExecutionEvent, operation);
                } catch (UserCancelledException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fire on use case prompt.
     *
     * @param operation The operation.
     */
    public void fireOnUseCasePrompt(Operation operation) throws UserCancelledException {
        activeEvents.incrementAndGet();
        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
            List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.onUseCasePrompt(workflowExecutionEvent, executionContext, operation);
                } catch (UserCancelledException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    void preInitPausedWorkflow() {
        executionContext.initializeDynamicParameters();
        executionContext.initializeBuiltInParameters();
    }

    /**
     * Initializes paused workflow and notifies listeners.
     */
    void initPausedWorkflow() {
        activeEvents.incrementAndGet();
        try {
            executionState = ExecutionState.PAUSED;

            fireWorkflowBeforeInitializedEvent();
            fireWorkflowAfterInitializedEvent();
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Initializes not started workflow and notifies listeners.
     */
    void initNotStartedWorkflow() {
        workflowExecutionPosition = -1;
        activeEvents.incrementAndGet();
        try {
            executionState = ExecutionState.NOT_STARTED;
            logStringBuilder = new StringBuilder();

            executionContext.initializeDynamicParameters();
            executionContext.initializeBuiltInParameters();

            fireWorkflowBeforeInitializedEvent();
            fireWorkflowAfterInitializedEvent();
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    public void setNewWorkflow() {
        LOGGER.info("New Workflow");
        setNewWorkflow(iu.getString("WorkflowExecution.Workflow.UntitledName"));
    }

    void setNewWorkflow(String workflowName) {
        LOGGER.info("New Workflow with name " + workflowName);
        workflow = new Workflow(workflowName);
        workflowFilename = null;
        initNotStartedWorkflow();
    }

    public void openWorkflow(File f) throws IOException {
        readWorkflowFromFile(f.getAbsolutePath());
        initNotStartedWorkflow();
    }

    /**
     * Open paused workflow saved state.
     *
     * @param f The file.
     */
    public void openWorkflowSavedSate(File f) throws IOException {
        LOGGER.info("Opening workflow from " + f.getAbsolutePath());
        String workflowSavedStateXml = FileUtils.readFileWithAutodetectEncoding(f);
        openWorkflowSavedSate(workflowSavedStateXml);
    }

    /**
     * Open paused workflow saved state.
     *
     * @param xml The xml.
     */
    public void openWorkflowSavedSate(String xml) throws IOException {
        preInitPausedWorkflow();
        readWorkflowSavedStateFromXml(xml);
        initPausedWorkflow();
    }

    /**
     * Open workflow.
     *
     * @param decodedData The data representing workflow file contents
     */
    public void openWorkflow(byte[] decodedData) throws IOException {
        InputStream inputStream;
        String header = new String(Arrays.copyOfRange(decodedData, 0, 4), StandardCharsets.UTF_8);
        if (header.startsWith("PK\u0003\u0004")) {
            // Try to unzip
            List<String> filesContents = ZipUtils.unzipFileData(decodedData, ".rfn");
            if (filesContents.size() == 0) {
                throw new IOException(iu.getString("Zip.Error.NoWorkflow"));
            }
            if (filesContents.size() > 1) {
                throw new IOException(iu.getString("Zip.Error.MoreThanOneWorkflow"));
            }
            inputStream = new ByteArrayInputStream(filesContents.get(0).getBytes(StandardCharsets.UTF_8));
        } else {
            inputStream = new ByteArrayInputStream(decodedData);
        }

        String xml = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
        readWorkflowFromXml(xml);
        initNotStartedWorkflow();
    }

    /**
     * Open workflow.
     */
    public void openWorkflow(String data) throws IOException {
        byte[] decodedData;
        try {
            decodedData = Base64.getDecoder().decode(data);
        } catch (Exception e) {
            LOGGER.debug("Data is not base64 encoded");
            decodedData = data.getBytes(StandardCharsets.UTF_8);
        }

        openWorkflow(decodedData);
    }

    /**
     * Normalize parameters of workflow: make sure that all parameters are available as parameters.
     *
     * @return True if executed successfully. False if failed
     */
    public boolean normalizeWorkflow() {
        StringBuilder normalizationHtmlLog = new StringBuilder();
        Set<String> messageLines = new LinkedHashSet<>();
        return workflow.normalize(normalizationHtmlLog, messageLines);
    }

    /**
     * Finds position of an operation
     *
     * @param o Operation to find
     * @return Index in operation list or -1 if not found
     */
    public int getOperationPosition(Operation o) {
        for (int i = 0; i < workflow.getOperations().size(); i++) {
            if (o == workflow.getOperations().get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Open workflow.
     *
     * @param workflow The workflow.
     */
    public void openWorkflow(Workflow workflow) {
        LOGGER.info("Open workflow from existing workflow " + workflow.getName());
        this.workflow = workflow;
        initNotStartedWorkflow();
    }

    /**
     * Is workflow running.
     *
     * @return True if workflow is running.
     */
    public Boolean isWorkflowRunning() {
        return executionState != ExecutionState.NOT_STARTED && executionState != ExecutionState.STOPPED &&
                executionState != ExecutionState.PAUSED && executionState != ExecutionState.FINISHED &&
                executionState != ExecutionState.ERROR;
    }

    /**
     * Get Workflow XML representation
     *
     * @return XML representation of the workflow
     */
    public String getWorkflowXml() throws IOException {
        return workflow.toXml();
    }

    /**
     * Read workflow from xml.
     *
     * @param xml The xml.
     */
    private void readWorkflowFromXml(String xml) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Opening workflow from XML");
        }

        Workflow openedWorkflow = Workflow.fromXml(xml);
        workflow = openedWorkflow;
        workflowFilename = null;
    }

    /**
     * Decrypt parameters of paused or saved workflow
     *
     * @param workflowExecutionState Deserialized workflow state
     * @throws IOException Cannot serialize workflow operation
     */
    private void decryptSavedStateParameters(WorkflowExecutionState workflowExecutionState) throws IOException {
        Encryptor encryptor = Encryptor.getUserInstance();
        for (StaticParameter parameter : workflowExecutionState.getExecutionCustomParameters()) {
            if (parameter.isEffectiveTypeMaskedOrProtected()) {
                if (parameter.getProtectedValue().equals(Parameter.MASKED_VALUE)) {
                    continue;
                }
                try {
                    String parameterValue = encryptor.decrypt(parameter.getProtectedValue());
                    parameter.setValue(parameterValue);
                } catch (IOException e) {
                    logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptExecutionParameter",
                            parameter.getFriendlyNameAndName()));
                    LOGGER.error("Cannot decrypt execution custom parameter " + parameter.getFriendlyNameAndName(), e);
                }
            }
            executionContext.getExecutionCustomParameters().put(parameter);
        }
        for (StaticParameter parameter : workflowExecutionState.getExecutionBuiltInparameters()) {
            if (parameter.isEffectiveTypeMaskedOrProtected()) {
                if (parameter.getProtectedValue().equals(Parameter.MASKED_VALUE)) {
                    continue;
                }
                try {
                    String parameterValue = encryptor.decrypt(parameter.getProtectedValue());
                    parameter.setValue(parameterValue);
                } catch (IOException e) {
                    logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptBuiltInParameter",
                            parameter.getFriendlyNameAndName()));
                    LOGGER.error("Cannot decrypt execution built-in parameter " + parameter.getFriendlyNameAndName(), e);
                }
            }
            executionContext.getExecutionBuiltInParameters().put(parameter);
        }

        for (Operation operation : workflow.getOperations()) {
            if (operation instanceof ConfigureParametersOperation) {
                ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) operation;
                for (StaticParameter parameter : configureParametersOperation.staticParameters) {
                    try {
                        if (parameter.getProtectedValue().equals(Parameter.MASKED_VALUE)) {
                            continue;
                        }
                        if (parameter.isEffectiveTypeMaskedOrProtected()) {
                            parameter.setValue(encryptor.decrypt(parameter.getProtectedValue()));
                        }
                    } catch (IOException e) {
                        logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptParameter",
                                parameter.getFriendlyNameAndName()));
                        LOGGER.error("Cannot decrypt configuration parameter " + parameter.getFriendlyNameAndName(), e);
                    }
                }
                for (StaticParameter parameter : configureParametersOperation.userParameters) {
                    try {
                        if (parameter.getProtectedValue().equals(Parameter.MASKED_VALUE)) {
                            continue;
                        }
                        if (parameter.isEffectiveTypeMaskedOrProtected()) {
                            parameter.setValue(encryptor.decrypt(parameter.getProtectedValue()));
                        }
                    } catch (IOException e) {
                        logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptParameter",
                                parameter.getFriendlyNameAndName()));
                        LOGGER.error("Cannot decrypt configuration parameter " + parameter.getFriendlyNameAndName(), e);
                    }
                }

                String originalState = configureParametersOperation.getOriginalState();
                if (originalState != null) {
                    try {
                        ConfigureParametersOperation originalStateOperation = (ConfigureParametersOperation) SerializerFactory.getSerializer().deserialize(originalState);
                        for (StaticParameter parameter : originalStateOperation.staticParameters) {
                            try {
                                if (parameter.getProtectedValue().equals(Parameter.MASKED_VALUE)) {
                                    continue;
                                }
                                if (parameter.isEffectiveTypeMaskedOrProtected()) {
                                    parameter.setValue(encryptor.decrypt(parameter.getProtectedValue()));
                                }
                            } catch (IOException e) {
                                logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptSavedStateParameter",
                                        parameter.getFriendlyNameAndName()));
                                LOGGER.error("Cannot decrypt original parameter " + parameter.getFriendlyNameAndName(), e);
                            }
                        }
                        for (StaticParameter parameter : originalStateOperation.userParameters) {
                            try {
                                if (parameter.getProtectedValue().equals(Parameter.MASKED_VALUE)) {
                                    continue;
                                }
                                if (parameter.isEffectiveTypeMaskedOrProtected()) {
                                    parameter.setValue(encryptor.decrypt(parameter.getProtectedValue()));
                                }
                            } catch (IOException e) {
                                logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptSavedStateParameter",
                                        parameter.getFriendlyNameAndName()));
                                LOGGER.error("Cannot decrypt original parameter " + parameter.getFriendlyNameAndName(), e);
                            }
                        }
                        originalState = SerializerFactory.getSerializer().serialize(originalStateOperation);
                        operation.setOriginalState(originalState);

                    } catch (IOException e) {
                        LOGGER.error("Cannot serialize original state", e);
                    }
                }
            }
        }
    }

    /**
     * Read workflow saved state from xml.
     *
     * @param xml The xml.
     */
    private void readWorkflowSavedStateFromXml(String xml) throws IOException {
        WorkflowExecutionState workflowExecutionState = (WorkflowExecutionState) SerializerFactory.getSerializer().deserialize(xml);

        startEpoch = workflowExecutionState.getStartEpoch();
        workflowFilename = null;
        workflow = new Workflow(workflowFilename);
        workflow.setName(workflowExecutionState.getWorkflowName());

        executionContext.workflowParallelSettings = workflowExecutionState.workflowParallelSettings;
        executionContext.workflowLocalWorkersCount = workflowExecutionState.workflowLocalWorkersCount;
        executionContext.workflowLocalWorkersMemoryMb = workflowExecutionState.workflowLocalWorkersMemoryMb;
        executionContext.workflowLocalWorkersTempFolder = workflowExecutionState.workflowLocalWorkersTempFolder;
        executionContext.workflowBrokerWorkersCount = workflowExecutionState.workflowBrokerWorkersCount;
        executionContext.workflowBrokerIp = workflowExecutionState.workflowBrokerIp;
        executionContext.workflowBrokerPort = workflowExecutionState.workflowBrokerPort;

        for (OperationExecutionState operationExecutionState : workflowExecutionState.getOperationExecutionStates()) {
            Operation operation = operationExecutionState.getOperation();
            operation.setExecutionContext(executionContext);
            operation.setErrorMessage(operationExecutionState.getErrorMessage());
            operation.setOriginalState(operationExecutionState.getOriginalState());

            for (String warningMessage : operationExecutionState.getWarningsMessages()) {
                operation.addWarning(warningMessage);
            }
            operation.executionState = operationExecutionState.getExecutionState();
            if (operationExecutionState.getStartDateTime() != null) {
                operation.startDateTime = new DateTime(operationExecutionState.getStartDateTime());
            }
            if (operationExecutionState.getFinishedDateTime() != null) {
                operation.finishedDateTime = new DateTime(operationExecutionState.getFinishedDateTime());
            }
            workflow.getOperations().add(operation);
        }
        logStringBuilder = new StringBuilder(workflowExecutionState.getExecutionLog());
        workflowExecutionPosition = workflowExecutionState.getExecutionPosition();
        decryptSavedStateParameters(workflowExecutionState);

        caseOpenedBeforePausing = workflowExecutionState.getCaseOpened();
        caseFoldersBeforePausing = workflowExecutionState.getCaseFolders();
    }

    public void saveToTemporaryFile(String name) throws IOException {
        File tempWorkflowFile = FileUtils.createTempFile(name + "-", ".rfn");
        workflow.saveToFile(tempWorkflowFile.getAbsolutePath(), WorkflowFileFormat.XML);
        tempWorkflowFile.deleteOnExit();
        workflowFilename = tempWorkflowFile.getAbsolutePath();
    }

    /**
     * Read workflow from file.
     *
     * @param filename The file.
     */
    private void readWorkflowFromFile(String filename) throws IOException {
        LOGGER.info("Opening workflow from " + filename);
        File file = new File(filename);
        Workflow openedWorkflow = Workflow.fromFile(filename);
        openedWorkflow.setName(file.getName().replace(".rfn", ""));
        workflowFilename = file.getAbsolutePath();
        workflow = openedWorkflow;
    }

    /**
     * Prepare log file for re-running workflow
     */
    public void prepareForRerun() {
        logStringBuilder = new StringBuilder();
        logFiles = new HashSet<>();
        caseFolders = new HashSet<>();
        executionState = ExecutionState.NOT_STARTED;
        executionContext.workflowExecution = this;
        operationsExecutionCount = 0;
    }

    /**
     * Prepare for resuming paused workflow
     */
    public void prepareForResume() {
        logFiles = new HashSet<>();
        caseFolders = new HashSet<>();
    }

    /**
     * Tracks location of work being performed on disk and logs to it
     *
     * @param caseFolder Folder where work is being performed
     */
    public void trackWorkBeingPerformedInCase(String caseFolder) {
        if (!caseFolders.contains(caseFolder)) {
            caseFolders.add(caseFolder);
            if (logFileNameTemplate != null) {
                logFileNameTemplate = FormattingUtils.sanitizeFilename(logFileNameTemplate);

                Path baseLogsFolder = Paths.get(caseFolder).resolve("Stores").resolve("Workflow");

                try {
                    Path logPath = FileUtils.safeResolve(baseLogsFolder, logFileNameTemplate);
                    addNewLogFile(logPath.toString());
                } catch (FileTraversalException e) {
                    LOGGER.error("Cannot write workflow log file", e);
                }
            }
        }
    }

    /**
     * Remove log file for any case in folder
     *
     * @param folder Folder to remove log files for
     */
    public void removeLogFileInFolder(String folder) {
        Set<String> filesToRemove = new TreeSet<>();
        for (String logFile : logFiles) {
            if (logFile.startsWith(folder)) {
                filesToRemove.add(logFile);
            }
        }
        logFiles.removeAll(filesToRemove);
    }

    /**
     * Adds a new log file and writes cached log there
     *
     * @param logFile Full path to log file to be created
     */
    private void addNewLogFile(String logFile) {
        try {
            LOGGER.info("Logging progress to " + logFile);

            Path logFilePath = Paths.get(logFile);
            Path logFileParent = logFilePath.getParent();
            if (!Files.exists(logFileParent)) { //folder does not exist
                Files.createDirectories(logFileParent);
            }

            try (
                    BufferedWriter bufferedWriter = new BufferedWriter(
                            new OutputStreamWriter(Files.newOutputStream(Paths.get(logFile)), StandardCharsets.UTF_8));) {
                bufferedWriter.write(logStringBuilder.toString());
            }

            logFiles.add(logFile);
        } catch (IOException e) {
            LOGGER.warn("Error writing cached log to log file.", e);
        }
    }

    /**
     * Log new line.
     */
    private void logNewLine() {
        log("");
    }

    /**
     * Log.
     *
     * @param s The String to log.
     */
    public void log(String s) {
        log(s, LogLevel.EXECUTION);
    }

    /**
     * Log.
     *
     * @param s The String to log.
     */
    public void logInfo(String s) {
        log(s, LogLevel.INFO);
    }

    /**
     * Logs a collated description of a successful link
     *
     * @param linkLog Link details
     */
    public void addLink(LinkLog linkLog) {
        log(SerializationUtils.toJson(linkLog), LogLevel.LINK);
    }

    /**
     * Log warning.
     *
     * @param s The String to log.
     */
    private void logWarning(String s) {
        log(s, LogLevel.WARNING);
    }

    /**
     * Log error.
     *
     * @param s The String to log.
     */
    private void logError(String s) {
        encounteredErrors = true;
        log(s, LogLevel.ERROR);
    }

    /**
     * Log a message with the given level.
     *
     * @param message The message to log.
     */
    public void log(final String message, final LogLevel logLevel) {
        log(message, logLevel, true);
    }

    /**
     * Track an error condition.  The severity of the condition depends on the log level, possibly an execution stop.
     *
     * @param message The message to log.
     */
    public void log(final String message, final LogLevel logLevel, boolean triggerWorkflowErrorOnErrorLog) {
        if (message == null) {
            LOGGER.error("Received null error message");
            return;
        }
        if (message.length() > 0) {
            LOGGER.info(message);
        }
        if (LogLevel.WARNING.equals(logLevel) || LogLevel.TRANSIENT_WARNING_TRIGGERED.equals(logLevel)) {
            if (workflowExecutionPosition >= 0 && workflowExecutionPosition < workflow.getOperations().size()) {
                Operation operation = workflow.getOperations().get(workflowExecutionPosition);
                fireOnOperationWarning(operation, message);
            }
        }

        fireWorkflowExecutionLog(message, logLevel);

        for (String logFile : logFiles) {
            if (logFile == null) {
                continue;
            }

            try (BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(Files.newOutputStream(Paths.get(logFile),
                            StandardOpenOption.APPEND), StandardCharsets.UTF_8));) {

                if (logLevel == LogLevel.WARNING || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED) {
                    bufferedWriter.write(iu.getString("WorkflowExecution.Output.Warning"));
                }
                if (logLevel == LogLevel.TRANSIENT_WARNING_RESOLVED) {
                    bufferedWriter.write(iu.getString("WorkflowExecution.Output.Resolved"));
                }
                if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR) {
                    bufferedWriter.write(iu.getString("WorkflowExecution.Output.Error"));
                }
                if (logLevel == LogLevel.SOFT_ERROR) {
                    bufferedWriter.write(iu.getString("WorkflowExecution.Output.SoftError"));
                }
                if (logLevel == LogLevel.LINK) {
                    try {
                        LinkLog linkLog = SerializationUtils.fromJson(message, LinkLog.class);
                        bufferedWriter.write(linkLog.toString());
                    } catch (Exception e) {
                        LOGGER.error("Cannot deserialize link log", e);
                    }
                } else {
                    bufferedWriter.write(message.replace("\n", "\r\n").replace("\r\r\n", "\r\n"));
                }
                bufferedWriter.write("\r\n");
            } catch (IOException e) {
                LOGGER.warn("Error writing message to log file.", e);
            }
        }

        if (logLevel == LogLevel.WARNING || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED) {
            logStringBuilder.append(iu.getString("WorkflowExecution.Output.Warning"));
        }
        if (logLevel == LogLevel.TRANSIENT_WARNING_RESOLVED) {
            logStringBuilder.append(iu.getString("WorkflowExecution.Output.Resolved"));
        }
        if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR) {
            logStringBuilder.append(iu.getString("WorkflowExecution.Output.Error"));
        }
        if (logLevel == LogLevel.SOFT_ERROR) {
            logStringBuilder.append(iu.getString("WorkflowExecution.Output.SoftError"));
        }

        if (logLevel == LogLevel.LINK) {
            try {
                LinkLog linkLog = SerializationUtils.fromJson(message, LinkLog.class);
                logStringBuilder.append(linkLog.toString());
            } catch (Exception e) {
                LOGGER.error("Cannot deserialize link log", e);
            }
        } else {
            logStringBuilder.append(message.replace("\n", "\r\n").replace("\r\r\n", "\r\n"));
        }
        logStringBuilder.append("\r\n");

        if (LogLevel.ERROR.equals(logLevel)) {
            // To actually stop workflow execution due to error
            if (triggerWorkflowErrorOnErrorLog) {
                // If we get an error on main log when executionPosition < 0 we don't have a currentOperation
                Operation currentOperation = null;
                if (workflow != null && workflow.getOperations() != null) {
                    if (workflow.getOperations().size() > workflowExecutionPosition && workflowExecutionPosition >= 0) {
                        currentOperation = workflow.getOperations().get(workflowExecutionPosition);
                    }
                }
                handleWorkflowExecutionException(new Exception(message), currentOperation, false);
            }
        }
    }

    /**
     * Close the case opened by workflow execution.
     */
    public boolean closeCaseOpenedByWorkflow() {

        if (executionContext.nuixCase != null && executionContext.nuixCase != executionContext.workstationCase) {
            try {

                LOGGER.info("Closing Nuix case");

                executionContext.closeNuixCase();
                executionContext.nuixCase = null;
                return true;
            } catch (Throwable e) {
                LOGGER.warn("Cannot close Nuix case", e);
            }
        }

        executionContext.nuixCase = null;
        executionContext.workflowExecution.checkMemoryUsage("Closed case");
        return false;
    }

    /**
     * Gets the execution log.
     *
     * @return The execution log.
     */
    public String getExecutionLog() {
        return logStringBuilder.toString();
    }

    /**
     * Gets the string builder for the log
     *
     * @return String builder for log
     */
    public StringBuilder getLogStringBuilder() {
        return logStringBuilder;
    }

    /**
     * Run workflow.
     */
    public void runWorkflow() {
        runWorkflow(false);
    }

    public List<String> getUnattendedSubmitPrerequisites() {
        List<String> result = new ArrayList<>();
        log(iu.getString("WorkflowExecution.Log.VerifyingPrerequisites"));

        boolean haveCase = false;
        long operationId = 1;
        for (Operation operation : workflow.getOperations()) {
            if (operation.disabled) {
                LOGGER.info("Skipping prerequisites check for disabled operation " + operationId + " " + operation.getOperationName());
                operationId++;
                continue;
            }
            if (operation instanceof UseCaseOperation) {
                haveCase = true;
            }
            operation.setExecutionContext(executionContext);
            Operation.PrerequisitesActivity prerequisitesActivity = Operation.PrerequisitesActivity.SUBMIT_UNATTENDED;

            List<String> prerequisites = operation.getPrerequisites(prerequisitesActivity);
            if (prerequisites != null && prerequisites.size() > 0) {
                for (String prerequisite : prerequisites) {
                    String unsatisfiedPrerequisite = iu.getFormattedString("WorkflowExecution.Log.UnsatisfiedPrerequisite", operationId, operation.getOperationName(), prerequisite);
                    result.add(unsatisfiedPrerequisite);
                    log(unsatisfiedPrerequisite);
                }
            }
            if (operation.getRequiresCase() && !haveCase) {
                String unsatisfiedPrerequisite = iu.getFormattedString("WorkflowExecution.Log.UseCaseMustBePresent", operationId, operation.getOperationName());
                result.add(unsatisfiedPrerequisite);
                log(unsatisfiedPrerequisite);
                haveCase = true;
            }

            operationId++;
        }

        return result;
    }

    /**
     * Run workflow.
     *
     * @param unattended The unattended flag.
     */
    public void runWorkflow(boolean unattended) {
        runWorkflow(unattended, false);
    }

    /**
     * Enables or disables an operation, converting it to its implementation class when needed.
     *
     * @param id       Position of the operation
     * @param disabled New disabled flag
     * @throws Exception The operation cannot be enabled in the current execution mode
     */
    public void updateDisabledOperation(int id, boolean disabled) throws Exception {
        Operation operation = workflow.getOperations().get(id);
        if (workflow.getExecutionMode() == ExecutionMode.AUTOMATE_NATIVE && !disabled
                && operation.getRequiredFeatures().contains(Feature.NUIX)) {
            throw new Exception(iu.getFormattedString("ScriptOperation.Error.UnableToEnableOperation", operation.getOperationName()));
        }
        if (operation.getClass().getName().endsWith("Implementation")) {
            operation.disabled = disabled;
        } else {
            try {
                XStream xstream = new XStream(new PureJavaReflectionProvider());
                xstream.ignoreUnknownElements();
                xstream.allowTypesByWildcard(new String[]{"com.ralravia.automate.**"});
                String xmlText = xstream.toXML(operation);
                xmlText = xmlText.replace(operation.getClass().getName(), operation.getClass().getName() + "Implementation");
                Object operationImplementation = xstream.fromXML(xmlText);
                Operation implementation = (Operation) operationImplementation;
                implementation.disabled = disabled;
                workflow.getOperations().set(id, implementation);
            } catch (CannotResolveClassException | ConversionException e) {
                logWarning("Cannot cast operation #" + (id + 1) + " " + operation.getOperationName() + " to implementation, " + e.getClass().getName());
                LOGGER.error("Cannot cast to implementation", e);
            }
        }
    }

    /**
     * Checks that the server is reachable and has the Scheduler role
     *
     * @param restAutomate REST client to the server
     * @throws IOException Server cannot be reached or does not have the Scheduler role
     */
    @SuppressWarnings("unchecked")
    private void testSchedulerConnectivity(WorkflowExecutionAutomateRestClient restAutomate) throws IOException {
        Response response = restAutomate.get("/api/v1/services/runId");
        response.raise_for_status();
        response = restAutomate.get("/api/v1/services");
        response.raise_for_status();
        try {
            Collection<String> services = (Collection<String>) response.json();
            if (!services.contains(SchedulerComponent.SCHEDULER.name())) {
                throw new IOException("Server does not have the Scheduler role");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Replaces enabled operations with their implementation classes
     */
    private void convertOperationsToImplementations() {
        XStream xstream = new XStream(new PureJavaReflectionProvider());
        xstream.ignoreUnknownElements();
        xstream.allowTypesByWildcard(new String[]{"com.ralravia.automate.**"});
        for (int i = 0; i < workflow.getOperations().size(); i++) {
            Operation operation = workflow.getOperations().get(i);
            if (!operation.disabled) {
                try {
                    String xmlText = xstream.toXML(operation);
                    if (!operation.getClass().getName().endsWith("Implementation")) {
                        xmlText = xmlText.replace(operation.getClass().getName(), operation.getClass().getName() + "Implementation");
                        Object operationImplementation = xstream.fromXML(xmlText);
                        Operation implementation = (Operation) operationImplementation;
                        workflow.getOperations().set(i, implementation);
                    }
                } catch (CannotResolveClassException | ConversionException e) {
                    logWarning("Cannot cast operation #" + (i + 1) + " " + operation.getOperationName() + " to implementation, " + e.getClass().getName());
                    LOGGER.error("Cannot cast to implementation", e);
                }
            }
        }
    }

    /**
     * Run workflow.
     *
     * @param unattended The unattended flag.
     */
    public void runWorkflow(boolean unattended, boolean quickRun) {
        convertOperationsToImplementations();
        encounteredErrors = false;

        // Release previous script listener on re-run
        if (scriptWorkflowExecutionListener != null) {
            removeWorkflowExecutionListener(scriptWorkflowExecutionListener);
            scriptWorkflowExecutionListener = null;
        }

        lowJvmMemory = false;
        lowSystemMemory = false;
        if (executionState == ExecutionState.STOPPED || executionState == ExecutionState.FINISHED || executionState == ExecutionState.ERROR) {
            LOGGER.error("Asked to run workflow when workflow is in state " + executionState);
            return;
        }
        activeEvents.incrementAndGet();
        try {

            executionState = ExecutionState.RUNNING;

            startEpoch = DateTime.now(DateTimeZone.UTC).getMillis();

            isResuming = workflowExecutionPosition >= 0;
            if (isResuming) {
                // Reset paused operation so it does not have PAUSED state anymore
                Operation currentOperation = workflow.getOperations().get(workflowExecutionPosition);
                if (currentOperation.executionState == ExecutionState.PAUSED) {
                    currentOperation.executionState = ExecutionState.NOT_STARTED;
                    workflowExecutionPosition--;
                }
                prepareForResume();
            }

            if (isResuming) {
                logNewLine();
                log(iu.getString("WorkflowExecution.Log.VerifyingResumePrerequisites"));
            } else {
                log(iu.getString("WorkflowExecution.Log.VerifyingPrerequisites"));
            }

            StringBuilder workflowUnsatisfiedPrerequisiteHtml = new StringBuilder();
            workflowUnsatisfiedPrerequisiteHtml.append("<h2>" + iu.getString("WorkflowExecution.Log.UnsatisfiedPrerequisites") + "</h2><hr/>");
            boolean prerequisitesSatisfied = true;
            int operationId = 1;
            for (Operation operation : workflow.getOperations()) {
                operation.setExecutionContext(executionContext);
                if (operation.disabled) {
                    LOGGER.info("Skipping prerequisites check for disabled operation " + operationId + " " + operation.getOperationName());
                    operationId++;
                    continue;
                }
                if (operationId <= workflowExecutionPosition + 1) {
                    LOGGER.info("Skipping prerequisites check for previously executed operation " + operationId + " " + operation.getOperationName());
                    operationId++;
                    continue;
                }

                Operation.PrerequisitesActivity prerequisitesActivity;
                if (unattended) {
                    prerequisitesActivity = Operation.PrerequisitesActivity.RUN_UNATTENDED;
                } else {
                    prerequisitesActivity = Operation.PrerequisitesActivity.RUN_INTERACTIVE;
                }

                // Check if Nuix supports OCR and if it doesn't replace with Native OCR operation
                if (operation instanceof OcrOperation && !operation.disabled) {
                    OcrOperation ocrOperation = (OcrOperation) operation;
                    String ocrErrorMessage = ocrOperation.getNuixOcrErrorMessage();
                    if (ocrErrorMessage != null) {
                        NativeOcrItemsOperationImplementation nativeOcrItemsOperation = new NativeOcrItemsOperationImplementation();
                        nativeOcrItemsOperation.scope = ocrOperation.scope;

                        try (OcrUtils ocrUtils = new TesseractOcrUtils(executionContext, nativeOcrItemsOperation, Paths.get(System.getProperty("java.io.tmpdir"), "ocrtemp"));) {
                            workflow.getOperations().set(operationId - 1, nativeOcrItemsOperation);
                            operation = nativeOcrItemsOperation;
                            operation.setExecutionContext(executionContext);

                            operation.addWarning(iu.getFormattedString("NativeOcrItemsOperation.Log.MissingNuixOcr", ocrErrorMessage));
                        } catch (Exception e) {
                            LOGGER.warn("Cannot initialize Native OCR engine", e);
                        }
                    }
                }

                List<String> prerequisites = operation.getPrerequisites(prerequisitesActivity);
                if (prerequisites != null && prerequisites.size() > 0) {
                    if (prerequisitesSatisfied) {
                        logError(iu.getString("WorkflowExecution.Error.PrerequisitesNotSatisfied"));
                        prerequisitesSatisfied = false;
                    }
                    for (String prerequisite : prerequisites) {
                        workflowUnsatisfiedPrerequisiteHtml.append("<div><b>#" + operationId + " " + operation.getOperationName() + "</b>: " + prerequisite + "</div></br></br>");
                    }
                    operation.setErrorMessage(String.join(", ", prerequisites));
                    logError(operation.getOperationName() + ": " + String.join(" ", prerequisites));
                }
                operationId++;
            }
            if (!prerequisitesSatisfied) {
                logNewLine();
                // Prerequisites not satisfied, cannot start workflow
                fireWorkflowExecutionPrerequisitesError(iu.getString("WorkflowExecution.Error.CannotRunWorkflow"),
                        iu.getString("WorkflowExecution.Error.PrerequisitesNotSatisfied"),
                        workflowUnsatisfiedPrerequisiteHtml.toString(), null);
                return;
            }

            log(iu.getString("WorkflowExecution.Log.PrerequisitesSatisfied"));

            WorkflowExecutionAutomateRestClient restRampiva = new WorkflowExecutionAutomateRestClient(executionContext.workflowExecution, null);
            String schedulerUrl = restRampiva.getUrl();

            try {
                testSchedulerConnectivity(restRampiva);
                log(iu.getFormattedString("WorkflowExecution.Log.SchedulerConnectivitySuccess", schedulerUrl));
                System.setProperty("workflow.scheduler.connected", "true");
            } catch (Exception e) {
                LOGGER.error("Cannot connect to Scheduler", e);
                if (schedulerUrl != null) {
                    logWarning(iu.getFormattedString("WorkflowExecution.Log.SchedulerConnectivityFailed", schedulerUrl, FormattingUtils.getExceptionPrintableMessage(e)));
                    System.setProperty("workflow.scheduler.connected", "false");
                }
            }

            executionTime = FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
            logFileNameTemplate = executionTime + "-" + workflow.getName() + ".log"; // Part after /Stores/Workflow/

            operationStatusRefreshLock = new Semaphore(1);
            logNewLine();
            if (isResuming) {
                log(iu.getFormattedString("WorkflowExecution.Log.ResumingWorkflowExecution", workflow.getName(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
            } else {
                log(iu.getFormattedString("WorkflowExecution.Log.StartingWorkflowExecution", workflow.getName(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
            }

            if (isResuming) {
                if (caseOpenedBeforePausing) {
                    try {
                        String lastCaseFolder = executionContext.getExecutionBuiltInParameters().get("{last_case_folder}").getProtectedValue();
                        LOGGER.info("Opening previous case from folder: " + lastCaseFolder);
                        String lastCaseGuid = executionContext.getExecutionBuiltInParameters().get("{last_case_guid}").getProtectedValue();
                        LOGGER.info("Expected GUID: " + lastCaseGuid);

                        CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
                        File directory = new File(lastCaseFolder);
                        executionContext.nuixCase = caseFactory.open(directory);

                        // Set timezone

                        String timeZoneId = null;
                        String timezoneIdParameter = "{case_timezone_id}";
                        String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, null);
                        if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {

                            // We got timezone id, lets see if it can be parsed as timezone
                            if (evaluatedTimezoneIdParameter.length() > 0) {
                                try {
                                    DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
                                    timeZoneId = dateTimeZone.getID();
                                    LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
                                } catch (Exception e) {
                                    LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                                    // Continue operation with Nuix case timezone
                                }
                            } else {
                                // Case had no timezone specified prior pausing
                                timeZoneId = "";
                            }
                        }

                        // Compare opened case GUID to last expected GUID
                        String caseGuid = executionContext.nuixCase.getGuid();
                        LOGGER.info("Opened GUID: " + caseGuid);
                        if (!caseGuid.equals(lastCaseGuid)) {
                            executionContext.closeNuixCase();
                            executionContext.nuixCase = null;
                            logNewLine();
                            logError(iu.getFormattedString("WorkflowExecution.Error.CannotOpenPreviousNuixCase", lastCaseFolder, lastCaseGuid, caseGuid));
                            fireWorkflowExecutionPrerequisitesError(iu.getString("WorkflowExecution.Error.CannotResumeWorkflow"),
                                    iu.getString("WorkflowExecution.Error.CannotOpenPreviousNuixCaseMessage"),
                                    iu.getFormattedString("WorkflowExecution.Error.DifferentCaseDetected", lastCaseFolder, lastCaseGuid, caseGuid), null);
                            return;
                        } else {
                            trackWorkBeingPerformedInCase(executionContext.nuixCase.getLocation().getAbsolutePath());
                            log(iu.getFormattedString("WorkflowExecution.Log.CaseWasOpened", executionContext.nuixCase.getName()));

                            // Set timezone on opened case
                            if (timeZoneId != null && timeZoneId.length() > 0) {
                                executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                                log(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
                            }
                        }
                    } catch (ParameterException | IOException e) {
                        LOGGER.info("Cannot open case", e);
                        logNewLine();
                        logError(iu.getFormattedString("WorkflowExecution.Error.CannotOpenNuixCasePreviouslyUsed", e.getLocalizedMessage()));
                        fireWorkflowExecutionPrerequisitesError(iu.getString("WorkflowExecution.Error.CannotResumeWorkflow"),
                                iu.getString("WorkflowExecution.Error.CannotOpenPreviousNuixCaseMessage"),
                                e.getLocalizedMessage(), e);
                        return;
                    }
                }

                // Track case folders used before pausing
                if (caseFoldersBeforePausing != null) {
                    for (String caseFolder : caseFoldersBeforePausing) {
                        trackWorkBeingPerformedInCase(caseFolder);
                    }
                }
            }

            try {
                log(iu.getFormattedString("WorkflowExecution.Log.ServerAddress", InetAddress.getLocalHost().getHostName()));
            } catch (UnknownHostException e) {
                LOGGER.warn("Cannot get server name.", e);
            }
            log(iu.getFormattedString("WorkflowExecution.Log.AutomateVersion", executionContext.getVersion()));
            if (!executionContext.nuixVersion.isNull()) {
                log(iu.getFormattedString("WorkflowExecution.Log.NuixVersion", executionContext.nuixVersion));
            }
            if (workflowFilename != null) {
                log(iu.getFormattedString("WorkflowExecution.Log.WorkflowLocation", workflowFilename));
            }
            List<String> sourceParameterErrors = new ArrayList<>();
            for (Parameter parameter : executionContext.getSessionConfigParameters().getParameters()) {
                String translationKey = "Job";
                if (parameter.getSource() != null) {
                    switch (parameter.getSource()) {
                        case JOB_SUBMISSION:
                            translationKey = "Job";
                            break;
                        case FILE:
                            translationKey = "File";
                            break;
                        case EXECUTION_PROFILE:
                            translationKey = "ExecutionProfile";
                            break;
                        case DEFAULT_THIRD_PARTY_SERVICE:
                            translationKey = "DefaultThirdPartyService";
                            break;
                        default:
                            break;
                    }
                }
                try {

                    if (parameter instanceof SourceParameter) {
                        List<String> messages = ((SourceParameter) parameter).getMessages();
                        SourceParameterSourceType type = ((SourceParameter) parameter).getSourceType();
                        if (executionContext.checkIfBuiltInParameter(parameter.getName())) {
                            sourceParameterErrors.add(iu.getFormattedString("WorkflowExecution.Error.SourceParameterError", parameter.getFriendlyNameAndName(), type.toString()));
                            continue;
                        } else if (messages != null) {
                            for (String message : messages) {
                                log(message);
                            }
                        }
                        log(iu.getFormattedString("WorkflowExecution.Log.SourceParameter",
                                type.toString(), parameter.getFriendlyNameAndName(), parameter.getMaskedValue()));
                    } else {
                        // We have a translation key for non-masked/protected values
                        if (parameter.getUserDisplayableValue() != null) {
                            log(iu.getFormattedString("WorkflowExecution.Log." + translationKey + "Parameter", parameter.getFriendlyNameAndName()) +
                                    ": " + parameter.getUserDisplayableValue() + " (" + parameter.getMaskedValue() + ")");
                            // Handle files to avoid burning up log size unnecessarily
                        } else if (ParameterType.FILE_CONTENTS.equals(parameter.getParameterType())) {
                            String[] splits = parameter.getMaskedValue().split(":");
                            if (splits.length != 2) {
                                throw new ParameterException("Invalid contents");
                            }
                            String filename = splits[0];
                            long dataSize = splits[1].length();
                            log(iu.getFormattedString("WorkflowExecution.Log." + translationKey + "Parameter", parameter.getFriendlyNameAndName()) + ": " +
                                    filename + " (" + FormattingUtils.sizeToDisplaySize(dataSize) + ")");
                        } else {
                            log(iu.getFormattedString("WorkflowExecution.Log." + translationKey + "Parameter", parameter.getFriendlyNameAndName()) + ": " + parameter.getMaskedValue());
                        }
                    }
                } catch (ParameterException e) {
                    logError(iu.getFormattedString("WorkflowExecution.Log." + translationKey + "Parameter", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
                }
            }

            if (sourceParameterErrors.size() > 0) {
                logError(String.join(", ", sourceParameterErrors));
                return;
            }

            timerTask = new TimerTask(this);
            workflowExecutionTimer = new Timer();

            fireWorkflowStatusChangedEvent(executionState);
            fireWorkflowExecutionProgressEvent(0);
        } finally {
            activeEvents.decrementAndGet();
        }

        workflowExecutionTimer.scheduleAtFixedRate(timerTask, 0, refreshMs);
    }

    /**
     * Set current execution step
     *
     * @param workflowExecutionPosition Step in execution
     */
    private void setWorkflowExecutionPosition(int workflowExecutionPosition) {
        this.workflowExecutionPosition = workflowExecutionPosition;
    }

    /**
     * Handle workflow error
     *
     * @param e                  Exception that caused the error or null
     * @param currentOperation   Operation that had an error
     */
    private void handleWorkflowExecutionException(Throwable e, Operation currentOperation) {
        handleWorkflowExecutionException(e, currentOperation, true);
    }

    /**
     * Handle workflow error
     *
     * @param e                  Exception that caused the error or null
     * @param currentOperation   Operation that had an error
     */
    private void handleWorkflowExecutionException(Throwable e, Operation currentOperation, boolean logError) {
        activeEvents.incrementAndGet();
        boolean currentOperationSoftFail = currentOperation != null && Boolean.TRUE.equals(currentOperation.softFail);
        boolean currentOperationSuppressWarnings = currentOperation != null && currentOperation.areWarningsSuppressed();
        try {
            if (!currentOperationSoftFail) {
                executionState = ExecutionState.ERROR;
            }
            if (currentOperation != null) {
                if (e != null) {
                    LOGGER.warn("Handling workflow exception for operation " +
                            currentOperation.getOperationName(), e);
                } else {
                    LOGGER.warn("Handling workflow error for operation " +
                            currentOperation.getOperationName());
                }
            } else {
                if (e != null) {
                    LOGGER.warn("Handling workflow exception", e);
                } else {
                    LOGGER.warn("Handling workflow error");
                }
            }

            String operationErrorMessage = null;

            if (currentOperation != null) {
                operationErrorMessage = currentOperation.getErrorMessage();
            }

            if (e != null) {
                if (currentOperation == null || !(e instanceof UserTriggeredScriptErrorException)) {
                    operationErrorMessage = ExceptionUtils.getExceptionPrintableMessage(e);
                }
            }

            if (operationErrorMessage == null) {
                operationErrorMessage = "Unknown error";
            }

            if (logError) {
                if (currentOperationSoftFail) {
                    if (currentOperationSuppressWarnings) {
                        operationErrorMessage = iu.getFormattedString("WorkflowExecution.Error.SuppressedError", operationErrorMessage);
                        log(operationErrorMessage, LogLevel.EXECUTION, false);
                    } else {
                        log(operationErrorMessage, LogLevel.SOFT_ERROR, false);
                    }
                } else {
                    log(operationErrorMessage, LogLevel.NON_CRITICAL_ERROR, false);
                }
            }

            if (currentOperation != null) {
                String workflowErrorMessage = iu.getFormattedString("WorkflowExecution.Error.ExecutionHalted", workflow.getOperations().get(workflowExecutionPosition).toString());
                currentOperation.setErrorMessage(operationErrorMessage, currentOperationSoftFail);
                if (!currentOperationSoftFail) {
                    log(workflowErrorMessage, LogLevel.ERROR, false);
                }
                currentOperation.setFinishedDateTime();
            }

            if (!currentOperationSoftFail) {
                if (workflowExecutionTimer != null) {
                    workflowExecutionTimer.cancel();
                }
                closeCaseOpenedByWorkflow();
            }

            fireWorkflowStatusChangedEvent(executionState);
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Save state of paused workflow
     *
     * @param encryptParameters Encrypt parameters of workflow
     * @return XML representation of paused state
     */
    public String saveState(boolean encryptParameters) {
        try {
            WorkflowExecutionState workflowExecutionState = new WorkflowExecutionState(this, encryptParameters);
            String serialization = SerializerFactory.getSerializer().serialize(workflowExecutionState);

            if (encryptParameters) {
                decryptSavedStateParameters(workflowExecutionState);
            }

            return serialization;
        } catch (IOException e) {
            LOGGER.error("Cannot save state", e);
        }
        return null;
    }

    /**
     * Save state of paused or not yet started workflow (exclude parameters)
     *
     * @return XML representation of paused w workflow state
     */
    public String saveState() {
        try {
            WorkflowExecutionState workflowExecutionState = new WorkflowExecutionState(this);
            String serialization = SerializerFactory.getSerializer().serialize(workflowExecutionState);

            decryptSavedStateParameters(workflowExecutionState);

            return serialization;
        } catch (IOException e) {
            LOGGER.error("Cannot save state", e);
        }
        return null;
    }

    /**
     * Pause workflow (lock the status refresh lock).
     */
    public void pauseWorkflow() {
        try {
            LOGGER.info("Pausing workflow, waiting for lock");
            operationStatusRefreshLock.acquire();
        } catch (InterruptedException e) {
            LOGGER.warn("Thread interrupted", e);
            Thread.currentThread().interrupt();
            return;
        }
        try {
            if (executionState == ExecutionState.NOT_STARTED || executionState == ExecutionState.PENDING) {
                triggerExecutionPaused();
            } else if (executionState == ExecutionState.RUNNING) {
                LOGGER.info("Setting Paused state");
                activeEvents.incrementAndGet();
                try {
                    executionState = ExecutionState.PAUSING;
                    int pauseOperation = workflowExecutionPosition;
                    // Request to pause may happen before first operation even runs
                    if (pauseOperation < 0) {
                        pauseOperation = 0;
                    }
                    workflow.getOperations().get(pauseOperation).pause();
                    fireWorkflowStatusChangedEvent(executionState);
                } finally {
                    activeEvents.decrementAndGet();
                }
            } else {
                LOGGER.error("Cannot pause workflow because it is not running");
            }
        } catch (Exception e) {
            LOGGER.error("Error while pausing workflow", e);
        }
        operationStatusRefreshLock.release();
    }

    /**
     * Resume workflow (lock the status refresh lock).
     */
    public void resumeWorkflow() {
        Operation currentOperation = workflow.getOperations().get(Math.max(workflowExecutionPosition, 0));
        if (executionState == ExecutionState.PAUSED || executionState == ExecutionState.PAUSING) {
            activeEvents.incrementAndGet();
            try {
                LOGGER.info("Workflow resume requested on " + FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));
                executionState = ExecutionState.RUNNING;
                try {
                    currentOperation.resume();
                } catch (UserCancelledException e) {
                    logNewLine();
                    logWarning(iu.getFormattedString("WorkflowExecution.Warning.ExecutionCancelled",
                            workflowExecutionPosition + 1, workflow.getOperations().size(),
                            currentOperation.toString()));
                    LOGGER.error("Execution error", e);
                    currentOperation.trackStopped();
                    executionState = ExecutionState.STOPPED;
                    workflowExecutionTimer.cancel();
                    closeCaseOpenedByWorkflow();
                    fireWorkflowStatusChangedEvent(executionState);
                    return;
                } catch (Throwable e) {
                    handleWorkflowExecutionException(e, currentOperation);
                }
                log(iu.getFormattedString("WorkflowExecution.Log.OperationResumedOn",
                        workflowExecutionPosition + 1, workflow.getOperations().size(), currentOperation.toString(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
                fireWorkflowStatusChangedEvent(executionState);
            } finally {
                activeEvents.decrementAndGet();
            }
        } else {
            LOGGER.error("Cannot pause workflow because it is not paused");
        }
    }

    /**
     * Stop the workflow (lock the status refresh lock).
     */
    public void stopWorkflow() {
        try {
            LOGGER.info("Stopping workflow, waiting for lock");
            operationStatusRefreshLock.acquire();
        } catch (InterruptedException e) {
            LOGGER.warn("Thread interrupted", e);
            Thread.currentThread().interrupt();
            return;
        }
        try {
            activeEvents.incrementAndGet();
            try {
                LOGGER.info("Stopping");
                executionState = ExecutionState.STOPPING;
                int stopOperation = workflowExecutionPosition;
                // Request to stop may happen before first operation even runs
                if (stopOperation < 0) {
                    LOGGER.warn("Cannot stop workflow because it had not yet started, sending stop command to first operation");
                    stopOperation = 0;
                    executionState = ExecutionState.STOPPED;
                }
                workflow.getOperations().get(stopOperation).stop();
                fireWorkflowStatusChangedEvent(executionState);
            } finally {
                activeEvents.decrementAndGet();
            }
        } catch (Exception e) {
            LOGGER.error("Error while stopping workflow", e);
        }
        operationStatusRefreshLock.release();
    }

    /**
     * Skip operation (lock the status refresh lock)
     *
     * @param operationPosition Position of operation to skip
     */
    public void skipOperation(int operationPosition) {
        // A lot like stopping, but only affect selected operation
        try {
            LOGGER.info("Skipping operation #" + (operationPosition + 1) + ", waiting for lock");
            operationStatusRefreshLock.acquire();
        } catch (InterruptedException e) {
            LOGGER.warn("Thread interrupted", e);
            Thread.currentThread().interrupt();
            return;
        }

        try {
            activeEvents.incrementAndGet();
            try {
                LOGGER.info("Skipping operation");
                Operation operation = workflow.getOperations().get(operationPosition);
                if (workflowExecutionPosition != operationPosition) {
                    LOGGER.warn("Cannot skip operation because it is not currently running");
                } else if (!operation.skippable) {
                    LOGGER.warn("Cannot skip operation because it is not skippable");
                } else {
                    executionState = ExecutionState.STOPPING;
                    workflow.getOperations().get(operationPosition).skip();
                    fireWorkflowStatusChangedEvent(executionState);
                }
            } finally {
                activeEvents.decrementAndGet();
            }
        } catch (Exception e) {
            LOGGER.error("Error while skipping operation", e);
        }

        operationStatusRefreshLock.release();
    }

    /**
     * Abort the workflow (lock the status refresh lock).
     */
    public void abortWorkflow() {
        activeEvents.incrementAndGet();
        try {
            try {
                LOGGER.info("Aborting workflow, waiting for lock");
                operationStatusRefreshLock.acquire();
            } catch (InterruptedException e) {
                LOGGER.warn("Thread interrupted", e);
                Thread.currentThread().interrupt();
                return;
            }
            try {
                activeEvents.incrementAndGet();
                try {
                    LOGGER.info("Aborting");
                    executionState = ExecutionState.STOPPING;

                    int stopOperation = workflowExecutionPosition;
                    // Request to abort may happen before first operation even runs
                    if (stopOperation < 0) {
                        LOGGER.warn("Cannot abort workflow because it had not yet started, sending abort command to first operation");
                        stopOperation = 0;
                        executionState = ExecutionState.STOPPED;
                    }
                    workflow.getOperations().get(stopOperation).abort();
                    fireWorkflowStatusChangedEvent(executionState);
                } finally {
                    activeEvents.decrementAndGet();
                }
            } catch (Exception e) {
                LOGGER.error("Error while aborting workflow", e);
            }
            operationStatusRefreshLock.release();
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Gets a value indicating whether we were resuming a workflow that previously had a case opened.  This can be false
     * if the workflow was previously paused but had not yet opened a case.
     *
     * @return The Nuix case opened.
     */
    public boolean getCaseOpenedBeforePausing() {
        return caseOpenedBeforePausing;
    }

    /**
     * Check if workflow contains parameter that specifies Execution Callback script
     */
    private void checkAndRegisterExecutionScript() {
        if (scriptWorkflowExecutionListener == null) {
            String workflowExecutionParameterName = "{job_side_script_file}";
            String executionScriptFileName = workflowExecutionParameterName;
            try {
                executionScriptFileName = executionContext.evalParameters(workflowExecutionParameterName, null);
            } catch (ParameterException e) {
                LOGGER.error("Unexpected error", e);
            }
            if (executionScriptFileName.equals(workflowExecutionParameterName)) {
                workflowExecutionParameterName = "{wfn_execution_script_file}";
                executionScriptFileName = workflowExecutionParameterName;
                try {
                    executionScriptFileName = executionContext.evalParameters(workflowExecutionParameterName, null);
                } catch (ParameterException e) {
                    LOGGER.error("Unexpected error", e);
                }
            }
            if (!executionScriptFileName.equals(workflowExecutionParameterName)) {
                boolean featureLicensed = false;
                try {
                    executionContext.assertModuleLicensed(ModuleType.AUTOMATE_JSS_API);
                    featureLicensed = true;
                } catch (LicenceValidationException e) {
                    // featureNotLicensed
                }

                if (featureLicensed) {
                    executionContext.workflowExecution.log(iu.getFormattedString("WorkflowExecution.Log.SettingWorkflowExecutionCallback", executionScriptFileName), LogLevel.EXECUTION);
                    scriptWorkflowExecutionListener = new ScriptWorkflowExecutionListener(executionScriptFileName, executionContext);
                    addWorkflowExecutionListener(scriptWorkflowExecutionListener);
                } else {
                    logError(iu.getString("AutomateLicenseResource.restrictedFeatureJSS"));
                }
            }
        }
    }

    /**
     * Confirm execution paused notify listeners and cancel timer
     */
    private void triggerExecutionPaused() {
        activeEvents.incrementAndGet();

        try {
            executionState = ExecutionState.PAUSED;
            if (workflowExecutionTimer != null) {
                workflowExecutionTimer.cancel();
            }
            log(iu.getFormattedString("WorkflowExecution.Log.WorkflowExecutionPausedOn", FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
            caseOpenedBeforePausing = executionContext.nuixCase != null;
            closeCaseOpenedByWorkflow();

            fireWorkflowStatusChangedEvent(executionState);
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Start next action.
     */
    private void startNextAction() {
        if (isWorkflowRunning()) {
            if (executionState == ExecutionState.PAUSING) {
                // Make sure to stop execution
                if (workflowExecutionPosition != workflow.getOperations().size() - 1) {
                    triggerExecutionPaused();
                    return;
                }
            }

            lowJvmMemory = false;
            workflowExecutionPosition++;
            if (workflowExecutionPosition >= workflow.getOperations().size()) {
                logNewLine();

                boolean warningsEncountered = workflow.hasWarnings();
                boolean softErrorsEncountered = workflow.hasSoftErrors();
                String dateString = FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC));

                if (softErrorsEncountered) {
                    log(iu.getFormattedString("WorkflowExecution.Log.ExecutionFinishedWithSoftErrors", dateString));
                } else {
                    if (warningsEncountered) {
                        log(iu.getFormattedString("WorkflowExecution.Log.ExecutionFinishedWithWarnings", dateString));
                    } else {
                        log(iu.getFormattedString("WorkflowExecution.Log.ExecutionFinishedOn", dateString));
                    }
                }

                // Workflow finished
                activeEvents.incrementAndGet();
                try {
                    executionState = ExecutionState.FINISHED;
                    workflowExecutionTimer.cancel();
                    closeCaseOpenedByWorkflow();
                    fireWorkflowStatusChangedEvent(executionState);
                } finally {
                    activeEvents.getAndDecrement();
                }
            } else {
                Operation currentOperation = workflow.getOperations().get(workflowExecutionPosition);
                fireWorkflowExecutionProgressEvent(workflowExecutionPosition);
                workflow.getOperations().get(workflowExecutionPosition).executionState = ExecutionState.NOT_STARTED;
                if (executionContext != null) {
                    currentOperation.overwriteOperationFields(executionContext.getSessionConfigParameters());
                    currentOperation.overwriteOperationFields(executionContext.getExecutionCustomParameters());
                }
                if (currentOperation.disabled) {
                    logNewLine();
                    log(iu.getFormattedString("WorkflowExecution.Log.SkippingDisabledOperation", workflowExecutionPosition + 1, workflow.getOperations().size(), workflow.getOperations().get(workflowExecutionPosition).toString(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
                    startNextAction();
                } else {
                    try {
                        logNewLine();
                        Set<String> previousWarningMessages = currentOperation.getWarningMessages();

                        String originalState = currentOperation.getOriginalState();
                        if (originalState != null) {
                            Operation operation = (Operation) SerializerFactory.getSerializer().deserialize(originalState);
                            operation = ReflectionUtils.getOperationImplementation(operation);
                            workflow.getOperations().set(workflowExecutionPosition, operation);
                            currentOperation = operation;
                            currentOperation.setOriginalState(originalState);
                        } else {
                            originalState = SerializerFactory.getSerializer().serialize(currentOperation);
                            currentOperation.setOriginalState(originalState);
                        }

                        if (previousWarningMessages != null) {
                            currentOperation.setInitialWarnings(previousWarningMessages);
                        }

                        log(iu.getFormattedString("WorkflowExecution.Log.StartingOperation", workflowExecutionPosition + 1, workflow.getOperations().size(), workflow.getOperations().get(workflowExecutionPosition).toString(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
                        if (currentOperation.notes != null && currentOperation.notes.trim().length() > 0) {
                            log(iu.getFormattedString("WorkflowExecution.Log.CurrentOperationNotes", currentOperation.notes.trim()));
                        }
                        if (executionState == ExecutionState.PAUSING) {
                            workflow.getOperations().get(workflowExecutionPosition).pause();
                        } else if (executionState == ExecutionState.STOPPING) {
                            workflow.getOperations().get(workflowExecutionPosition).stop();
                        }

                        updateOperationProgressStatus(currentOperation);

                        currentOperation.addOperationListener(new OperationListener() {

                            @Override
                            public void operationExecutionLogging(OperationEvent operationEvent, String warningMessage,
                                                                  LogLevel logLevel) {
                                WorkflowExecution.this.log(warningMessage, logLevel);
                            }

                            @Override
                            public void executionFinished() {
                                WorkflowExecution.this.call();
                            }
                        });

                        operationsExecutionCount++;

                        currentOperation.beforeStart(executionContext, workflowExecutionPosition + 1, operationsExecutionCount);
                        fireBeforeOperationStart(currentOperation);

                        currentOperation.start(executionContext, workflowExecutionPosition + 1, operationsExecutionCount);
                    } catch (UserCancelledException e) {
                        logNewLine();
                        logWarning(iu.getFormattedString("WorkflowExecution.Warning.ExecutionCancelled", workflowExecutionPosition + 1, workflow.getOperations().size(), workflow.getOperations().get(workflowExecutionPosition).toString()));
                        LOGGER.error("Execution error", e);
                        currentOperation.executionState = ExecutionState.STOPPED;
                        activeEvents.incrementAndGet();
                        try {
                            executionState = ExecutionState.STOPPED;
                            workflowExecutionTimer.cancel();
                            closeCaseOpenedByWorkflow();
                            fireWorkflowStatusChangedEvent(executionState);
                        } finally {
                            activeEvents.decrementAndGet();
                        }
                    } catch (Throwable e) {
                        logError(iu.getFormattedString("WorkflowExecution.Error.CannotStartOperation", e.getLocalizedMessage()));
                        LOGGER.error("Cannot start operation.", e);
                    }
                }
            }
        } else {
            LOGGER.warn("startNextAction() called when workflow was not running");
        }
    }

    /**
     * Log progress statistics of operation
     *
     * @param operation Operation
     */
    private void logOperationProcessingSpeed(Operation operation) {
        String processingSpeed = operation.getPrintableProcessingSpeed();
        if (processingSpeed != null) {
            log(iu.getFormattedString("WorkflowExecution.Log.ProcessingSpeed",
                    processingSpeed));
        }
    }

    /**
     * Update operation progress status.
     *
     * @param operation The operation.
     */
    private void updateOperationProgressStatus(Operation operation) {
        fireWorkflowExecutionProgressEvent(workflowExecutionPosition);
    }

    /**
     * Check memory usage and print statistics to log
     */
    private void checkMemoryUsage() {
        checkMemoryUsage(null);
    }

    /**
     * Check memory usage and print statistics to log
     *
     * @param message The message
     */
    public void checkMemoryUsage(String message) {
        if (message != null) {
            uiGcSkip = 0;
        } else {
            uiGcSkip += 1;
            if (uiGcSkip < 120) {
                return;
            }
        }

        try {
            Operation currentOperation = workflow.getOperations().get(workflowExecutionPosition);
            LOGGER.info("Stats trigger: " + (message == null ? "Timer" : message) + "\t" + currentOperation.getOperationName() + ": " + currentOperation.getPrintableStatus());
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get operation printable percentage complete", e);
            }
        }

        uiGcSkip = 0;

        long currentUpTime = runtimeMXBean.getUptime();

        long currentGcTime = 0;
        for (GarbageCollectorMXBean garbageCollectorMXBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            currentGcTime += garbageCollectorMXBean.getCollectionTime();
        }
        long deltaUpTime = currentUpTime - upTime;
        long deltaGcTime = currentGcTime - gcTime;

        double percentageGc = (double) (deltaGcTime) / (double) (deltaUpTime);

        PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
                .printZeroNever().appendHours().appendSuffix("h").appendSeparator(" ")
                .printZeroNever().appendMinutes().appendSuffix("m").appendSeparator(" ")
                .printZeroAlways().appendSeconds().appendSuffix("s")
                .toFormatter();

        LOGGER.info(String.format(Locale.ROOT,
                "JVM GC time: %s, Total GC time: %s, GC percentage: %.2f%%, Max memory: %s, Total memory: %s, Free memory %s",
                periodFormatter.print(new Period(deltaGcTime)),
                periodFormatter.print(new Period(currentGcTime)),
                100 * percentageGc,
                FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().maxMemory()),
                FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().totalMemory()),
                FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().freeMemory())));

        // Try collecting OS metric
        try {
            long physicalMemorySize = -1;
            long freePhysicalMemory = -1;
            long freeSwapSize = -1;
            long commitedVirtualMemorySize = -1;
            double processCpuLoad = -1;
            double systemCpuLoad = -1;
            long processCpuTime = -1;

            java.lang.management.OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
            int processorsCount = operatingSystemMXBean.getAvailableProcessors();
            for (Method method : operatingSystemMXBean.getClass().getDeclaredMethods()) {
                try {
                    method.setAccessible(true);
                    if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
                        Object value = 0;
                        try {
                            value = method.invoke(operatingSystemMXBean);
                        } catch (Exception e) {
                            LOGGER.error("Unexpected error", e);
                        }
                        if (method.getName().equals("getTotalPhysicalMemorySize")) {
                            physicalMemorySize = (Long) value;
                        }
                        if (method.getName().equals("getFreePhysicalMemorySize")) {
                            freePhysicalMemory = (Long) value;
                        }
                        if (method.getName().equals("getFreeSwapSpaceSize")) {
                            freeSwapSize = (Long) value;
                        }
                        if (method.getName().equals("getCommittedVirtualMemorySize")) {
                            commitedVirtualMemorySize = (Long) value;
                        }
                        if (method.getName().equals("getProcessCpuLoad")) {
                            processCpuLoad = (Double) value;
                        }
                        if (method.getName().equals("getProcessCpuTime")) {
                            // Convert from nanoseconds to seconds
                            processCpuTime = ((Long) value) / 1000 / 1000 / 1000;
                        }
                        if (method.getName().equals("getSystemCpuLoad")) {
                            systemCpuLoad = (Double) value;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Cannot get operatingSystemMXBean value");
                }
            }

            if (physicalMemorySize > 0) {
                LOGGER.info(String.format(Locale.ROOT,
                        "OS Physical memory: %s, Free Physical Memory: %s, Free Swap Size: %s, Committed Virtual Memory: %s",
                        FormattingUtils.sizeToDisplaySize(physicalMemorySize),
                        FormattingUtils.sizeToDisplaySize(freePhysicalMemory),
                        FormattingUtils.sizeToDisplaySize(freeSwapSize),
                        FormattingUtils.sizeToDisplaySize(commitedVirtualMemorySize)));
                // Check if free physical memory is too low
                if (freePhysicalMemory < 100000 && !lowSystemMemory) {
                    logWarning(iu.getString("WorkflowExecution.Warning.LowSystemMemory"));
                    lowSystemMemory = true;
                }
            }
            if (processCpuLoad > 0.0) {
                LOGGER.info(String.format(Locale.ROOT,
                        "OS System CPU Load: %s, Processors: %d, Process CPU Load: %s, Process CPU Time: %d",
                        FormattingUtils.getLocalizedPercentage(systemCpuLoad),
                        processorsCount,
                        FormattingUtils.getLocalizedPercentage(processCpuLoad),
                        processCpuTime));
            }
        } catch (Throwable t) {
        }

        // Excessive GC activity test
        if (upTime != 0L && deltaUpTime > 60000L && percentageGc > 0.9 && !lowJvmMemory) {
            logWarning(iu.getString("WorkflowExecution.Warning.LowJVMMemory"));
            lowJvmMemory = true;
        }
        upTime = currentUpTime;
        gcTime = currentGcTime;
    }

    /**
     * Main workflow executor's method (keep executing steps until execution is paused or stopped).
     */
    public void call() {
        Thread.currentThread().setName("Automate - WorkflowExecution");
        try {
            boolean lockAcquired = operationStatusRefreshLock.tryAcquire(refreshMs, TimeUnit.MILLISECONDS);
            if (!lockAcquired) {
                return;
            }
        } catch (InterruptedException e) {
            return;
        }

        checkMemoryUsage();
        try {
            if (workflowExecutionPosition < 0) {
                // Initial launch - there is no current operation
                startNextAction();

            } else if (workflowExecutionPosition < workflow.getOperations().size()) {
                Operation currentOperation = workflow.getOperations().get(workflowExecutionPosition);
                fireWorkflowExecutionProgressEvent(workflowExecutionPosition);

                if (currentOperation.executionState == ExecutionState.NOT_STARTED) {
                    isResuming = false;
                    executionState = ExecutionState.RUNNING;
                    startNextAction();
                } else if (currentOperation.executionState == ExecutionState.ERROR) {
                    updateOperationProgressStatus(currentOperation);
                    if (currentOperation.getSkipRequested()) {
                        // Marking current operation as stopped, and continuing
                        currentOperation.executionState = ExecutionState.STOPPED;
                        executionState = ExecutionState.RUNNING;
                        fireAfterOperationSkipped(currentOperation);
                    } else {
                        // To handle errors and reset cases
                        handleWorkflowExecutionException(currentOperation.getException(), currentOperation);
                        fireAfterOperationError(currentOperation);
                    }
                } else if (currentOperation.executionState == ExecutionState.FINISHED ||
                        (currentOperation.executionState == ExecutionState.STOPPED && currentOperation.getSkipRequested()) ||
                                currentOperation.executionState == ExecutionState.SOFT_ERROR) {
                    if (currentOperation.getSkipRequested() || currentOperation.executionState == ExecutionState.SOFT_ERROR) {
                        executionState = ExecutionState.RUNNING;
                    }

                    checkAndRegisterExecutionScript();
                    if (!isResuming && executionState != ExecutionState.PAUSED) {
                        currentOperation.setFinishedDateTime();
                        fireAfterOperationFinish(currentOperation, workflowExecutionPosition == workflow.getOperations().size() - 1);
                        logOperationProcessingSpeed(currentOperation);
                        log(iu.getFormattedString("WorkflowExecution.Log.OperationCompletedOn",
                                workflowExecutionPosition + 1, workflow.getOperations().size(), currentOperation.toString(), FormattingUtils.dateTimeToLocalString(currentOperation.finishedDateTime)));

                        updateOperationProgressStatus(currentOperation);
                        if (nextWorkflowExecutionPosition > 0) {
                            log(iu.getFormattedString("WorkflowExecution.Log.JumpingToOperation", nextWorkflowExecutionPosition));
                            workflowExecutionPosition = nextWorkflowExecutionPosition - 2;
                            nextWorkflowExecutionPosition = 0;
                        }
                    }

                    isResuming = false;
                    startNextAction();
                } else if (currentOperation.executionState == ExecutionState.STOPPED) {
                    updateOperationProgressStatus(currentOperation);
                    // Setting workflow stopped only if operation stopped (thus excluding skip)
                    if (executionState == ExecutionState.STOPPING) {
                        logNewLine();
                        log(iu.getFormattedString("WorkflowExecution.Warning.ExecutionStopped",
                        		FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
                        activeEvents.incrementAndGet();
                        try {
                            executionState = ExecutionState.STOPPED;
                            workflowExecutionTimer.cancel();
                            closeCaseOpenedByWorkflow();
                            fireWorkflowStatusChangedEvent(executionState);
                        } finally {
                            activeEvents.decrementAndGet();
                        }
                    }
                    // Might already have finish datetime if stopped because of error
                    if (currentOperation.finishedDateTime == null) {
                        currentOperation.setFinishedDateTime();
                    }
                    fireAfterOperationError(currentOperation);
                } else {
                    // Operation still in progress
                    updateOperationProgressStatus(currentOperation);
                }
            }
        } catch (Throwable e) {
            LOGGER.error("Execution exception", e);
            logError(e.getLocalizedMessage());
            workflowExecutionTimer.cancel();
            closeCaseOpenedByWorkflow();
            fireWorkflowStatusChangedEvent(executionState);
        }
        operationStatusRefreshLock.release();
    }

    /**
     * Gets the workflow status HTML.
     *
     * @return The workflow status HTML.
     */
    public String getWorkflowStatusHtml() {
        String result = "<table class=\"workflow-status\">\n";
        result += "   <tr>\n";
        result += "       <th class=\"workflow-status-index\">" + iu.getString("WorkflowExecution.Status.HashTagColumn") + "</th>\n"; // #
        result += "       <th class=\"workflow-status-icon\"></th>\n";
        result += "       <th class=\"workflow-status-operation\">" + iu.getString("WorkflowExecution.Status.OperationColumn") + "</th>\n"; // Operation
        result += "       <th class=\"workflow-status-notes\">" + iu.getString("WorkflowExecution.Status.NotesColumn") + "</th>\n"; //Notes
        result += "       <th class=\"workflow-status-text\">" + iu.getString("WorkflowExecution.Status.StatusColumn") + "</th>\n"; //Status
        result += "   </tr>";

        int operationId = 0;
        if (workflow != null && workflow.getOperations() != null) {
            for (Operation operation : workflow.getOperations()) {
                operationId++;
                result += "   <tr>\n";
                result += "       <td>" + operationId + "</td>\n";
                result += "       <td><img height=\"20\" width=\"20\" class=\"workflow-operation-icon\" src=\"" + Icons.getInstance().getIconUrl(operation.getIconType()) + "\"></td>\n";
                result += "       <td>" + operation.getOperationName() + "</td>\n";
                String warningMessage = "";
                if (operation.getEncounteredWarnings()) {
                    Set<String> warningsList = operation.getWarningMessages();
                    StringBuilder message = new StringBuilder();
                    for (String warning : warningsList) {
                        message.append(iu.getString("WorkflowExecution.Output.Warning")).append(" ").append(warning).append("<br/>");
                    }
                    warningMessage += "<br /><br />" + message;
                }
                if (operation.getErrorMessage() != null && operation.getErrorMessage().length() > 0) {
                    if (operation.executionState == ExecutionState.SOFT_ERROR) {
                        warningMessage += "<br /><br />" + iu.getString("WorkflowExecution.Output.SoftError") + " " + operation.getErrorMessage();
                    } else {
                        warningMessage += "<br /><br />" + iu.getString("WorkflowExecution.Output.Error") + " " + operation.getErrorMessage();
                    }
                }
                result += "       <td>" + operation.notes + warningMessage + "</td>\n";

                if (operation.executionState == ExecutionState.RUNNING ||
                        operation.executionState == ExecutionState.STOPPING ||
                        operation.executionState == ExecutionState.PAUSED ||
                        operation.executionState == ExecutionState.PAUSING) {
                    result += "       <td class=\"workflow-status-inprogress\">";
                    result += operation.getPrintableStatus() + "</td>\n";
                } else if (operation.executionState == ExecutionState.FINISHED ||
                        operation.executionState == ExecutionState.STOPPED ||
                        operation.executionState == ExecutionState.ERROR ||
                        operation.executionState == ExecutionState.SOFT_ERROR) {
                    if (operation.getEncounteredWarnings() || (operation.getErrorMessage() != null && operation.getErrorMessage().length() > 0)) {
                        result += "        <td class=\"workflow-status-complete-with-warnings\"><b>";
                    } else {
                        result += "        <td class=\"workflow-status-complete\"><b>";
                    }
                    result += operation.getPrintableStatus() + "</b></td>\n";
                } else {
                    result += "       <td>";
                    result += operation.getPrintableStatus() + "</td>\n";
                }
                result += "   </tr>\n";
            }
        }
        result += "</table>\n";

        return result;
    }

    /**
     * Get workflow status in the tabular format
     *
     * @return Workflow status (tab column headers and end-of-line separators)
     */
    public String getWorkflowStatusText() {
        StringBuilder result = new StringBuilder();

        String header = iu.getString("WorkflowExecution.Status.HashTag") + "\t" + //#
                iu.getString("WorkflowExecution.Status.Operation") + "\t" + //Operation
                iu.getString("WorkflowExecution.Status.Notes") + "\t" + // Notes
                iu.getString("WorkflowExecution.Status.Status"); //Status
        result.append(header).append("\n");

        int operationPosition = 0;
        if (workflow != null && workflow.getOperations() != null) {
            for (Operation operation : workflow.getOperations()) {
                operationPosition += 1;
                result.append(operationPosition).append("\t");
                result.append(operation.getOperationName()).append("\t");
                result.append(operation.notes.trim().replace("\n", " ")).append("\t");
                result.append(operation.getPrintableStatus()).append("\n");
            }
        }

        return result.toString();
    }

    /**
     * Returns true if workflow encountered warnings
     *
     * @return True if workflow encountered warnings
     */
    public boolean getHasWarnings() {
        return workflow.hasWarnings();
    }

    /**
     * Returns true if workflow encountered soft errors
     *
     * @return True if workflow encountered soft errors
     */
    public boolean getHasSoftErrors() {
        return workflow.hasSoftErrors();
    }

    /**
     * Returns true if resulting job ended with an error
     *
     * @return True if encountered errors
     */
    public boolean getHasErrors() {
        return encounteredErrors || executionState == ExecutionState.ERROR;
    }

    /** List of Nuix profiles in use by this workflow, by type */
    private Map<ProfileTypeNuix, Set<String>> nuixProfiles;

    private Set<Profile> nuixProfileObjects;

    /**
     * Record Nuix profiles used or created by this workflow
     *
     * @param profiles Map from profile type to set of Nuix profile names
     */
    public void setNuixProfiles(Map<ProfileTypeNuix, Set<String>> profiles) {
        nuixProfiles = profiles;
    }

    /**
     * Get Nuix profiles used by or created by this workflow
     *
     * @param type Profile type
     * @return Set of profile names
     */
    public Set<String> getNuixProfiles(ProfileTypeNuix type) {
        if (nuixProfiles == null) {
            return new HashSet<>();
        }
        Set<String> result = nuixProfiles.get(type);
        if (result == null) {
            return new HashSet<>();
        }
        return result;
    }

    /**
     * Check how many events are being processed
     *
     * @return Count of active events
     */
    public int getActiveEventsCount() {
        return activeEvents.get();
    }

    /** Workflow execution start epoch in milliseconds */
    private long startEpoch;

    /**
     * Get workflow execution start epoch in milliseconds
     *
     * @return Workflow execution start epoch in milliseconds
     */
    public long getStartEpoch() {
        return startEpoch;
    }

    /**
     * Log file name template used for log files inside case folders
     */
    private String logFileNameTemplate;

}
