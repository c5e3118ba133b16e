package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ralravia.automate.utils.general.NetworkUtils;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.ExcludeItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.MetadataToSqlOperation;
import com.ralravia.automate.workflow.core.execution.operations.QueryFromSqlOperation;
import com.ralravia.automate.workflow.core.execution.operations.SqlCommandOperation;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlPlatform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SQL operations against a PostgreSQL server that the test starts on a folder of its own and
 * a free port (as the user postgres when the test runs as root, which PostgreSQL refuses).
 */
class SqlOperationsTest {
    /** The folder of the PostgreSQL server programs: /usr/local/bin here, the Debian package's folder elsewhere. */
    private static final File BIN = Stream.concat(Stream.of(new File("/usr/local/bin")),
                    Stream.ofNullable(new File("/usr/lib/postgresql").listFiles()).flatMap(Arrays::stream).map(version -> new File(version, "bin")))
            .filter(folder -> new File(folder, "pg_ctl").canExecute()).findFirst().orElse(null);

    @TempDir
    Path temp;
    /**
     * data stays null until startServer, so stopServer does nothing when the assumption skipped
     * the test before a server existed.
     */
    Path data;
    int port;

    @AfterEach
    void stopServer() throws Exception {
        if (data != null) {
            // Immediate mode stops without waiting for open connections, and -w returns only once
            // the server is down.
            run(BIN + "/pg_ctl", "-D", data.toString(), "-m", "immediate", "-w", "stop");
        }
    }

    private void run(String... command) throws Exception {
        List<String> line = new ArrayList<>();
        if ("root".equals(System.getProperty("user.name"))) {
            line.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        line.addAll(List.of(command));
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        // Output is merged and read to the end before waitFor, so a full pipe cannot stall the
        // process.
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the test, showing the command and its output.
        assertEquals(0, process.waitFor(), String.join(" ", line) + "\n" + output);
    }

    private void startServer() throws Exception {
        assumeTrue(BIN != null, "PostgreSQL is not installed");
        // temp is made traversable by others so the postgres user can reach pg. pg is made
        // writable by all so initdb can create the data folder in it as that user.
        Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rwx--x--x"));
        Path folder = Files.createDirectory(temp.resolve("pg"));
        Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwxrwxrwx"));
        Path password = Files.writeString(folder.resolve("password"), "secret");
        data = folder.resolve("data");
        port = NetworkUtils.getAvailablePort();
        // Creates the automate superuser with a scram-sha-256 password read from the file.
        // --no-sync skips flushing to disk.
        run(BIN + "/initdb", "-D", data.toString(), "-U", "automate", "--pwfile=" + password, "--auth=scram-sha-256", "--no-sync");
        // -w waits until the server accepts connections. The -o options set the port, put the
        // socket in the test folder and listen on the loopback address only.
        run(BIN + "/pg_ctl", "-D", data.toString(), "-l", folder.resolve("log").toString(), "-w",
                "-o", "-p " + port + " -k " + folder + " -c listen_addresses=127.0.0.1", "start");
    }

    /** Points the operation at the server, as a user fills the connection fields of the form. */
    private <T> T connect(T operation, String databaseName) throws Exception {
        // getField finds public fields only. An operation without one of these names throws
        // NoSuchFieldException.
        Map<String, Object> fields = Map.of("sqlPlatform", SqlPlatform.POSTGRES_SQL, "sqlServerName", "127.0.0.1", "port", port,
                "username", "automate", "password", "secret", "databaseName", databaseName);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            operation.getClass().getField(field.getKey()).set(operation, field.getValue());
        }
        return operation;
    }

