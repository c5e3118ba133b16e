/*
 * Builds an ExecutionProfileModel from one database row and decrypts the stored secrets along the
 * way. The engine account password goes through the running application's shared encryptor. So
 * does each workflow parameter whose type counts as masked or protected. Plain columns are copied
 * across, and JSON columns are parsed into lists, maps or settings objects. The Nuix profile and
 * additional file columns are read as maps, but older data whose values are not strings is kept as
 * raw text under the key UPDATE_V1.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.executionprofile.JobProgressSettings;
import com.ralravia.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ExecutionProfileMapper implements RowMapper<ExecutionProfileModel> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionProfileMapper.class);
    /**
     * Message bundle that supplies the re-enter text added to the model status when a parameter
     * cannot be decrypted.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    @Override
    public ExecutionProfileModel map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {
        final ExecutionProfileModel executionProfileModel = new ExecutionProfileModel();

        String encryptedPassword = resultSet.getString("engineAccountPassword");

        //let's decrypt things
        String decryptedPassword = "";
        // The encryptor comes from the SchedulerApplication singleton, so mapping only works once
        // the application instance exists; only IOException is caught here.
        try {
            decryptedPassword = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedPassword);
        } catch (final IOException e) {
            // decryptedPassword is also set to null, so the later setter writes null rather than
            // an empty string after a failed decrypt.
            executionProfileModel.setEngineAccountPassword(null);
            decryptedPassword = null;
            LOGGER.error("Cannot decrypt Execution Profile password", e);
        }

        // Parsed as a LinkedHashMap so parameters keep their stored order; the loop below only
        // replaces values of existing keys, which does not disturb iteration over keySet.
        final LinkedHashMap<String, String> workflowParameters = SerializationUtils.fromJson(resultSet.getString("workflowParameters"), LinkedHashMap.class);

        for (final String parameterName : workflowParameters.keySet()) {
            // Temp static parameter - to get type for decryption purpose since the stored value is encrypted
            final StaticParameter staticParameter = new StaticParameter(parameterName, "");
            // The temporary parameter has an empty value, so its type is judged from the name
            // alone; parameters that are neither masked nor protected keep their stored value
            // untouched.
            if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
                String decryptedParameterValue = "";
                try {
                    decryptedParameterValue = SchedulerApplication.getInstance().getEncryptor().decrypt(workflowParameters.get(parameterName));
                } catch (final IOException e) {
                    // On failure the status gets a message naming the parameter, and the value
                    // stays empty; for example, two undecryptable parameters give two messages and
                    // two blank values in the map.
                    executionProfileModel.getStatus().setOrAppendError(iu.getFormattedString("ExecutionProfile.ReenterParameter", parameterName));
                    LOGGER.error("Cannot decrypt parameter " + parameterName, e);
                }
                // The decrypted text replaces the encrypted text in the same map, so the model
                // never holds the encrypted form of these parameters.
                workflowParameters.put(parameterName, decryptedParameterValue);
            }
        }

        // From here on, plain columns are copied as read; getString yields null for SQL NULL, so
        // those fields stay null.
        executionProfileModel.setId(resultSet.getString("id"));
        executionProfileModel.setName(resultSet.getString("name"));
        executionProfileModel.setDescription(resultSet.getString("description"));
        executionProfileModel.setEngineCommandLineParameters(resultSet.getString("engineCommandLineParameters"));
        executionProfileModel.setEngineAccountPassword(decryptedPassword);
        executionProfileModel.setEngineAccountUsername(resultSet.getString("engineAccountUsername"));
        executionProfileModel.setWorkflowParameters(workflowParameters);
        executionProfileModel.setEngineLogFolder(resultSet.getString("engineLogFolder"));
        executionProfileModel.setJavaFolder(resultSet.getString("javaFolder"));

        // notificationRules holds a JSON array of rule ids, read as an untyped List.
        final List notificationRuleIds = SerializationUtils.fromJson(resultSet.getString("notificationRules"), List.class);
        executionProfileModel.setNotificationRuleIds(notificationRuleIds);

        executionProfileModel.setNuixEngineFolder(resultSet.getString("nuixEngineFolder"));
        // Timeout and progress settings are stored as JSON objects and parsed into their own
        // settings classes.
        executionProfileModel.setJobTimeoutSettings(SerializationUtils.fromJson(resultSet.getString("jobTimeoutSettings"), JobTimeoutSettings.class));
        executionProfileModel.setJobProgressSettings(SerializationUtils.fromJson(resultSet.getString("jobProgressSettings"), JobProgressSettings.class));
        executionProfileModel.setWorkerTempFolder(resultSet.getString("workerTempFolder"));

        // getString throws SQLException when the result set has no schedulerUrl column; that
        // exception is swallowed and the URL is left unset.
        try {
            executionProfileModel.setSchedulerUrl(resultSet.getString("schedulerUrl"));
        } catch (final SQLException e){
            // for backwards compatibility
        }

        // for backwards compatibility
        // Version 1 is just a single Nuix profile so we move it into a map
        Map<String, String> nuixProfiles = new HashMap<>();
        // A null column leaves the empty HashMap declared above in place.
        final String nuixProfilesJson = resultSet.getString("nuixProfiles");
        if (nuixProfilesJson != null) {
            try {
                nuixProfiles = SerializationUtils.fromJson(nuixProfilesJson, Map.class);
                if (nuixProfiles != null) {
                    // Assigning the lookup to a String forces a cast, so a non-string value under
                    // metadataProfiles throws ClassCastException and sends control to the catch
                    // below.
                    final String s = nuixProfiles.get("metadataProfiles");
                }
            } catch (final ClassCastException e) {
                // The raw column text is added under UPDATE_V1 to the map that was already
                // assigned above.
                nuixProfiles.put("UPDATE_V1", nuixProfilesJson);
            }
        }
        // for backwards compatibility
        // Version 1 is just a single profile file so we move it into a map
        Map<String, String> additionalFiles = new HashMap<>();
        // Handled the same way as the Nuix profiles: a null column gives an empty map.
        final String additionalFilesJson = resultSet.getString("additionalFiles");
        if (additionalFilesJson != null) {
            try {
                additionalFiles = SerializationUtils.fromJson(additionalFilesJson, Map.class);
                if (additionalFiles != null) {
                    // Both lookups force a String cast, so a non-string value under files or
                    // fileParameters takes the ClassCastException path.
                    String value = additionalFiles.get("files");
                    value = additionalFiles.get("fileParameters");
                }
            } catch (final ClassCastException e) {
                // The original JSON text is stored under UPDATE_V1.
                additionalFiles.put("UPDATE_V1", additionalFilesJson);
            }
        }

        executionProfileModel.setNuixProfiles(nuixProfiles);
        executionProfileModel.setAdditionalFiles(additionalFiles);
        // Reference and referenceVersion are copied as plain strings.
        executionProfileModel.setReference(resultSet.getString("reference"));
        executionProfileModel.setReferenceVersion(resultSet.getString("referenceVersion"));

        return executionProfileModel;
    }
}
