package com.ralravia.automate.scheduler.persistance;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.sql.DriverSqlLocator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjects;

/**
 * Utility for generating a driver-specific SQL locator.
 */
public class SqlUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlUtils.class);
    private static SqlUtils instance;

    /**
     * Lazily creates the shared instance on first call; the check and assignment are not
     * synchronized, so concurrent first calls may each build their own instance.
     */
    public static SqlUtils getInstance() {
        if (instance == null) {
            instance = new SqlUtils();
        }
        return instance;
    }

    /**
     * Uses the provided JDBI object to register a SQL locator chosen by the database product name
     * reported by the driver.
     * @param jdbi JDBI instance that SQL locator requires
     */
    public void buildSqlLocator(Jdbi jdbi) {
        // Opens a handle only to read driver metadata; try-with-resources closes the connection
        // once the locator is registered.
        try (Connection connection = jdbi.open().getConnection()) {
            DatabaseMetaData metadata = connection.getMetaData();

            // The locator is keyed by the database product name reported by the driver, so SQL is
            // chosen per database product.
            DriverSqlLocator driverSqlLocator = new DriverSqlLocator(metadata.getDatabaseProductName());
            jdbi.getConfig(SqlObjects.class).setSqlLocator(driverSqlLocator);
        } catch (Exception e) {
            LOGGER.error("Failed to generate Driver SQL locator");
        }
    }
}