    @Test
    void commandMetadataExportAndQueryRunAgainstPostgreSql() throws Exception {
        startServer();
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp.resolve("case"), "memo.txt", "The quarterly budget", "lunch.txt", "Lunch on Friday")) {
            // Empty database name, because Automate does not exist until this command creates it.
            SqlCommandOperation createDatabase = connect(new SqlCommandOperation(), "");
            // Quoted, so the name keeps its capital A. It must match the /Automate in the JDBC
            // URLs below.
            createDatabase.sqlQuery = "CREATE DATABASE \"Automate\"";
            MetadataToSqlOperation export = connect(new MetadataToSqlOperation(), "Automate");
            export.scope = "kind:document";
            SqlCommandOperation update = connect(new SqlCommandOperation(), "Automate");
            // Changes the stored name of memo.txt only. The query below then reads it back into
            // the case as "Stored name".
            update.sqlQuery = "UPDATE \"ItemsInfo\" SET \"Name\" = upper(\"Name\") WHERE \"Name\" LIKE 'memo%'";
            QueryFromSqlOperation query = connect(new QueryFromSqlOperation(), "Automate");
            query.scope = "kind:document";
            query.sqlQuery = "SELECT \"GUID\", \"Name\" AS \"Stored name\" FROM \"ItemsInfo\"";
            query.resultsCsvPath = temp.resolve("query.csv").toString();
            support.run(createDatabase, export, update, query);
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());

            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/Automate", "automate", "secret");
                 ResultSet rows = connection.createStatement().executeQuery("SELECT \"Name\", \"Mime Type\" FROM \"ItemsInfo\" ORDER BY 1")) {
                List<String> stored = new ArrayList<>();
                while (rows.next()) {
                    stored.add(rows.getString(1) + " " + rows.getString(2));
                }
                assertEquals(List.of("MEMO.TXT text/plain", "lunch.txt text/plain"), stored);
            }
            assertEquals(List.of("MEMO.TXT"), support.metadata("name:memo.txt", "Stored name"));
            // Header plus one row for each of the two documents.
            assertEquals(3, Files.readAllLines(Path.of(query.resultsCsvPath)).size());
        }
    }

    @Test
    void queryFromSqlAppendsToAValueAnEarlierQueryStoredAsANumber() throws Exception {
        startServer();
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp.resolve("case"), "memo.txt", "The quarterly budget")) {
            SqlCommandOperation createDatabase = connect(new SqlCommandOperation(), "");
            createDatabase.sqlQuery = "CREATE DATABASE \"Automate\"";
            MetadataToSqlOperation export = connect(new MetadataToSqlOperation(), "Automate");
            export.scope = "kind:document";
            QueryFromSqlOperation number = connect(new QueryFromSqlOperation(), "Automate");
            number.scope = "kind:document";
            // Stores the integer 5. The next query's text value is appended to it, joined by "; ".
            number.sqlQuery = "SELECT \"GUID\", 5 AS \"Batch\" FROM \"ItemsInfo\"";
            number.resultsOutputCsv = false;
            QueryFromSqlOperation append = connect(new QueryFromSqlOperation(), "Automate");
            append.scope = "kind:document";
            append.sqlQuery = "SELECT \"GUID\", 'late' AS \"Batch\" FROM \"ItemsInfo\"";
            append.resultsOutputCsv = false;
            append.appendToPreviousMetadata = true;
            support.run(createDatabase, export, number, append);
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());

            assertEquals(List.of("5; late"), support.metadata("name:memo.txt", "Batch"));
        }
    }

    @Test
    void metadataToSqlLeavesOutExcludedItems() throws Exception {
        startServer();
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp.resolve("case"), "memo.txt", "The quarterly budget", "lunch.txt", "Lunch on Friday")) {
            SqlCommandOperation createDatabase = connect(new SqlCommandOperation(), "");
            createDatabase.sqlQuery = "CREATE DATABASE \"Automate\"";
            ExcludeItemsOperation exclude = WorkflowTestSupport.exclusion("name:lunch.txt");
            MetadataToSqlOperation export = connect(new MetadataToSqlOperation(), "Automate");
            export.scope = "kind:document";
            support.run(createDatabase, exclude, export);
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());

            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/Automate", "automate", "secret");
                 ResultSet rows = connection.createStatement().executeQuery("SELECT \"Name\" FROM \"ItemsInfo\"")) {
                List<String> stored = new ArrayList<>();
                while (rows.next()) {
                    stored.add(rows.getString(1));
                }
                // lunch.txt was excluded before the export, so only memo.txt reaches the table.
                assertEquals(List.of("memo.txt"), stored);
            }
        }
    }
}
