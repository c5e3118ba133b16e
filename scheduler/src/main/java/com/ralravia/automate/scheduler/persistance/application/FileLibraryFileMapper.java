/*
 * Builds a FileLibraryFile from the JSON in the fileData column, sets id and library id from their
 * columns, and rewrites the NOT_NUIX_PROFILE file type to CUSTOM_FILE.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class FileLibraryFileMapper implements RowMapper<FileLibraryFile> {
    @Override
    public FileLibraryFile map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {

        final FileLibraryFile libraryFile = SerializationUtils.fromJson(resultSet.getString("fileData"), FileLibraryFile.class);
        // Column values overwrite any id or library id carried in the JSON body.
        libraryFile.setId(resultSet.getString("id"));
        libraryFile.setFileLibraryId(resultSet.getString("libraryId"));

        // Making sure that NOT_NUIX_PROFILE type is converted to an existing CUSTOM_FILE
        if (libraryFile.getNuixFileType() != null && libraryFile.getNuixFileType().equals(LibraryNuixFileType.NOT_NUIX_PROFILE)) {
            // A null type is left as is; only NOT_NUIX_PROFILE is rewritten.
            libraryFile.setNuixFileType(LibraryNuixFileType.CUSTOM_FILE);
        }

        return libraryFile;
    }
}
