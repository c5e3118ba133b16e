/*
 * Builds a JDBC connection string for jTDS SQL Server, native SQL Server or PostgreSQL, and opens
 * connections with it. A {sql_connection_string} parameter, when defined, replaces the whole
 * build. Otherwise the string is assembled from the platform prefix, host and port, the SQL Server
 * options, the database, the encryption suffix and the integrated security flag, after loading the
 * matching driver class. createConnection builds the string this way and passes the credentials
 * only when both are non-empty. Both paths record the chosen string in the operation's execution
 * log.
 */
package com.ralravia.automate.workflow.core.utils.sql;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This class contains common functions used by SQL Operations.
 */
public class SqlUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlUtils.class);
    protected static transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");


    /**
     * Function to help build a proper Connection String
     */
    public static String getConnectionString(SqlPlatform sqlPlatform, String sqlServerName, int port, String instance,
                                             String domain, String databaseName, SqlEncryption sqlEncryption, String username, String password,
                                             ExecutionContext executionContext, Operation operation) throws SQLException {
        LOGGER.info("Creating JdbcClient");
        // First see if a parameter was passed for the SQL connection string
        String parameterName = "{sql_connection_string}";
        try {
            String evaluatedParameter = executionContext.evalParameters(parameterName, operation);
            // An unchanged result is treated as "parameter not defined". An evaluation error is
            // only logged, and the string is then built from the arguments.
            if (!evaluatedParameter.equals(parameterName)) {
                operation.addExecutionLog(iu.getFormattedString("SqlOperations.Log.SettingConnectionString",
                                                                parameterName, evaluatedParameter));
                // This early return skips driver loading and ignores every other argument.
                return evaluatedParameter;
            }
        } catch (ParameterException e) {
            LOGGER.warn("Cannot evaluate parameter " + parameterName);
        }

        //Now build the connection string
        String connectionString = "jdbc:";
        // Any other platform value, including null, adds no subprotocol here but still takes the
        // PostgreSQL driver branch below.
        if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) {
            connectionString += "jtds:sqlserver:";
        } else if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER_NATIVE) {
            connectionString += "sqlserver:";
        } else if (sqlPlatform == SqlPlatform.POSTGRES_SQL) {
            connectionString += "postgresql:";
        }

        connectionString += "//" + sqlServerName;
        connectionString += ":" + port;

        // SQL Server options are appended as ;key=value pairs after the port. useLOBs=false is
        // added for both SQL Server drivers.
        if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER || sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER_NATIVE) {
            connectionString += ";useLOBs=false";
            if (instance != null && instance.length() > 0) {
                connectionString += ";instance=" + instance;
            }
            if (domain != null && domain.length() > 0) {
                connectionString += ";domain=" + domain;
            }

            //Register the SQL Server driver
            try {
                // Loading the class registers the driver. If the driver is missing from the
                // classpath, the result is an SQLException with a localised message.
                if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) {
                    Class.forName("net.sourceforge.jtds.jdbc.Driver");
                } else {
                    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                }
            } catch (ClassNotFoundException e) {
                throw new SQLException(iu.getString("SqlCommandOperation.Exception.UnableToFindSuitableDriver"), e);
            }
        } else {
            // Register postgres Driver
            try {
                Class.forName("org.postgresql.Driver");
            } catch (ClassNotFoundException e) {
                throw new SQLException(iu.getString("SqlCommandOperation.Exception.UnableToFindSuitableDriver"), e);
            }
        }

        // Only postgres falls back to a default database when an empty name is given
        if (databaseName == null || databaseName.length() == 0) {
            // A null name adds nothing for any platform. An empty name adds nothing on SQL Server,
            // so the string then has no database.
            if (databaseName != null && sqlPlatform == SqlPlatform.POSTGRES_SQL) {
                LOGGER.info("No database specified using default: postgres");
                connectionString += "/postgres";
            }
        } else if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER || sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER_NATIVE) {
            connectionString += ";databaseName=" + databaseName;
        } else if (sqlPlatform == SqlPlatform.POSTGRES_SQL) {
            connectionString += "/" + databaseName;
        }

        if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) {
            // sqlEncryption is dereferenced only for the jTDS platform, so other platforms may
            // pass null.
            connectionString += sqlEncryption.toAppendConnectionString();
        }

        if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER_NATIVE) {
            // Integrated security is used only when no username and password are provided

            if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                connectionString += ";integratedSecurity=true";
            } else {
                connectionString += ";integratedSecurity=false";
            }
        }

        LOGGER.info("SQL Connection String: " + connectionString);
        operation.addExecutionLog(iu.getFormattedString("SqlOperations.Log.ConnectionString", connectionString));

        return connectionString;
    }


    /**
     * Utility function to create a database connection 
     * 
     * @param sqlPlatform target platform
     * @param sqlServerName SQL server host name or IP
     * @param port SQL port
     * @param instance SQL server instance
     * @param domain SQL or Active Directory domain or null for default
     * @param databaseName SQL database
     * @param username SQL user name
     * @param password SQL password
     * 
     * @return database connection
     */
    public static Connection createConnection(SqlPlatform sqlPlatform, String sqlServerName, int port, String instance, String domain, String databaseName,
    										  SqlEncryption sqlEncryption, String username, String password, ExecutionContext executionContext, Operation operation) throws SQLException {
        // This may return the parameter override unchanged, in which case none of the platform
        // handling applies.
        String connectionString = getConnectionString(sqlPlatform, sqlServerName, port, instance, domain, databaseName, 
        		sqlEncryption, username, password, executionContext, operation);
        
        Connection connection;
        // This mirrors the integrated security rule. Credentials are sent only when both are
        // non-empty; otherwise the plain call is used, which for native SQL Server matches the
        // integratedSecurity=true flag in the string.
        if(username != null && !username.equals("") && password != null && !password.equals("")){
            connection = DriverManager.getConnection(connectionString, username, password);
        }else{
            connection = DriverManager.getConnection(connectionString);
        }
        LOGGER.info("SQL connection: " + connection);
              
        return connection;
    }
}
