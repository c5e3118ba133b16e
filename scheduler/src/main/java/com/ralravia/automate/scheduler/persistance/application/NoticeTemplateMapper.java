/*
 * Builds a NoticeTemplate from the JSON in the noticeTemplate column, then sets its id and type
 * from the row.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.notice.NoticeType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class NoticeTemplateMapper implements RowMapper<NoticeTemplate> {
    @Override
    public NoticeTemplate map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        var noticeTemplate = SerializationUtils.fromJson(resultSet.getString("noticeTemplate"), NoticeTemplate.class);
        noticeTemplate.setId(resultSet.getString("id"));
        // An unknown or NULL type makes valueOf throw, and the exception propagates out of map
        // rather than producing a partial template.
        noticeTemplate.setType(NoticeType.valueOf(resultSet.getString("type")));

        return noticeTemplate;
    }
}
