/*
 * Maps a row to a DataRepository parsed from the repository JSON column, with the id taken from
 * its own column. Records with no type get MANAGED, and an attached Azure storage account has its
 * key decrypted in place with the application's encryptor.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.dataset.AzureStorageAccount;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class DataRepositoryMapper implements RowMapper<DataRepository> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DataRepositoryMapper.class);

	@Override
	public DataRepository map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		DataRepository dataRepository = SerializationUtils.fromJson(resultSet.getString("repository"), DataRepository.class);
		dataRepository.setId(resultSet.getString("id"));
		// if type property doesn't exist yet, set the default dataset type to MANAGED
		if (dataRepository.getType() == null) {
			dataRepository.setType(DatasetType.MANAGED);
		}
		// decrypt value if present
		AzureStorageAccount azureStorageAccount = dataRepository.getAzureStorageAccount();
		if (azureStorageAccount != null) {
			String encryptedAccountKey = azureStorageAccount.getAccountKey();
			String accountKey = null;
			// A null or whitespace-only key is never passed to the encryptor; for example a stored
			// value of two spaces leaves accountKey null.
			if (encryptedAccountKey != null && !encryptedAccountKey.trim().equals("")) {
				try {
					accountKey = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedAccountKey);
				} catch (IOException e) {
					LOGGER.error("Unable to decrypt Azure storage account accountKey for: " + dataRepository.getName(), e);
				}
			}
			// The key is always overwritten, so after mapping it holds plaintext or null: null
			// when the stored key was blank or decryption failed, which is logged but does not
			// fail the row.
			azureStorageAccount.setAccountKey(accountKey);
		}
		return dataRepository;
	}
}
