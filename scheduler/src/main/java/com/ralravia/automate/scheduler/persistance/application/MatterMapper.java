/*
 * Builds a Matter from one database row for Jdbi. Plain columns are copied directly. The
 * allowed-parameter and workflow-parameter columns hold JSON, which is parsed and normalized into
 * ordered maps, and masked or protected parameters are decrypted with the application's encryptor.
 * A decryption failure does not abort the row: it blanks that value and records an error on the
 * returned model's status.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class MatterMapper implements RowMapper<Matter> {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(MatterMapper.class);
    /**
     * Message bundle used only to build the user-facing error text when a parameter cannot be
     * decrypted.
     */
    private final InternationalizationUtils iu;

    public MatterMapper() {
        iu = InternationalizationUtils.getInstance("SchedulerText");
    }

    @Override
    public Matter map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        var model = new Matter();

        model.setId(resultSet.getString("id"));
        model.setClientId(resultSet.getString("clientId"));
        model.setName(resultSet.getString("name"));
        model.setDescription(resultSet.getString("description"));
        // getBoolean yields false when the column is SQL NULL, so a null flag reads as false.
        model.setEnabled(resultSet.getBoolean("enabled"));

        model.setDefaultResourcePoolId(resultSet.getString("defaultResourcePoolId"));
        model.setDefaultExecutionProfileId(resultSet.getString("defaultExecutionProfileId"));

        model.setReference(resultSet.getString("reference"));

        model.setSynchronizeJobs(resultSet.getBoolean("synchronizeJobs"));

        // The TreeMap keeps parameter names sorted, and a null JSON value leaves it empty rather
        // than null. Each value list is copied into a new ArrayList, and a value that is not a
        // collection fails with ClassCastException.
        var allowedParameters = new TreeMap<String, List<String>>();
        var parsedAllowedParameterValues = SerializationUtils.fromJson(resultSet.getString("allowedParameterValues"), Map.class);
        if (parsedAllowedParameterValues != null) {
            for (var parameterName : (Set<String>) parsedAllowedParameterValues.keySet()) {
                var allowedValues = new ArrayList<String>();
                allowedValues.addAll((Collection<String>) parsedAllowedParameterValues.get(parameterName));
                allowedParameters.put(parameterName, allowedValues);
            }
        }
        model.setAllowedParameterValues(allowedParameters);

        var workflowParameters = (LinkedHashMap<String, String>)SerializationUtils.fromJson(resultSet.getString("workflowParameters"), LinkedHashMap.class);
        if (workflowParameters == null) {
            workflowParameters = new LinkedHashMap<>();
        }

        // Replacing values with put on keys that already exist is not a structural change, so it
        // is allowed while iterating keySet.
        for (var parameterName : workflowParameters.keySet()) {
            // The parameter is built from its name with an empty value, so whether it is masked or
            // protected is decided from the name alone.
            var staticParameter = new StaticParameter(parameterName, "");
            if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
                var decryptedParameterValue = "";
                try {
                    decryptedParameterValue = SchedulerApplication.getInstance().getEncryptor().decrypt(workflowParameters.get(parameterName));
                } catch (IOException e) {
                    model.getStatus().setOrAppendError(iu.getFormattedString("Parameter.ReenterParameter", parameterName));
                    LOGGER.error("Cannot decrypt parameter " + parameterName, e);
                }
                // On failure the stored ciphertext is replaced by an empty string, so the model
                // never carries the encrypted form.
                workflowParameters.put(parameterName, decryptedParameterValue);
            }
        }

        model.setWorkflowParameters(workflowParameters);
        // getInt returns 0 for a NULL counter.
        model.setDatasetCounter(resultSet.getInt("datasetCounter"));
        model.setRequiredMetadataHeaders(SerializationUtils.fromJson(resultSet.getString("requiredMetadataHeaders"), Map.class));

        return model;
    }
}
