/*
 * Builds a NoticeEvent from the JSON in the event column, then sets its identifiers and timestamps
 * from the row's columns, which take precedence over the JSON.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class NoticeEventMapper implements RowMapper<NoticeEvent> {
    @Override
    public NoticeEvent map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        var noticeEvent = SerializationUtils.fromJson(resultSet.getString("event"), NoticeEvent.class);
        noticeEvent.setId(resultSet.getString("id"));
        noticeEvent.setNoticeId(resultSet.getString("noticeId"));
        noticeEvent.setUserId(resultSet.getString("userId"));
        noticeEvent.setCreatedDate(resultSet.getLong("createdDate"));
        noticeEvent.setSentDate(resultSet.getLong("sentDate"));
        var lastViewedDate = resultSet.getLong("lastViewedDate");
        // getLong returns 0 for SQL NULL, so 0 marks an absent date: a NULL or 0 lastViewedDate
        // becomes null, whereas createdDate and sentDate keep 0. The same rule applies to the
        // three dates below.
        noticeEvent.setLastViewedDate(lastViewedDate == 0 ? null : lastViewedDate);
        var lastRespondedDate = resultSet.getLong("lastRespondedDate");
        noticeEvent.setLastRespondedDate(lastRespondedDate == 0 ? null : lastRespondedDate);
        var respondedDate = resultSet.getLong("respondedDate");
        noticeEvent.setRespondedDate(respondedDate == 0 ? null : respondedDate);
        var sentEscalatedDate = resultSet.getLong("escalatedDate");
        noticeEvent.setEscalatedDate(sentEscalatedDate == 0 ? null : sentEscalatedDate);

        return noticeEvent;
    }
}
