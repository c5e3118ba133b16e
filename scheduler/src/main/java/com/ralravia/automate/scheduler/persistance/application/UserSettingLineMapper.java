/*
 * Builds a UserSettingLineModel field by field from plain columns, with no JSON involved. Each row
 * yields one setting's username, category, key and value.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

/**
 * Map user profile settings model from SQL
 */
public class UserSettingLineMapper implements RowMapper<UserSettingLineModel> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserSettingLineMapper.class);

	/**
	 * Map user profile settings model from SQL
	 */
	@Override
	public UserSettingLineModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		// A fresh model is created per row, so mapped rows share no state.
		UserSettingLineModel model = new UserSettingLineModel();

		model.setUsername(resultSet.getString("username"));
		model.setCategory(resultSet.getString("category"));
		// The key is read from the settingKey column, not from a column named key.
		model.setKey(resultSet.getString("settingKey"));
		model.setValue(resultSet.getString("value"));

		return model;
	}
}
