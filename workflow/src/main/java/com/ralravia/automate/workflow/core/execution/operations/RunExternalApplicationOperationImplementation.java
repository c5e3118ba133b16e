/*
 * Runs an external executable as a workflow operation on a background thread, logging its output
 * and recording its exit code. startTriggered evaluates parameters in the location, arguments and
 * working directory, publishes an empty {last_exit_code}, then starts a worker that calls
 * runExternalApplication and waitForIo before judging the exit value. runExternalApplication
 * launches the process plus two reader threads that send stdout to the execution log and stderr to
 * warnings. stopTriggered starts a loop that calls stopLoad while the state is STOPPING, and
 * stopLoad interrupts the worker and readers and forcibly destroys the process; the process and
 * thread fields are shared by all these threads.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RunExternalApplicationOperationImplementation extends RunExternalApplicationOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RunExternalApplicationOperation.class);

    // Load Thread State
    private transient boolean externalApplicationFatalErrorOccurred = false;
    /**
     * Null until runExternalApplication launches the process; stopLoad and
     * getPrintablePercentageComplete treat null as "not started yet".
     */
    private transient Process externalApplicationLoadProcess;
    /**
     * The reader threads are created in runExternalApplication and joined by waitForIo, so all
     * output is logged before the exit code is reported.
     */
    private transient Thread readStandardOutputThread;
    private transient Thread readStandardErrorThread;
    /**
     * Argument text from the four-argument evalParameters overload; it only builds the command
     * line written to the log, while the process itself receives applicationArguments.
     */
    private transient String maskedApplicationArguments;

    @Override
    protected void startTriggered() throws Exception {

        applicationLocation = executionContext.evalParameters(applicationLocation, this);
        // When the arguments are null or empty, the masked copy keeps that same raw value.
        maskedApplicationArguments = applicationArguments;

        if(applicationArguments != null && !applicationArguments.equals("")) {
            // The masked copy must be evaluated before the next line overwrites
            // applicationArguments, because both evaluations start from the unevaluated text.
            maskedApplicationArguments = executionContext.evalParameters(applicationArguments, this, false, false);
            applicationArguments = executionContext.evalParameters(applicationArguments, this);
        }

        if(applicationWorkingDirectory != null && !applicationWorkingDirectory.equals(""))
            applicationWorkingDirectory = executionContext.evalParameters(applicationWorkingDirectory, this);

        final File externalApplication = new File(applicationLocation);
        // This check runs on the caller's thread, so a missing path fails startTriggered at once;
        // the executable check happens later inside the worker.
        if(!externalApplication.exists()) {
            throw new FileNotFoundException(iu.getFormattedString("RunExternalApplicationOperation.Exception.FileNotFound",externalApplication.getAbsolutePath()));
        }

        // An empty {last_exit_code} is published before launch; the numeric value is put only
        // after the process completes and is not interrupted.
        executionContext.getExecutionBuiltInParameters().put(this.trackParameter(new StaticParameter("{last_exit_code}", "")));

        startTriggerThread = new Thread(() -> {
            try {
                // A directory passes exists() above, skips the launch here, and falls through to
                // the NotValidFile error below.
                if (externalApplication.isFile()) {
                    runExternalApplication();
                    // waitForIo blocks until the process exits and both readers finish; if
                    // interrupted it re-sets the interrupt flag that is checked next.
                    waitForIo();

                    // A stop request interrupts this thread; the stop loop reports the result.
                    if(Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    if(externalApplicationFatalErrorOccurred) {
                        addWarning(iu.getString("RunExternalApplicationOperation.Warning.FatalError"));
                    }
                    else if(externalApplicationLoadProcess != null) {
                        // waitFor has already returned, so exitValue() does not throw
                        // IllegalThreadStateException here.
                        int exitValue = externalApplicationLoadProcess.exitValue();
                        boolean warn = true;

                        // With a list, zero is not implicitly accepted: for ["0","3"], exit 3 is
                        // logged and exit 1 warns. Without a list, only exit 0 avoids the warning.
                        if(this.validExitValues != null && !this.validExitValues.isEmpty()) {
                            List<String> exitValues = new ArrayList<>();
                            for (String validExitValue : this.validExitValues) {
                                try {
                                    // An entry that fails evaluation or parsing matches nothing
                                    // but is still listed in the log, as raw text if evaluation
                                    // threw and as evaluated text if parsing failed.
                                    validExitValue = executionContext.evalParameters(validExitValue, this);
                                    int value = Integer.parseInt(validExitValue);
                                    if (exitValue == value) warn = false;
                                } catch (Exception ignored) {
                                }
                                exitValues.add(validExitValue);
                            }

                            addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.ExpectedExitValues", String.join(", ", exitValues)));
                        }else if(exitValue == 0){
                            warn = false;
                        }

                        if(warn) {
                            addWarning(iu.getFormattedString("RunExternalApplicationOperation.Log.ExitValue", exitValue));
                        }else{
                            addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.ExitValue", exitValue));
                        }

                        executionContext.getExecutionBuiltInParameters().put(this.trackParameter(new StaticParameter("{last_exit_code}", "" + exitValue)));

                    }
                }

                // Also checked after a completed run: directories and files for which canExecute()
                // is false end in ERROR and never reach trackFinished.
                if (!(externalApplication.isFile() && externalApplication.canExecute())) {
                    exception = new Exception(iu.getFormattedString("RunExternalApplicationOperation.Exception.NotValidFile",externalApplication.getAbsolutePath()));
                    executionState = ExecutionState.ERROR;
                    return;
                }
            } catch (final Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                String message = ExceptionUtils.getExceptionPrintableMessage(e);
                exception = new Exception(message);
                executionState = ExecutionState.ERROR;
                stopLoad(true);
                return;
            }

            // Reached only after a run that was not interrupted and passed the file check.
            this.trackFinished();
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Reads data from the buffered stream until the end of stream, prints to the
     * log every line read.
     */
    public void readOutputStream(final BufferedReader standardInputReader) throws IOException {
        String line = "";

        // The interrupt flag is checked only between lines, so a reader blocked in readLine
        // notices it only after the next line arrives or the stream ends.
        while ((line = standardInputReader.readLine()) != null) {
            if(Thread.interrupted()) {
                return;
            }
            addExecutionLog(line);
        }
    }

    /**
     * Reads data from the buffered stream until the end of stream. Every line read
     * is logged as a warning; non-blank lines that do not start with a space are
     * also added as operation warnings.
     */
    public void readErrorStream(BufferedReader errorReader) throws IOException {
        String line;

        while ((line = errorReader.readLine()) != null) {
            if(Thread.interrupted()) {
                return;
            }
            // For example "Error: x" becomes a warning, while an indented "  at foo" or a blank
            // line only goes to the logger.
            if (line.trim().length() > 0 && !line.startsWith(" ")) {
                addWarning(line);
            }
            LOGGER.warn(line);
        }
    }

    private void waitForIo() {
        try {
            // The process exits first, then the readers are joined so that trailing output is
            // logged before the exit code.
            externalApplicationLoadProcess.waitFor();

            readStandardOutputThread.join();
            readStandardErrorThread.join();

         }catch(InterruptedException e){
            LOGGER.warn("Thread interrupted");
            // Re-setting the flag lets the worker's isInterrupted check return early without
            // reporting an exit code.
            Thread.currentThread().interrupt();
        }
    }


    public void runExternalApplication() throws IOException, InterruptedException {
        addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.StartingApplication",applicationLocation));

        // The application path is passed as a single element. The argument string is split on
        // whitespace, and a null argument string adds no arguments.
        List<String> command = new ArrayList<>();
        command.add(applicationLocation);
        if(applicationArguments != null) {
            StringTokenizer tokenizer = new StringTokenizer(applicationArguments);
            while(tokenizer.hasMoreTokens()) {
                command.add(tokenizer.nextToken());
            }
        }
        // The masked text is used only in the log line below; exec receives the tokenized command
        // list.
        String maskedCommand = applicationLocation + " " + this.maskedApplicationArguments;
        File activeWorkingDirectory = null;

        // An invalid directory is logged and the process runs with a null directory, which
        // inherits the JVM's working directory.
        if(applicationWorkingDirectory != null && !applicationWorkingDirectory.equals("")) {
            File workingDirectory = new File(applicationWorkingDirectory);
            if(workingDirectory.exists() && workingDirectory.isDirectory()) {
                activeWorkingDirectory = workingDirectory;
            }else{
                addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.NotValidWorkingDirectory",workingDirectory.getAbsolutePath()));
            }
        }

        LOGGER.info("Command: " + maskedCommand);
        // A null environment array makes the child inherit this process's environment.
        externalApplicationLoadProcess = Runtime.getRuntime().exec(command.toArray(new String[0]), null, activeWorkingDirectory);
        LOGGER.info("Application Running");

        // Use threads to avoid stdout and stderr pipe locks
        final BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(externalApplicationLoadProcess.getInputStream()));
        final BufferedReader errorReader = new BufferedReader(new InputStreamReader(externalApplicationLoadProcess.getErrorStream()));

        // The finally block closes the reader whether reading ends by end of stream, interrupt or
        // IOException.
        readStandardOutputThread = new Thread(() -> {
            try {
                readOutputStream(standardInputReader);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard output stream",e);
                addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
            }finally {
                try {
                    standardInputReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream",e);
                }
            }
        });
        readStandardOutputThread.setName("Automate Run External Application Standard Output Thread");
        readStandardOutputThread.start();


        readStandardErrorThread = new Thread (() -> {
            try {
                readErrorStream(errorReader);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard error stream",e);
                addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
            }finally {
                try {
                    errorReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream",e);
                }
            }
        });
        readStandardErrorThread.setName("Automate Run External Application Standard Error Thread");
        readStandardErrorThread.start();

    }

    @Override
    protected void stopTriggered() {
        LOGGER.info("Stop triggered");

        // The loop runs on its own thread so stopTriggered returns at once; it retries stopLoad
        // every second until something moves executionState out of STOPPING.
        Thread thread = new Thread(() ->{
            while(executionState == ExecutionState.STOPPING) {
                stopLoad(false);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOGGER.warn("Thread interrupted, attempting to stop process",e);
                    Thread.currentThread().interrupt();
                }
            }
        });

        thread.setName("Automate - Operation " + getOperationName() + " Stop request");
        thread.start();
    }

    /**
     * Does nothing until a process has been launched.
     */
    private void stopLoad(boolean silent) {
        if (this.externalApplicationLoadProcess != null) {
            LOGGER.info("Attempting to destroy external application load process");

            try {
                // Interrupting the worker makes waitForIo return and the worker skip exit-code
                // reporting.
                startTriggerThread.interrupt();
            }catch(Exception e) {
                LOGGER.error("Cannot interrupt thread",e);
            }

            try {
                externalApplicationLoadProcess.destroyForcibly();
            } catch (Exception e) {
                LOGGER.error("Cannot destroy external application process",e);
            }

            readStandardErrorThread.interrupt();
            readStandardOutputThread.interrupt();

            // silent is true on the worker's error path; otherwise trackStopped is called only
            // once the process is dead, and the stop loop tries again after its sleep.
            if(!silent && !externalApplicationLoadProcess.isAlive()) {
                this.trackStopped();
            }
        }
    }

    @Override
    protected double getPercentageComplete() {
        // No measurable progress is available, so the numeric value stays 0.0.
        return 0.0;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        // Three states: not launched gives the starting text; process and both readers finished
        // gives the finished text; anything else gives an empty string.
        if (externalApplicationLoadProcess == null)
            result = iu.getString("RunExternalApplicationOperation.Progress.StartingApplication");
        else if(!(externalApplicationLoadProcess.isAlive() || readStandardErrorThread.isAlive() || readStandardOutputThread.isAlive())) {
            result = iu.getString("RunExternalApplicationOperation.Progress.Finished");
        }

        return result;
    }
}
