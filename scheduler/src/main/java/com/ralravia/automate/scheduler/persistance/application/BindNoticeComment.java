/*
 * Binds a NoticeComment argument: id, notice event id, user id and created date go to their own
 * parameters, and the rest, serialized from a copy, goes to noticeComment.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

@SqlStatementCustomizingAnnotation(BindNoticeComment.NoticeCommentBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNoticeComment {
	public static class NoticeCommentBinder implements SqlStatementCustomizerFactory {
		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter param, int index,
				Type paramType) {
			return (query, value) -> {
				// A null argument passes the cast and then throws NullPointerException at the
				// first getter.
				NoticeComment arg = (NoticeComment) value;
				
				query.bind("id", arg.getId());
				query.bind("noticeEventId", arg.getNoticeEventId());
				query.bind("userId", arg.getUserId());
				query.bind("createdDate", arg.getCreatedDate());
				
				// The copy has the four bound fields cleared so they are not stored twice; the
				// caller's object is not modified, given clone returns a separate object.
				NoticeComment copyNoticeComment = arg.clone();
				copyNoticeComment.setId(null);
				copyNoticeComment.setNoticeEventId(null);
				copyNoticeComment.setUserId(null);
				// Username is also cleared although no parameter receives it, so this statement
				// never stores the username.
				copyNoticeComment.setUsername(null);
				copyNoticeComment.setCreatedDate(null);
				query.bind("noticeComment", SerializationUtils.toDbJson(copyNoticeComment));
			};
		}
	}
}
