/*
 * Builds a Client from one row of a JDBI query, copying scalar columns directly and parsing the
 * JSON columns allowedParameterValues, workflowParameters and requiredMetadataHeaders. Workflow
 * parameters whose StaticParameter type is masked or protected are decrypted with the
 * SchedulerApplication encryptor. A value that cannot be decrypted becomes empty, and an error
 * asking the user to re-enter it is added to the client's status. JDBI calls map once per result
 * row.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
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

/**
 * ClientMapper is class instance for mapping Clients objects and SQL stuff
 *
 */
public class ClientMapper implements RowMapper<Client> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientMapper.class);
	/**
	 * Message bundle "SchedulerText", used for the re-enter-parameter error text.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	@Override
	public Client map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		Client model = new Client();

		model.setId(resultSet.getString("id"));
		model.setName(resultSet.getString("name"));
		model.setDescription(resultSet.getString("description"));
		// JDBC getBoolean returns false for SQL NULL, so a null enabled column maps to a disabled
		// client.
		model.setEnabled(resultSet.getBoolean("enabled"));

		model.setDefaultResourcePoolId(resultSet.getString("defaultResourcePoolId"));
		model.setDefaultExecutionProfileId(resultSet.getString("defaultExecutionProfileId"));
		model.setReference(resultSet.getString("reference"));

		// The TreeMap sorts parameter names, and each value collection is copied into a new
		// ArrayList. For example, {"b":["x"],"a":["y","z"]} becomes a→[y,z] then b→[x]. A null
		// parse result leaves the map empty rather than null.
		Map<String, List<String>> allowedParameters = new TreeMap<>();
		Map<String, Collection<String>> parsedAllowedParameterValues = SerializationUtils.fromJson(resultSet.getString("allowedParameterValues"), Map.class);
		if (parsedAllowedParameterValues != null) {
			for (String parameterName : parsedAllowedParameterValues.keySet()) {
				List<String> allowedValues = new ArrayList<>();
				allowedValues.addAll(parsedAllowedParameterValues.get(parameterName));
				allowedParameters.put(parameterName, allowedValues);
			}
		}
		model.setAllowedParameterValues(allowedParameters);

		// The LinkedHashMap keeps the stored parameter order, and a null parse result is replaced
		// so the loop and the setter never see null.
		LinkedHashMap<String, String> workflowParameters = SerializationUtils.fromJson(resultSet.getString("workflowParameters"), LinkedHashMap.class);

		if (workflowParameters == null) {
			workflowParameters = new LinkedHashMap<>();
		}

		// Values are replaced with put on keys that already exist while iterating keySet; this
		// changes no structure, so it raises no ConcurrentModificationException.
		for (String parameterName : workflowParameters.keySet()) {
			// Check if it's protected
			StaticParameter staticParameter = new StaticParameter(parameterName, "");

			// Masked or protected parameters are stored encrypted, so decrypt them here
			if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
				// Stays empty if decryption throws, so the client gets a blank value for that
				// parameter.
				String decryptedParameterValue = "";
				try {
					decryptedParameterValue = SchedulerApplication.getInstance().getEncryptor().decrypt(workflowParameters.get(parameterName));
				} catch (IOException e) {
					// Leave the value blank and tell the user to re-enter the parameter
					model.getStatus().setOrAppendError(iu.getFormattedString("Parameter.ReenterParameter", parameterName));
					LOGGER.error("Cannot decrypt parameter " + parameterName, e);
				}
				workflowParameters.put(parameterName, decryptedParameterValue);
			}
		}

		model.setWorkflowParameters(workflowParameters);
		// requiredMetadataHeaders is set as parsed, with no null replacement or copying, unlike
		// the two maps above.
		model.setRequiredMetadataHeaders(SerializationUtils.fromJson(resultSet.getString("requiredMetadataHeaders"), Map.class));

		return model;
	}
}
