/*
 * Runs a templated command for one computer as a Callable, logs its output to a file, then waits
 * for that computer to reach an accepted presence. call() fills the computer name and service
 * account credentials into each command token and starts the process. Two threads copy the
 * process's standard output and error into a timestamped log. It then waits up to the timeout for
 * the process, joins the readers and closes the log. Finally it polls a shared computer map each
 * second until an accepted presence shows, the deadline passes or a stop is requested.
 */
package com.ralravia.automate.utils.ecc.internal;

import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.ecc.responses.computers.Presence;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EccRemoteCommand implements Callable<Boolean> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccRemoteCommand.class);
    protected EccUtils utils = EccUtils.getInstance();
    protected Process remoteProcess;
    protected Thread standardOutputThread;
    protected Thread standardErrorThread;
    protected long commandStart;
    protected final String computerName;
    protected final Integer timeout;
    protected final long timeoutMillis;
    protected File outputLog;
    protected FileOutputStream outputStream;
    /**
     * True only when the process exited within the timeout; it stays false if launching or waiting
     * failed.
     */
    protected boolean processResult;
    /**
     * Keyed by computer name and read again on every poll, so entries changed by other code are
     * seen by the running wait.
     */
    protected ConcurrentHashMap<String,Computer> computersMap;
    private boolean stopRequested;
    protected String command;
    protected Set<Presence> presences;
    protected EccRemoteCommandType remoteCommandType;
    protected String serviceAccountUsername;
    protected String serviceAccountPassword;

    public EccRemoteCommand(String computerName,
                            Integer timeout,
                            ConcurrentHashMap<String,Computer> computersMap,
                            EccRemoteCommandType remoteCommandType,
                            String command,
                            Set<Presence> presences,
                            String serviceAccountUsername,
                            String serviceAccountPassword){
        this.computerName = computerName;
        this.timeout = timeout;
        // timeout is in minutes and must be non-null, since it is unboxed here; for example, 10
        // becomes 600000 ms.
        this. timeoutMillis = timeout * 60 * 1000;
        this.computersMap = computersMap;
        this.stopRequested = false;
        this.command = command;
        this.presences = presences;
        this.remoteCommandType = remoteCommandType;
        this.serviceAccountUsername = serviceAccountUsername;
        this.serviceAccountPassword = serviceAccountPassword;
    }

    @Override
    public Boolean call() throws Exception {
        // Recorded before launch, so the polling deadline counts the time the process itself runs.
        this.commandStart = org.joda.time.DateTime.now(DateTimeZone.UTC).getMillis();

        // Placeholders are filled after whitespace splitting, so a substituted value containing
        // spaces stays one argument.
        String[] commandArguments = this.getCommandArguments();
        this.createOutputLog();

        // The logged form masks the password with asterisks, while the executed arguments carry
        // the real value.
        String redactedCommand = this.getFormattedCommand(true);
        this.write("Running command " + redactedCommand, 1);
        // A launch failure is only logged; processResult then stays false and the outcome depends
        // on whether the computer is already in the map.
        try{
            remoteProcess = Runtime.getRuntime().exec(commandArguments);
            this.readOutputStream();
            this.readErrorStream();
        }catch (Exception e){
            LOGGER.error("Command " + redactedCommand + " failed to run", e);
        }

        // Blocks until the process ends or times out and both readers finish, then closes the log.
        this.handleThreads();

        return waitForComputer();
    }

    private boolean waitForComputer(){
        long currentMillis = org.joda.time.DateTime.now(DateTimeZone.UTC).getMillis();
        Computer computer = this.computersMap.get(this.computerName);
        // With no map entry and no timely process exit, polling is skipped and false is returned.
        if(computer == null && !this.processResult){
            return false;
        }
        // Polls until the deadline counted from commandStart; with a 10-minute timeout and a
        // process that ran 3 minutes, about 7 minutes of polling remain.
        while(currentMillis - this.commandStart < this.timeoutMillis){
            // Checked before each poll, so setStopRequested(true) ends the wait with false.
            if(this.stopRequested){
                return false;
            }
            currentMillis = org.joda.time.DateTime.now(DateTimeZone.UTC).getMillis();
            computer = this.computersMap.get(this.computerName);
            if(computer != null){
                // Success needs a map entry whose presence is in the accepted set; a missing entry
                // just waits for the next poll.
                if(this.presences.contains(computer.getPresence())){
                    return true;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                return false;
            }
        }
        return false;
    }

    private String getFormattedCommand(boolean redacted){
        return this.formatTemplate(this.command, redacted);
    }

    /**
     * Each whitespace-separated token becomes one argument with placeholders filled unmasked; for
     * example "install {computer_name}" for PC1 gives ["install", "PC1"].
     */
    private String[] getCommandArguments(){
        StringTokenizer tokenizer = new StringTokenizer(this.command);
        String[] arguments = new String[tokenizer.countTokens()];
        for(int i = 0; tokenizer.hasMoreTokens(); i++){
            arguments[i] = this.formatTemplate(tokenizer.nextToken(), false);
        }
        return arguments;
    }

    /**
     * Replaces every occurrence of the three placeholders with the StaticParameter values; with
     * redacted true the password becomes eight asterisks.
     */
    private String formatTemplate(String template, boolean redacted){
        StaticParameter computerNameParameter = new StaticParameter("{computer_name}", this.computerName);
        StaticParameter usernameParameter = new StaticParameter("{username}", this.serviceAccountUsername);
        StaticParameter passwordParameter = new StaticParameter("{password}", this.serviceAccountPassword);

        return template.replace("{computer_name}", computerNameParameter.getValue())
                .replace("{username}", usernameParameter.getValue())
                .replace("{password}", redacted ? "********" : passwordParameter.getValue());
    }

    /**
     * Level 1 maps to INFO, 2 to ERROR and any other number to WARN. Each line starts with the
     * current DateTime text and ends with CRLF.
     */
    private String getTimestampedLine(String line, int level){
        String logLevelStr = "";
        if(level == 1){
            logLevelStr = "INFO";
        }else if(level == 2){
            logLevelStr = "ERROR";
        }else{
            logLevelStr = "WARN";
        }
        return String.format("%s %s - %s\r\n", new DateTime().toString(), logLevelStr, line);
    }

    private void readOutputStream() throws IOException {
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(remoteProcess.getInputStream()));
        // Draining standard output on its own thread keeps the process from blocking on a full
        // pipe while handleThreads waits; blank lines are skipped.
        standardOutputThread = new Thread(() -> {
            String line = "";
            try {
                while((line = inputReader.readLine()) != null){
                    // The interrupt flag is only seen between lines; a thread blocked in readLine
                    // ends when the stream reaches its end.
                    if(Thread.interrupted()){
                        break;
                    }
                    if(line.trim().length() == 0){
                        continue;
                    }
                    this.write(line, 1);
                }
            } catch (IOException e) {
                LOGGER.error("Output stream error", e);
            }finally {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    LOGGER.error("Failed to close stream", e);
                }
            }
        });
        standardOutputThread.setName(this.computerName + " Automate ECC Client Remote Installer Standard Output Thread");
        standardOutputThread.start();
    }

    /**
     * Uses tmpdir/computer-type.log in append mode, so PC1 deploying writes PC1-deploy.log and
     * repeated runs share that file. A temp file is made only when java.io.tmpdir is unset; with
     * no file, writes are skipped.
     */
    private void createOutputLog(){
        String baseFolder = System.getProperty("java.io.tmpdir");
        if(baseFolder != null){
            this.outputLog = Paths.get(baseFolder, this.computerName + "-" + this.remoteCommandType.toString() + ".log").toFile();
        }else{
            try {
                this.outputLog = FileUtils.createTempFile(this.computerName + "-" + this.remoteCommandType.toString(), ".log");
            } catch (IOException e) {
                this.outputLog = null;
            }
        }
        if(this.outputLog != null){
            try {
                this.outputStream = new FileOutputStream(this.outputLog, true);
            } catch (FileNotFoundException e) {
                LOGGER.error("Cannot write command file output", e);
            }
        }
    }

    /**
     * Synchronized because the call thread and both reader threads write to the one stream; it
     * does nothing if the log could not be opened.
     */
    private synchronized void write(String message, int level) throws IOException {
        if(this.outputStream != null){
            this.outputStream.write(this.getTimestampedLine(message, level).getBytes(StandardCharsets.UTF_8));
        }
    }

    public File getOutputLog(){
        return this.outputLog;
    }

    private void readErrorStream() throws IOException {
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(remoteProcess.getErrorStream()));

        // Same draining as standard output, but each line is logged at ERROR level.
        standardErrorThread = new Thread(() -> {
            String line = "";

            try {
                while((line = errorReader.readLine()) != null){
                    if(Thread.interrupted()){
                        break;
                    }
                    if(line.trim().length() == 0){
                        continue;
                    }
                    this.write(line, 2);

                }
            } catch (IOException e) {
                LOGGER.error("Output stream error", e);
            }finally {
                try {
                    errorReader.close();
                } catch (IOException e) {
                    LOGGER.error("Failed to close stream", e);
                }
            }
        });
        standardErrorThread.setName(this.computerName + " Automate ECC Client Remote Installer Standard Error Thread");
        standardErrorThread.start();
    }

    /**
     * Each step has its own try, so a failure in one, such as a null process or thread, does not
     * skip the others.
     */
    private void killThreads(){
        try{
            if(remoteProcess.isAlive()){
                remoteProcess.destroyForcibly();
            }
        }catch(Exception e2){
            LOGGER.error("Unable to destroy remote process");
        }

        try{
            if(standardErrorThread.isAlive()){
                standardErrorThread.interrupt();
            }
        }catch(Exception e2){
            LOGGER.error("Unable to destroy standard error thread");
        }

        try{
            if(standardOutputThread.isAlive()){
                standardOutputThread.interrupt();
            }
        }catch(Exception e2){
            LOGGER.error("Unable to destroy standard output thread");
        }
    }

    private void handleThreads(){
        try {
            // On expiry the process is killed, letting both readers reach end of stream so the
            // joins return. Any exception here, such as an interrupt, falls back to killThreads.
            processResult = remoteProcess.waitFor(this.timeout, TimeUnit.MINUTES);
            if (!processResult){
                remoteProcess.destroyForcibly();
            }
            standardOutputThread.join();
            standardErrorThread.join();
        }catch(Exception e){
            this.killThreads();
        }
        try {
            // The log is closed whether or not the wait succeeded.
            this.outputStream.close();
        } catch (Exception e) {
            LOGGER.error("Failed to close output stream");
        }
    }

    /**
     * Setting true kills the process and readers and closes the log, and the running call returns
     * false at its next poll; setting false only clears the flag.
     */
    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
        if(stopRequested){
            killThreads();
            try {
                this.outputStream.close();
            } catch (Exception e) {
                LOGGER.error("Failed to close output stream");
            }
        }
    }

    /**
     * Replaces the map read by waitForComputer; the new map is used from its next poll.
     */
    public void setComputersMap(ConcurrentHashMap<String, Computer> computersMap) {
        this.computersMap = computersMap;
    }
}
