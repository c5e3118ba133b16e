/*
 * Maps one database row to an EngineModel by copying the identity and Nuix fields, filling
 * defaults where minimum workers, priority or execution mode are missing, and parsing the tags
 * column as JSON. The execution mode is resolved before the Nuix-only fields are cleared for
 * native engines.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.workflow.ExecutionMode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class EngineMapper implements RowMapper<EngineModel> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineMapper.class);

    @Override
    public EngineModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        EngineModel engineModel = new EngineModel();

        engineModel.setId(resultSet.getString("id"));
        engineModel.setName(resultSet.getString("name"));
        engineModel.setNuixLicenceSourceId(resultSet.getString("nuixLicenceSourceId"));
        engineModel.setExecutionProfileId(resultSet.getString("executionProfileId"));
        engineModel.setTargetNuixWorkers(resultSet.getInt("targetNuixWorkers"));

        // The column is first read as a string because getInt returns 0 for SQL NULL. A NULL or
        // empty value therefore falls back to the target count, so a target of 4 with no stored
        // minimum gives a minimum of 4.
        String minWorkersName = resultSet.getString("minNuixWorkers");
        if (minWorkersName == null || minWorkersName.length() == 0) {
            engineModel.setMinNuixWorkers(engineModel.getTargetNuixWorkers());
        } else {
            engineModel.setMinNuixWorkers(resultSet.getInt("minNuixWorkers"));
        }

        // The same string check is used for priority. NULL or empty gives MEDIUM, and any other
        // value goes through Priority.fromInteger.
        String priorityName = resultSet.getString("priority");
        if (priorityName == null || priorityName.length() == 0) {
            engineModel.setPriority(Priority.MEDIUM);
        } else {
            engineModel.setPriority(Priority.fromInteger(resultSet.getInt("priority")));
        }

        // The tags are parsed as a raw Map with no key or value types.
        engineModel.setTags(SerializationUtils.fromJson(resultSet.getString("tags"), Map.class));

        String supportedExecutionModeName = resultSet.getString("supportedExecutionMode");
        // AUTOMATE_NUIX is set first so it stays in place when valueOf throws for a null or
        // unrecognised name.
        engineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
        try {
            engineModel.setSupportedExecutionMode(ExecutionMode.valueOf(supportedExecutionModeName));
        } catch (Exception e) {
        }

        // A native engine has its licence source, target workers and minimum workers set to null,
        // whatever the row held.
        if (engineModel.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NATIVE)) {
            engineModel.setNuixLicenceSourceId(null);
            engineModel.setTargetNuixWorkers(null);
            engineModel.setMinNuixWorkers(null);
        }

        return engineModel;
    }
}
