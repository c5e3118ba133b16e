/*
 * Builds a ClientPool from one database row for Jdbi, copying the plain text columns and turning
 * three JSON columns into maps. Allowed values are copied into a map of lists sorted by parameter
 * name. Workflow parameters keep their stored order and have masked or protected values decrypted
 * with the application's shared encryptor. A decryption failure does not stop the row; it is
 * written to the pool's status and logged.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ClientPoolMapper implements RowMapper<ClientPool> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientPoolMapper.class);
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	@Override
	public ClientPool map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		ClientPool model = new ClientPool();

		model.setId(resultSet.getString("id"));
		model.setName(resultSet.getString("name"));
		model.setDescription(resultSet.getString("description"));

		// A TreeMap keeps parameter names sorted, so the pool lists them alphabetically whatever
		// their order in the JSON.
		Map<String, List<String>> allowedParameters = new TreeMap<String, List<String>>();
		// this might be null -> empty TreeMap.
		@SuppressWarnings("unchecked")
		Map<String, Collection<String>> parsedAllowedParameterValues = SerializationUtils.fromJson(resultSet.getString("allowedParameterValues"), Map.class);
		// it might still be null if the db record is null
		if (parsedAllowedParameterValues != null) {
			for (String parameterName : parsedAllowedParameterValues.keySet()) {
				// Each stored collection is copied into a new ArrayList, so the model holds List
				// values.
				List<String> allowedValues = new ArrayList<String>();
				allowedValues.addAll(parsedAllowedParameterValues.get(parameterName));
				allowedParameters.put(parameterName, allowedValues);
			}
		}
		model.setAllowedParameterValues(allowedParameters);

		// same thing as with allowedParameterValues / getString / fromJson
		@SuppressWarnings("unchecked")
		LinkedHashMap<String, String> workflowParameters = SerializationUtils.fromJson(resultSet.getString("workflowParameters"), LinkedHashMap.class);
		if (workflowParameters == null) {
			workflowParameters = new LinkedHashMap<String, String>();
		}
		// Decrypt any password/protected types
		for (String parameterName : workflowParameters.keySet()) {
			StaticParameter staticParameter = new StaticParameter(parameterName, ""); // We just want the parameter's type state, we don't care about value
			// Only parameters whose type counts as masked or protected are changed; all others
			// keep their stored value.
			if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
				// Starts empty so that, if decryption fails, the encrypted text is replaced by an
				// empty string and the status message asks for the parameter to be entered again.
				String decryptedParameterValue = "";
				try {
					decryptedParameterValue = SchedulerApplication.getInstance().getEncryptor().decrypt(workflowParameters.get(parameterName));
				} catch (IOException e) {
					model.getStatus().setOrAppendError(iu.getFormattedString("Parameter.ReenterParameter", parameterName));
					LOGGER.error("Cannot decrypt parameter " + parameterName, e);
				}
				// Putting a key that already exists does not change the LinkedHashMap's structure
				// or order, so this write is allowed while iterating over its keySet.
				workflowParameters.put(parameterName, decryptedParameterValue);
			}
		}
		model.setWorkflowParameters(workflowParameters);

		// Unlike the two maps above, no empty default is substituted, so the headers stay null
		// when the column is null.
		model.setRequiredMetadataHeaders(SerializationUtils.fromJson(resultSet.getString("requiredMetadataHeaders"), Map.class));

		return model;
	}

}
