/*
 * Maps a user account row by deserializing the user column's JSON. The id, user service id and
 * platform columns are then applied on top of it.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class UserMapper implements RowMapper<UserAccount> {
	@Override
	public UserAccount map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		UserAccount userAccount = SerializationUtils.fromJson(resultSet.getString("user"), UserAccount.class);

		userAccount.setId(resultSet.getString("id"));
		userAccount.setUserServiceId(resultSet.getString("userServiceId"));
		// The platform column must hold the exact name of a UserAccountPlatform constant, or
		// valueOf throws and the row fails.
		userAccount.setPlatform(UserAccountPlatform.valueOf(resultSet.getString("platform")));

		return userAccount;
	}
}
