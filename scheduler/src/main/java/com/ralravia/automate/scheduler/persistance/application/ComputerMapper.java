/*
 * Maps a row to a ComputerModel by parsing the computer JSON column and then setting id, user
 * service id and platform from their own columns, so the columns replace any matching fields in
 * the JSON.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.internal.collection.ComputerModel;
import com.ralravia.automate.utils.models.internal.collection.ComputerPlatform;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ComputerMapper implements RowMapper<ComputerModel> {
	@Override
	public ComputerModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		ComputerModel computerModel = SerializationUtils.fromJson(resultSet.getString("computer"), ComputerModel.class);
		computerModel.setId(resultSet.getString("id"));
		computerModel.setUserServiceId(resultSet.getString("userServiceId"));
		// valueOf needs the exact enum constant name and throws on any other text or on null.
		computerModel.setPlatform(ComputerPlatform.valueOf(resultSet.getString("platform")));
		return computerModel;
	}
}
