/*
 * Builds a FileInfo from the JSON in the fileInfo column, then overlays id, dataset id and added
 * date from their own columns. Root file id and directory flag come from the columns only when the
 * JSON leaves them null. An added date of zero triggers a second read of older JSON fields.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.google.gson.reflect.TypeToken;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class FileInfoMapper implements RowMapper<FileInfo> {
    @Override
    public FileInfo map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {
        final FileInfo fileInfo = SerializationUtils.fromJson(resultSet.getString("fileInfo"), FileInfo.class);

        // getLong returns 0 for SQL NULL, which is the case the check below treats as missing.
        final long addedDate = resultSet.getLong("addedDate");
        fileInfo.setAddedDate(addedDate);

        // for backwards compatibility
        if (fileInfo.getAddedDate() == 0) {
            final java.lang.reflect.Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
            // A Map<String, Object> makes Gson read JSON numbers as Double, hence the cast then
            // longValue; for example, 1.7E12 becomes 1700000000000.
            final Map<String, Object> oldFileInfo = SerializationUtils.gsonWithNulls.fromJson(resultSet.getString("fileInfo"), mapType);
            if (oldFileInfo.containsKey("ownerKey")) {
                fileInfo.setAddedBy((String) oldFileInfo.get("ownerKey"));
            }
            if (oldFileInfo.containsKey("uploadFinishTime")) {
                fileInfo.setAddedDate(((Double) oldFileInfo.get("uploadFinishTime")).longValue());
            }
        }

        final String id = resultSet.getString("id");
        fileInfo.setId(id);

        final String datasetId = resultSet.getString("datasetId");
        fileInfo.setDatasetId(datasetId);

        final String rootFileId = resultSet.getString("rootFileId");
        if (fileInfo.getRootFileId() == null) {
            fileInfo.setRootFileId(rootFileId);
        }

        // getBoolean gives false for SQL NULL, so a missing value becomes false when the JSON has
        // no flag.
        final Boolean directory = resultSet.getBoolean("directory");
        if (fileInfo.getDirectory() == null) {
            fileInfo.setDirectory(directory);
        }

        return fileInfo;
    }
}
