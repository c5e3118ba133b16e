/*
 * Maps one database row to job-operation mime-type statistics, built from the JSON column and
 * stamped with the row's job ID.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ProcessingJobOperationMimeTypeStatsMapper implements RowMapper<JobOperationMimeTypeStats> {
    @Override
    public JobOperationMimeTypeStats map(final ResultSet rs, final StatementContext ctx) throws SQLException {
        // The JSON column supplies every field except the job ID, which comes from its own column
        // and replaces any parsed value.
        JobOperationMimeTypeStats model = SerializationUtils.fromJson(rs.getString("mimeTypeStats"), JobOperationMimeTypeStats.class);
        model.setJobId(rs.getString("jobId"));
        return model;
    }
}
