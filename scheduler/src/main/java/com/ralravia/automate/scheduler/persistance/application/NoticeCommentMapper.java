/*
 * Builds a NoticeComment by parsing the JSON in the noticeComment column, then overwrites its id,
 * event link, user and creation time with the row's own columns. Those columns therefore win over
 * any matching values in the JSON, and a NULL createdDate becomes 0.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class NoticeCommentMapper implements RowMapper<NoticeComment> {
    @Override
    public NoticeComment map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        var noticeComment = SerializationUtils.fromJson(resultSet.getString("noticeComment"), NoticeComment.class);
        noticeComment.setId(resultSet.getString("id"));
        noticeComment.setNoticeEventId(resultSet.getString("noticeEventId"));
        noticeComment.setUserId(resultSet.getString("userId"));
        noticeComment.setCreatedDate(resultSet.getLong("createdDate"));

        return noticeComment;
    }
}
