package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

/**
 * Reads job details stored as either XML or JSON and decrypts protected or masked session
 * parameters.
 */
public class JobDetailsMapper implements RowMapper<JobDetailsModel> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobDetailsMapper.class);
    @Override
    public JobDetailsModel map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {

        final String xml = resultSet.getString("xml");
        final JobDetailsModel jobDetailsModel;

        // start distinguish json from xml format as an easy like hack
        if (xml.startsWith("<?xml")) {
            //parse xml
            try {
                // Class names in the XML are updated before deserializing, so that older XML can
                // still be read.
                jobDetailsModel = (JobDetailsModel) JobDetailsSerializerFactory.getSerializer().deserialize(MapperUtils.updateClassNames(xml));
            } catch (final Exception e) {
                // An unreadable XML row does not fail the query; it becomes a placeholder job in
                // the ERROR state carrying the row id and the exception text in its notes.
                LOGGER.error("Cannot deserialize job details", e);
                final JobDetailsModel dummyJobModel = new JobDetailsModel();
                // add some dummy data to it
                dummyJobModel.setSettings(new JobModel());
                dummyJobModel.setOperations(new ArrayList<>());
                dummyJobModel.getSettings().setName("Error");
                dummyJobModel.getSettings().setExecutionState(ExecutionState.ERROR);
                dummyJobModel.getSettings().setId(resultSet.getString("id"));
                dummyJobModel.getSettings().setSubmittedBy("N/A");
                dummyJobModel.getSettings().setNotes(ExceptionUtils.getExceptionPrintableMessage(e, true));
                dummyJobModel.setOperations(new LinkedList<>());
                return dummyJobModel;
            }
        } else {
            //parse json - just continue with normal json parsing
            jobDetailsModel = SerializationUtils.fromJson(xml, JobDetailsModel.class);
        }

        // we have to make sure that all session parameters have value type set - for backwards compatibility
        // For each of session parameters (they are always visible), try to find static parameter and retrive it's type
        final List<Parameter> sessionParameters = jobDetailsModel.getSettings().getSessionParameters();
        // Parameters without a stored type get one from their name, before the masked and
        // protected checks below depend on it.
        for (final Parameter parameterModel : sessionParameters) {
            if (parameterModel.getParameterType() == null) {
                // Temp static parameter - to get type for decryption purpose
                final StaticParameter staticParameter = new StaticParameter(parameterModel.getName(), "");
                parameterModel.setParameterType(staticParameter.getEffectiveParameterType());
            }

            // decrypt parameter value
            if (parameterModel.isProtected() || parameterModel.isMasked()) {
                try {
                    // If decryption fails, the encrypted value is left in place and only logged.
                    parameterModel.setValue(SchedulerApplication.getInstance().getEncryptor().decrypt(parameterModel.getValue()));
                } catch (final IOException e) {
                    LOGGER.error("Cannot decrypt parameter " + parameterModel.getName(), e);
                }
            }
        }

        return jobDetailsModel;
    }
}
