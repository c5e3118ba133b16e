/*
 * Runs an external command and, when line handlers are set, feeds each line of its standard output
 * and standard error to them on separate background threads. Handlers must be set before start();
 * a stream with no handler is not read. start() returns as soon as the process has launched,
 * leaving the caller to wait on the returned process.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Consumer;

/**
 * A utility class to execute processes and read the input and error streams. The
 * stream readers will only be started if there are consumers to handle the streams.
 * Otherwise, the streams will be ignored.
 */
public class ProcessExecutor {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessExecutor.class);

    private final ProcessBuilder processBuilder;
    private Consumer<String> outputConsumer;
    private Consumer<String> errorConsumer;

    /**
     * The arguments are the program and its parameters, passed as separate elements to the
     * underlying ProcessBuilder.
     */
    public ProcessExecutor(String... command) {
        processBuilder = new ProcessBuilder(command);
    }

    public Process start() throws IOException {
        // The logged command joins the arguments with spaces, so arguments that contain spaces
        // look merged in the log.
        LOGGER.info("Starting new process with command: " + String.join(" ", processBuilder.command()));
        Process process = processBuilder.start();
        InputStream inputStream;
        InputStream errorStream;

        // Each reader thread runs until its stream ends, which normally happens when the process
        // exits or closes that stream.
        if (outputConsumer != null) {
            inputStream = process.getInputStream();
            Thread outputReaderThread = new Thread(new StreamReader(inputStream, outputConsumer));
            outputReaderThread.setName("Process Output Reader");
            outputReaderThread.start();
        }
        if (errorConsumer != null) {
            errorStream = process.getErrorStream();
            Thread errorReaderThread = new Thread(new StreamReader(errorStream, errorConsumer));
            errorReaderThread.setName("Process Error Reader");
            errorReaderThread.start();
        }
        // The process is returned while the reader threads may still be delivering lines.
        return process;
    }

    /**
     * Lets callers set the working directory, environment or redirects before start().
     */
    public ProcessBuilder getProcessBuilder() {
        return processBuilder;
    }

    public void setOutputConsumer(Consumer<String> outputConsumer) {
        this.outputConsumer = outputConsumer;
    }

    public void setErrorConsumer(Consumer<String> errorConsumer) {
        this.errorConsumer = errorConsumer;
    }

    /**
     * Reads a stream containing text and pumps it as lines to a callback
     */
    private static class StreamReader implements Runnable {
        private final InputStream inputStream;
        private final Consumer<String> consumer;

        public StreamReader(InputStream inputStream, Consumer<String> consumer) {
            this.inputStream = inputStream;
            this.consumer = consumer;
        }

        @Override
        public void run() {
            // The reader uses the platform default charset, and each line reaches the consumer
            // without its line terminator.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    consumer.accept(line);
                }
            } catch (IOException e) {
                // A read error stops this stream's reading; it is logged and not reported to the
                // caller of start().
                LOGGER.error("Error reading lines from inputStream", e);
            }
        }
    }
}
