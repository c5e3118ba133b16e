/*
 * Builds a UserComment from the JSON in the userComment column. It then overwrites the id, object
 * id, user id and creation date with the row's columns.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.comment.UserComment;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class UserCommentMapper implements RowMapper<UserComment> {
	@Override
	public UserComment map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		UserComment userComment = SerializationUtils.fromJson(resultSet.getString("userComment"), UserComment.class);

		userComment.setId(resultSet.getString("id"));
		userComment.setObjectId(resultSet.getString("objectId"));
		userComment.setUserId(resultSet.getString("userId"));
		// ResultSet.getLong returns 0 when createdDate is SQL NULL, so a missing date becomes 0
		// rather than null.
		userComment.setCreatedDate(resultSet.getLong("createdDate"));

		return userComment;
	}
}
