/*
 * Builds a Notice from the JSON in the notice column, then overwrites its id, legal hold link,
 * type and creation time with the row's columns.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class NoticeMapper implements RowMapper<Notice> {
    @Override
    public Notice map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        var noticeModel = SerializationUtils.fromJson(resultSet.getString("notice"), Notice.class);
        noticeModel.setId(resultSet.getString("id"));
        noticeModel.setLegalHoldId(resultSet.getString("legalHoldId"));
        // valueOf throws IllegalArgumentException for a type string that matches no NoticeType
        // constant, or NullPointerException for NULL, and map does not catch either.
        noticeModel.setType(NoticeType.valueOf(resultSet.getString("type")));
        noticeModel.setCreatedDate(resultSet.getLong("createdDate"));
        return noticeModel;
    }
}
