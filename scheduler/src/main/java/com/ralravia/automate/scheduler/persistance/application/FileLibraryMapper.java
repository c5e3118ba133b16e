/*
 * Builds a FileLibrary from the JSON in the library column, then sets its id from the id column,
 * overwriting any id in the JSON.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class FileLibraryMapper implements RowMapper<FileLibrary> {
    @Override
    public FileLibrary map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {

        final FileLibrary fileLibrary = SerializationUtils.fromJson(resultSet.getString("library"), FileLibrary.class);
        fileLibrary.setId(resultSet.getString("id"));

        return fileLibrary;
    }
}
