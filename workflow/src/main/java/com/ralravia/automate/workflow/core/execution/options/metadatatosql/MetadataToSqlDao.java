/*
 * Creates, counts and batch-inserts rows of a metadata table through Jdbi SQL objects, in either a
 * SQL Server or a PostgreSQL form of each statement. Each default method checks the platform and
 * forwards to the matching annotated method. Table, database and column text given through @Define
 * is spliced into the SQL by the StringTemplate engine rather than bound, so it must already be
 * valid SQL text. checkConnection can be called first to confirm the connection works before any
 * table work.
 */
package com.ralravia.automate.workflow.core.execution.options.metadatatosql;

import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.ralravia.automate.workflow.core.utils.sql.BindMetadata;
import com.ralravia.automate.workflow.core.utils.sql.MetadataPayload;

import java.util.List;

import org.jdbi.v3.sqlobject.customizer.Define;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.stringtemplate4.UseStringTemplateEngine;

public interface MetadataToSqlDao {
    /** Executes a trivial query that will succeed only if the database connection is working. */
    @SqlQuery("select 1")
    int checkConnection();

    /**
     * SQL Server form addresses the table by the three-part bracketed name database.dbo.table;
     * columns is the full column definition list.
     */
    @SqlUpdate("create table [<databaseName>].[dbo].[<tableName>] (<columns>)")
    @UseStringTemplateEngine
    int createMetadataTableMS(@Define("tableName") String tableName, @Define("databaseName") String databaseName, @Define("columns") String columns);

    /**
     * PostgreSQL form quotes the table name, so its case is kept, and creates it in the first
     * schema on the connection's search path.
     */
    @SqlUpdate("create table \"<tableName>\" (<columns>)")
    @UseStringTemplateEngine
    int createMetadataTablePG(@Define("tableName") String tableName, @Define("databaseName") String databaseName, @Define("columns") String columns);

    /**
     * For a database type other than these two, neither branch runs, so nothing is created and no
     * error is raised.
     */
    default void createMetadataTable(SqlPlatform sqlPlatform, String tableName, String databaseName, String columns) {
        if (sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
            createMetadataTableMS(tableName, databaseName, columns);
        } else if (sqlPlatform.getDatabaseType() == SqlDatabase.POSTGRES) {
            createMetadataTablePG(tableName, databaseName, columns);
        }
    }

    @SqlQuery("select count(*) from [<databaseName>].[dbo].[<tableName>]")
    @UseStringTemplateEngine
    long getExistingRecordsCountMS(@Define("tableName") String tableName, @Define("databaseName") String databaseName);

    @SqlQuery("select count(*) from \"<tableName>\"")
    @UseStringTemplateEngine
    long getExistingRecordsCountPG(@Define("tableName") String tableName, @Define("databaseName") String databaseName);

    /**
     * Yields 0 when the type is neither SQL Server nor PostgreSQL, the same value an empty table
     * gives.
     */
    default long getExistingRecordsCount(SqlPlatform sqlPlatform, String tableName, String databaseName) {
        if (sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
            return getExistingRecordsCountMS(tableName, databaseName);
        } else if (sqlPlatform.getDatabaseType() == SqlDatabase.POSTGRES) {
            return getExistingRecordsCountPG(tableName, databaseName);
        } else {
            return 0;
        }
    }

    @SqlBatch("insert into [<databaseName>].[dbo].[<tableName>] (<columns>) values (<columnValues>)")
    @UseStringTemplateEngine
    int[] insertMetadataMS(@Define("tableName") String metadataTableName, @Define("databaseName") String metadataDatabaseName, @Define("columns") String columnNames, @Define("columnValues") String columnValues, @BindMetadata List<MetadataPayload> columnValueMappings);

    @SqlBatch("insert into \"<tableName>\" (<columns>) values (<columnValues>)")
    @UseStringTemplateEngine
    int[] insertMetadataPG(@Define("tableName") String metadataTableName, @Define("databaseName") String metadataDatabaseName, @Define("columns") String columnNames, @Define("columnValues") String columnValues, @BindMetadata List<MetadataPayload> columnValueMappings);

    /**
     * SQL Server is picked by database type, PostgreSQL by comparing the platform with the
     * POSTGRES_SQL constant.
     */
    default int[] insertMetadata(SqlPlatform sqlPlatform, String metadataTableName, String metadataDatabaseName, String columnNames, String columnValues, List<MetadataPayload> columnValueMappings) {
        if (sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
            insertMetadataMS(metadataTableName, metadataDatabaseName, columnNames, columnValues, columnValueMappings);
        } else if (sqlPlatform == SqlPlatform.POSTGRES_SQL) {
            insertMetadataPG(metadataTableName, metadataDatabaseName, columnNames, columnValues, columnValueMappings);
        }

        int[] result = {};
        return result;
    }
}
