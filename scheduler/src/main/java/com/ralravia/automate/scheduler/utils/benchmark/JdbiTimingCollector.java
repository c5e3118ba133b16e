/*
 * Writes timing rows for SQL statements to a UTF-8 CSV file, buffering them in memory and
 * appending them to disk once a second. The constructor fixes a timestamped file path under the
 * configured debug SQL folder. It then writes a byte-order mark and the header row, and starts a
 * daemon timer. The timer's task drains the shared timingResults list under that list's lock and
 * appends the drained rows through writeToCsv. collect turns the reported nanoseconds into
 * millisecond and microsecond durations and an estimated start time. resolveTableName picks a
 * table name out of raw SQL by where keywords sit.
 */
package com.ralravia.automate.scheduler.utils.benchmark;

import au.com.bytecode.opencsv.CSVWriter;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.core.statement.TimingCollector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class JdbiTimingCollector implements TimingCollector
{

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JdbiTimingCollector.class);
    /**
     * Column order must match the order of values built for each row in writeToCsv; the last
     * column is labelled in microseconds.
     */
    private final String[] headers = {"ID", "SQL Verb", "Statement Type", "Raw Statement", "DAO Method", "Table Name", "Epoch", "DateTime", "Duration (μs)"};
    private List<TimingResult> timingResults;
    private SchedulerApplication schedulerApplication;
    private AtomicLong lastDump;
    Path filePath;

    public JdbiTimingCollector (SchedulerApplication schedulerApplication)
    {
        LOGGER.info("Debug SQL Logs on");

        filePath = Paths.get(schedulerApplication.getConfiguration().getDebugSqlLogsPath(),
                "DebugSqlLogs-"+ FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)) +".csv");

        // If creating the folder fails it is only logged; the header write below then fails and is
        // logged as well.
        if (!Files.exists(filePath.getParent()))
        {
            try
            {
                Files.createDirectories(filePath.getParent());
            } catch (IOException e)
            {
                LOGGER.error("Cannot create SQL logs folder", e);
            }
        }

        // Opened without the append flag, so an existing file with this name is truncated before
        // the header is written.
        try (FileWriter fileWriter = new FileWriter(filePath.toString(), StandardCharsets.UTF_8))
        {
            // A leading U+FEFF byte-order mark lets spreadsheet tools detect UTF-8, which matters
            // for the μ in the duration header.
            fileWriter.write('\ufeff');
            writeHeadersToCsv(fileWriter);
        } catch (IOException e)
        {
            LOGGER.error("Unable to write timing log", e);
        }

        // The list must exist before the timer is scheduled: the first run starts at once (delay
        // 0) and synchronizes on this field, which fails on null.
        this.timingResults = new ArrayList<>();
        this.schedulerApplication = schedulerApplication;
        lastDump = new AtomicLong(System.currentTimeMillis());

        // Daemon timer, so it does not keep the JVM alive; rows still buffered at shutdown reach
        // the file only if cleanup is called.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                commitLogsToFile();
            }
        }, 0, 1000);

    }

    /**
     * Copies the pending rows into a local buffer while holding the list's monitor, then writes
     * outside the lock so producers never wait on file I/O. With 3 rows pending, all 3 are copied,
     * the shared list is emptied and the 3 are appended; with none pending the file is not opened.
     */
    public void commitLogsToFile () {
        List<TimingResult> buffer = new ArrayList<>();
        synchronized (timingResults) {
            if (timingResults.size() > 0) {
                buffer.addAll(timingResults);
                timingResults.clear();
            }
        }
        if (buffer.size() > 0) {
            try (FileWriter fileWriter = new FileWriter(filePath.toString(), StandardCharsets.UTF_8, true))
            {
                writeToCsv(fileWriter, buffer);
            } catch (IOException e)
            {
                LOGGER.error("Unable to write timing log", e);
            }
        }
    }

    /**
     * Returns the live shared list, not a copy; additions should lock on it as commitLogsToFile
     * does, since ArrayList has no synchronization of its own.
     */
    public List<TimingResult> getTimingResults ()
    {
        return timingResults;
    }

    private void writeHeadersToCsv (FileWriter writer)
    {
        try (CSVWriter csvWriter = new CSVWriter(writer))
        {
            csvWriter.writeNext(headers);
        } catch (IOException e)
        {
            LOGGER.error("Unable to write timing log", e);
        }
    }

    private void writeToCsv (FileWriter writer, List<TimingResult> timingResults) {
        try (CSVWriter csvWriter = new CSVWriter(writer)) {
            for (TimingResult result : timingResults) {
                String[] line = {
                        result.getId(),
                        result.getSqlVerb(),
                        result.getStatementType().name(),
                        result.getRawStatement(),
                        result.getMethod(),
                        result.getTableName(),
                        String.valueOf(result.getQueryStartEpoch()),
                        FormattingUtils.dateTimeToGMTString(new DateTime(result.getQueryStartEpoch())),
                        String.valueOf(result.getDuration())};
                csvWriter.writeNext(line);
            }
            csvWriter.flush();
        } catch (IOException e) {
            LOGGER.error("Unable to write timing log", e);
        }
    }

    public void cleanup() {
        commitLogsToFile();
    }

    @Override
    public void collect(long durationNano, StatementContext context)
    {
        // Integer division truncates: 2,500,000 ns gives durationMs 2 and durationMicros 2500, and
        // startEpoch is the current time minus 2 ms.
        long durationMs = durationNano / (1000 * 1000);
        long durationMicros = durationNano / (1000);
        long startEpoch = System.currentTimeMillis() - durationMs;
    }

    /**
     * Matches keywords in a lowercased copy split on single spaces, but returns the token from the
     * original text to keep its case. For QUERY with "SELECT * FROM Jobs;", from sits at index 2,
     * so token 3 "Jobs;" is taken and the semicolon stripped, giving "Jobs".
     */
    private String resolveTableName (SqlMethod type, String sql) {

        if (sql.equals("")) {
            return "";
        }
        String[] querySplit = sql.toLowerCase().split(" ");

        String tableName = "";

        if (type == SqlMethod.BATCH) {
            //batch
            tableName = sql.split(" ")[2];
        } else if (type == SqlMethod.QUERY || querySplit[0].equals("delete")) {
            //delete or query
            int tableNameIndex = -1;
            // If several from keywords appear, the last one wins, because the loop keeps
            // overwriting the index.
            for (int i=0; i<querySplit.length; i++) {
                if (querySplit[i].equals("from")){
                    tableNameIndex = i+1;
                }
            }
            if (tableNameIndex != -1) {
                tableName = sql.split(" ")[tableNameIndex];
            }
        } else {
            // Only drop, create, alter, insert and update are recognised; any other leading word
            // leaves the name empty. Insert takes the third token, update the second.
            switch (querySplit[0]) {
                case ("drop"):
                case ("create"):
                case ("alter"):
                    if (querySplit[1].equals("table")) {
                        tableName = sql.split(" ")[2];
                    }
                    if (querySplit[0].equals("create") && querySplit[1].equals("index")) {
                        int tableNameIndex = -1;
                        for (int i=0; i<querySplit.length; i++) {
                            if (querySplit[i].equals("on")){
                                tableNameIndex = i+1;
                            }
                        }
                        if (tableNameIndex != -1) {
                            tableName = sql.split(" ")[tableNameIndex];
                        }
                    }
                    break;
                case ("insert"):
                    tableName = sql.split(" ")[2];
                    break;
                case ("update"):
                    tableName = sql.split(" ")[1];
                    break;
            }
        }

        if (tableName != null) {
            tableName = tableName.trim();
            tableName = tableName.replace(";", "");
        }
        return tableName;
    }

}
