package com.ralravia.automate.utils.logging;

import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Follows the log files that the engine's workers write under a processing job's folder and hands
 * each new line to the log handler, until the thread is interrupted.
 */
public class WorkerLogsWatchService {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkerLogsWatchService.class);
    private static final long POLL_INTERVAL_MS = 1000;

    /**
     * Offset read so far and lines handed on, per log file.
     */
    private final Map<Path, long[]> readPositions = new HashMap<>();

    /**
     * Returns a new, unstarted thread; the caller starts it and stops it by interrupting it.
     */
    public Thread getThread(Path jobDir, String jobId, String nuixJobId, EngineModel engine) {
        return new Thread(() -> {
            LOGGER.info("Watching worker logs of processing job " + nuixJobId + " in " + jobDir);
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    readNewLines(jobDir, jobId, engine);
                    Thread.sleep(POLL_INTERVAL_MS);
                }
            } catch (InterruptedException e) {
                // Restores the flag that the interrupted sleep cleared, so the final read runs
                // with the thread still marked interrupted.
                Thread.currentThread().interrupt();
            }
            // Lines written since the last poll are still collected
            readNewLines(jobDir, jobId, engine);
            LOGGER.info("Stopped watching worker logs of processing job " + nuixJobId);
        });
    }

    private void readNewLines(Path jobDir, String jobId, EngineModel engine) {
        if (!Files.isDirectory(jobDir)) {
            return;
        }
        List<Path> logFiles;
        try (Stream<Path> paths = Files.walk(jobDir)) {
            // The walk is recursive, so logs in subfolders are included; sorting fixes the order
            // in which files are read on each poll.
            logFiles = paths.filter(Files::isRegularFile).filter(path -> path.getFileName().toString().endsWith(".log")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            LOGGER.warn("Cannot list worker logs in " + jobDir + ": " + e.getMessage());
            return;
        }
        for (Path logFile : logFiles) {
            // Entries are never removed, so after a truncation the offset restarts at 0 but line
            // numbers carry on from the old count.
            long[] position = readPositions.computeIfAbsent(logFile, path -> new long[]{0, 0});
            try (RandomAccessFile file = new RandomAccessFile(logFile.toFile(), "r")) {
                if (file.length() < position[0]) {
                    // The file was truncated or replaced: read it again from the start
                    position[0] = 0;
                }
                file.seek(position[0]);
                // Reads all new bytes at once, capped at Integer.MAX_VALUE; at offset 100 in a
                // 350-byte file, 250 bytes are read.
                byte[] newBytes = new byte[(int) Math.min(Integer.MAX_VALUE, file.length() - position[0])];
                file.readFully(newBytes);
                int lineStart = 0;
                for (int i = 0; i < newBytes.length; i++) {
                    if (newBytes[i] == '\n') {
                        // Splitting on raw bytes before decoding never cuts a UTF-8 character,
                        // because the byte '\n' never occurs inside a multi-byte sequence.
                        String line = new String(newBytes, lineStart, i - lineStart, StandardCharsets.UTF_8);
                        position[1]++;
                        addLogLine(line, jobId, engine, position[1]);
                        lineStart = i + 1;
                    }
                }
                // An unfinished last line is read again once it is complete
                position[0] += lineStart;
            } catch (IOException e) {
                LOGGER.warn("Cannot read worker log " + logFile + ": " + e.getMessage());
            }
        }
    }

    private void addLogLine(String line, String jobId, EngineModel engine, long lineNumber) {
        String text = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        LogEventModel event = new LogEventModel(engine == null ? null : engine.getId(), jobId,
                SchedulerComponent.NUIX_LOG.name(), System.currentTimeMillis(), lineNumber);
        event.setMessage((text + "\n").getBytes(StandardCharsets.UTF_8));
        LogHandler.getInstance().addLogEvent(event);
    }
}
