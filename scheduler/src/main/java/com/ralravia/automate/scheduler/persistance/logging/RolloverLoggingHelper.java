/*
 * Manages a set of SQLite logging databases that roll over. On each roll, the active database file
 * is renamed to a unique sibling name and a fresh active store is opened at the configured path,
 * while renamed files stay readable through their own DAOs. The constructor registers the initial
 * store, and loadExistingDatabases adds sibling files that hold a logs table. rollActiveLoggingDao
 * deletes the database with the earliest log once the name count reaches the configured maximum,
 * pauses the writer, moves the file and registers the new store. managedDataSources is the shared
 * list that getLoggingDaos, getOldestDatabase and the roll all read or change.
 */
package com.ralravia.automate.scheduler.persistance.logging;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.LogsResource;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.db.ManagedPooledDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

public class RolloverLoggingHelper {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RolloverLoggingHelper.class);

	private LogsResource logsResource;
	private LoggingDao activeLoggingDao;
	/**
	 * Every data source known to the helper, the active one included; rolled and loaded databases
	 * are appended and a deleted oldest one is removed.
	 */
	private List<LoggingDataSourceDetails> managedDataSources;
	/**
	 * Pooled source for the active database; during a roll its URL is rewritten to the moved file
	 * before it is restarted.
	 */
	private ManagedPooledDataSource managedLoggingStore;
	private SchedulerApplication schedulerApplication;

	/**
	 * Read once at construction, whereas isDatabaseRollable reads the configuration value again on
	 * each call.
	 */
	private final int maxActiveDatabases;

	public RolloverLoggingHelper(SchedulerApplication schedulerApplication, LogsResource logsResource, LoggingDataSourceDetails details){
		this.schedulerApplication = schedulerApplication;
		managedLoggingStore = details.getDataSource();
		activeLoggingDao = details.getLoggingDao();
		this.logsResource = logsResource;
		this.managedDataSources = new ArrayList<>();
		this.maxActiveDatabases = schedulerApplication.getConfiguration().getMaxRollingLoggingDatabases();
		// The initial store counts as a managed source, so it can later be picked as oldest or
		// returned by getLoggingDaos.
		managedDataSources.add(details);
	}

	public LoggingDao getActiveLoggingDao() {
		return activeLoggingDao;
	}

	public void setActiveLoggingDao(LoggingDao activeLoggingDao) {
		this.activeLoggingDao = activeLoggingDao;
	}

	/**
	 * Builds a new list on each call, in the order the sources were added.
	 */
	public List<LoggingDao> getLoggingDaos(){
		List<LoggingDao> loggingDaos = new ArrayList<>();
		for(LoggingDataSourceDetails loggingDataSource : managedDataSources){
			loggingDaos.add(loggingDataSource.getLoggingDao());
		}
		return loggingDaos;
	}

	/**
	 * Rolling needs an SQLite driver, since a roll works by moving the database file, plus the
	 * enable flag and a maximum above 1; a maximum of 1 returns false even when enabled.
	 */
	public boolean isDatabaseRollable(){
		final DataSourceFactory loggingDsf = schedulerApplication.getConfiguration().getEffectiveLoggingStore();
		if(loggingDsf != null && loggingDsf.getDriverClass() != null){
			if(loggingDsf.getDriverClass().toLowerCase().contains("sqlite")){
				return schedulerApplication.getConfiguration().isEnableRollingLoggingDatabases() &&
						schedulerApplication.getConfiguration().getMaxRollingLoggingDatabases() > 1;
			}
		}
		return false;
	}

	/**
	 * Collects extension-less names of files in the active database's folder that start with the
	 * active file's base name, and that base name is always included. For logs.db beside logs_2.db
	 * and logsArchive.db the set is {logs, logs_2, logsArchive}, and a null URL gives an empty
	 * set.
	 */
	private Set<String> getExistingDatabaseNames() throws IOException{
		Set<String> existingNames = new HashSet<>();
		final DataSourceFactory loggingDsf = schedulerApplication.getConfiguration().getEffectiveLoggingStore();
		String driverUrl = loggingDsf.getUrl();
		if(driverUrl != null) {
			// Strips the JDBC prefix so the remainder is treated as a file-system path.
			driverUrl = driverUrl.replace("jdbc:sqlite:", "");
			final Path loggingDatabasePath = Paths.get(driverUrl);
			final Path loggingDatabaseParentPath = loggingDatabasePath.toAbsolutePath().getParent();
			final String originalFileName = FileUtils.getFileNameWithoutExtension(loggingDatabasePath.getFileName().toString());
			existingNames.add(originalFileName);
			try (Stream<Path> databases = Files.list(loggingDatabaseParentPath)) {
				for (Path path : databases.collect(Collectors.toList())) {
					final String databaseName = FileUtils.getFileNameWithoutExtension(path.getFileName().toString());
					if(databaseName.startsWith(originalFileName)){
						existingNames.add(databaseName);
					}
				}
			}
		}
		return existingNames;
	}

	/**
	 * Picks the source with the smallest getEarliestLogs value; sources that return null or throw
	 * are skipped, so the result is null when none answer.
	 */
	private LoggingDataSourceDetails getOldestDatabase(){
		LoggingDataSourceDetails oldestDatabase = null;
		Long earliestLog = Long.MAX_VALUE;
		for(LoggingDataSourceDetails loggingDataSource : managedDataSources){
			try{
				final Long earliestLogTemp = loggingDataSource.getLoggingDao().getEarliestLogs();
				if(earliestLogTemp != null && earliestLogTemp < earliestLog){
					earliestLog = earliestLogTemp;
					oldestDatabase = loggingDataSource;
				}
			} catch (Exception e) {
				//Ignore if we cant connect
			}
		}
		return oldestDatabase;
	}

	/**
	 * Opens each file in the active database's folder with a plain Jdbi handle and registers it
	 * when it has a logs table and is not the active file. Files that cannot be queried are logged
	 * and skipped, and any other failure ends the scan with an error log, so nothing reaches the
	 * caller.
	 */
	public void loadExistingDatabases(){
		try{
			final DataSourceFactory loggingDsf = schedulerApplication.getConfiguration().getEffectiveLoggingStore();
			String driverUrl = loggingDsf.getUrl();
			if(driverUrl != null) {
				driverUrl = driverUrl.replace("jdbc:sqlite:", "");
				final Path loggingDatabasePath = Paths.get(driverUrl);
				final Path loggingDatabaseParentPath = loggingDatabasePath.toAbsolutePath().getParent();
				try (Stream<Path> databases = Files.list(loggingDatabaseParentPath)) {
					for (Path path : databases.collect(Collectors.toList())) {
						String connectionString = "jdbc:sqlite:" + path.toFile().getAbsolutePath();
						try (Handle handle = Jdbi.open(connectionString)) {
							Long tableExists = handle.createQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='logs'").mapTo(Long.class).one();
							if (tableExists != null && tableExists != 0 && !Files.isSameFile(loggingDatabasePath, path)) {
								DataSourceFactory rolloverDsf = new DataSourceFactory();
								rolloverDsf.setDriverClass("org.sqlite.JDBC");
								rolloverDsf.setUrl(connectionString);
								rolloverDsf.setUser("automate-scheduler");
								rolloverDsf.asSingleConnectionPool();
								// Each loaded database gets a single-connection pool and a random
								// suffixed name, and passes false where a roll passes true.
								LoggingDataSourceDetails details = schedulerApplication.getDaoManager().initializeLoggingDao(rolloverDsf, "logging_" + getUniqueId(), false);
								managedDataSources.add(details);
								LOGGER.info("Initialized rollover logging database " + path.toFile().getAbsolutePath());
							}
						} catch (Exception e) {
							LOGGER.error("Cannot query database, " + path.toFile().getAbsolutePath());
						}
					}
				}
			}
		} catch (Throwable e) {
			LOGGER.error("Unable to load rollover logging databases", e);
		}
	}

	/**
	 * First group of a random UUID, eight hex characters, used to keep data source names distinct.
	 */
	private String getUniqueId(){
		return UUID.randomUUID().toString().split("-")[0];
	}

	/**
	 * Returns the name unchanged when it is unused; otherwise it appends _N, with N starting at 2
	 * and counting past taken names, so logs with {logs, logs_2} gives logs_3.
	 */
	private String getUniqueName(String loggingDatabaseName, Set<String> existingNames) {
		String result = loggingDatabaseName;
		if(existingNames.contains(loggingDatabaseName)){
			int i = 2;
			if(result.matches(".*\\([0-9]+\\)$")){
				int leftParenthesisIndex = result.lastIndexOf("_");
				i = Integer.parseInt(result.substring(leftParenthesisIndex + 2, result.length() - 1)) + 1;
				result = result.substring(0, leftParenthesisIndex);
			}
			while (existingNames.contains(result + "_" + i)) {
				i++;
			}
			result += ("_" + i);
		}
		return result;
	}

	/**
	 * Frees a slot if needed, pauses writes, then moves the active file and opens a new active
	 * store at the configured path.
	 */
	public void rollActiveLoggingDao() throws IOException{
		//check if we need to delete an old database
		final Set<String> existingNames = getExistingDatabaseNames();
		// An empty set means the configured URL was null, so there is no file to roll.
		if(existingNames.isEmpty()){
			return;
		}
		// The count covers the active file and every sibling whose name starts with its base name,
		// so a maximum of 3 with {logs, logs_2, logs_3} deletes the oldest first. Its source is
		// stopped before the delete, and a failure here abandons the roll.
		if(existingNames.size() >= maxActiveDatabases){
			try{
				LoggingDataSourceDetails details = getOldestDatabase();
				final String databasePath = details.getDataSource().getUrl().replace("jdbc:sqlite:", "");
				details.getDataSource().stop();
				LOGGER.info("Deleting oldest database " + databasePath);
				Files.deleteIfExists(Paths.get(databasePath));
				managedDataSources.remove(details);
			} catch (Exception e){
				LOGGER.error("Unable to delete old database", e);
				return;
			}
		}
		// Since we aren't tracking individual logging operations we will need a small delay to allow
		// them to be persisted.
		try {
			// Writes are paused before the file is moved, and resetWriter resumes them at the end.
			logsResource.stopWriter();
			Thread.sleep(300); // ToDo: Make this configurable?
		} catch (InterruptedException e) {
			// Ignore...
		}
		//sounds sketchy asf but we only stop the dao after its written.
		synchronized (activeLoggingDao) {
			//roll database
			final DataSourceFactory loggingStore = schedulerApplication.getConfiguration().getEffectiveLoggingStore();
			String driverUrl = loggingStore.getUrl();
			if (driverUrl != null) {
				driverUrl = driverUrl.replace("jdbc:sqlite:", "");
				final Path loggingDatabasePath = Paths.get(driverUrl);
				final Path loggingDatabaseParentPath = loggingDatabasePath.toAbsolutePath().getParent();
				final String originalFileName = FileUtils.getFileNameWithoutExtension(loggingDatabasePath.getFileName().toString());
				// The name is checked against the set collected before any deletion, so logs with
				// {logs, logs_2} becomes logs_3.db in the same folder.
				final String updatedFileName = getUniqueName(originalFileName, existingNames) + ".db";
				Path rolloverDatabase = loggingDatabaseParentPath.resolve(updatedFileName);
				try{
					// The old pool is stopped before the move, then pointed at the moved file and
					// restarted, so the old DAO keeps reading its data.
					activeLoggingDao.checkLogsTable();
					managedLoggingStore.stop();
					Files.move(loggingDatabasePath, rolloverDatabase, StandardCopyOption.REPLACE_EXISTING);
					managedLoggingStore.setUrl("jdbc:sqlite:" + rolloverDatabase.toAbsolutePath().toString());
					managedLoggingStore.start();
					//initialize managed data source
					LoggingDataSourceDetails details = schedulerApplication.getDaoManager().initializeLoggingDao(loggingStore, "loggingStore_" + getUniqueId(), true);
					// The fresh store at the configured path becomes active, while the earlier
					// entry, now on the moved file, stays in managedDataSources.
					this.managedLoggingStore = details.getDataSource();
					this.activeLoggingDao = details.getLoggingDao();
					managedDataSources.add(details);
				} catch (Throwable e) {
					// A failure in the move or restart is only logged, and the writer is still
					// reset below.
					LOGGER.error("Unable to stop managed data source", e);
				}
				// Allow logging to continue...
				logsResource.resetWriter();
			}
		}
	}
}
