/*
 * Keeps a pooled data source and a LoggingDao together so they travel as one object. The
 * constructor and the setters assign both fields without checks, so either field can be null or
 * replaced later.
 */
package com.ralravia.automate.scheduler.persistance.logging;

import io.dropwizard.db.ManagedPooledDataSource;

public class LoggingDataSourceDetails {
    private ManagedPooledDataSource dataSource;
    private LoggingDao loggingDao;

    public LoggingDataSourceDetails(ManagedPooledDataSource dataSource, LoggingDao loggingDao) {
        this.dataSource = dataSource;
        this.loggingDao = loggingDao;
    }

    public ManagedPooledDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ManagedPooledDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public LoggingDao getLoggingDao() {
        return loggingDao;
    }

    public void setLoggingDao(LoggingDao loggingDao) {
        this.loggingDao = loggingDao;
    }
}
