/*
 * Builds an EccProfileModel from one row, reading connection fields from plain columns and the
 * Active Directory settings from the adSettings JSON column. That JSON is parsed into a second
 * EccProfileModel used only as a carrier, whose fields are copied onto the returned profile. Both
 * stored passwords are decrypted with the application's encryptor, each in its own try block, so a
 * failure on one leaves only that password unset and the rest is still mapped.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.ecc.EccProfileModel;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class EccProfileMapper implements RowMapper<EccProfileModel> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccProfileMapper.class);

	@Override
	public EccProfileModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		EccProfileModel eccProfile = new EccProfileModel();

		eccProfile.setId(resultSet.getString("id"));
		eccProfile.setName(resultSet.getString("name"));
		eccProfile.setDescription(resultSet.getString("description"));

		eccProfile.setServerUrl(resultSet.getString("serverUrl"));

		eccProfile.setUsername(resultSet.getString("username"));
		try {
			// On an IOException the password setter is never called, so the profile keeps its
			// default password value.
			eccProfile.setPassword(SchedulerApplication.getInstance().getEncryptor().decrypt(resultSet.getString("password")));
		} catch (IOException e) {
			// log and continue instead of failing
			LOGGER.error("Cannot decrypt ECC Profile password", e);
		}

		eccProfile.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(SerializationUtils.fromJson(resultSet.getString("whitelistedCertFingerprints"), Set.class)));

		EccProfileModel adSettingsModel = SerializationUtils.fromJson(resultSet.getString("adSettings"), EccProfileModel.class);

		eccProfile.setSyncWithAd(adSettingsModel.getSyncWithAd());
		eccProfile.setDeployBeforeCollection(adSettingsModel.getDeployBeforeCollection());

		eccProfile.setEccInstallCommand(adSettingsModel.getEccInstallCommand());
		eccProfile.setRemoveAfterCollection(adSettingsModel.getRemoveAfterCollection());
		eccProfile.setEccUninstallCommand(adSettingsModel.getEccUninstallCommand());

		try {
			// The remote agent password is stored encrypted inside the adSettings JSON, not in its
			// own column, so it is decrypted from the carrier model rather than from the row.
			eccProfile.setRemoteAgentPassword(SchedulerApplication.getInstance().getEncryptor().decrypt(adSettingsModel.getRemoteAgentPassword()));
		} catch (IOException e) {
			LOGGER.error("Cannot decrypt ECC Profile remote agent password", e);
		}
		eccProfile.setRetryCommand(adSettingsModel.getRetryCommand());
		eccProfile.setTimeout(adSettingsModel.getTimeout());

		return eccProfile;
	}

}
