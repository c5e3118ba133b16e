/*
 * Deserializes the details column into a UserDataDir and sets its id from the id column. The id
 * comes from the row even if the JSON carries a different one.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class UserDataDirMapper implements RowMapper<UserDataDir> {
	@Override
	public UserDataDir map(ResultSet resultSet, StatementContext ctx) throws SQLException {
		UserDataDir userDataDir = SerializationUtils.fromJson(resultSet.getString("details"), UserDataDir.class);

		userDataDir.setId(resultSet.getString("id"));

		return userDataDir;
	}
}
