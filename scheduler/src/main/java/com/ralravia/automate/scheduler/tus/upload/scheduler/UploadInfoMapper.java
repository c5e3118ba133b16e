/*
 * Turns a database row into an UploadInfo, the reverse of BindUploadInfo: the JSON in the
 * uploadInfo column gives the body, then the id and datasetId columns restore the fields that the
 * binder leaves out of the JSON.
 */
package com.ralravia.automate.scheduler.tus.upload.scheduler;

import com.ralravia.automate.scheduler.tus.upload.UploadId;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
import com.ralravia.automate.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class UploadInfoMapper implements RowMapper<UploadInfo> {

    @Override
    public UploadInfo map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        UploadInfo uploadInfo = SerializationUtils.fromJson(resultSet.getString("uploadInfo"),
                UploadInfo.class);

        String id = resultSet.getString("id");
        // The query must select all three columns under these exact names.
        uploadInfo.setId(new UploadId(id));

        String datasetId = resultSet.getString("datasetId");
        uploadInfo.setLocationIdentifier(datasetId);

        return uploadInfo;
    }
}
