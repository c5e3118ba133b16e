/*
 * Binds a NoticeEvent argument: its id, notice id, user id and six lifecycle dates go to dedicated
 * parameters, and a copy with those nine fields cleared is serialized into the event parameter.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;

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

@SqlStatementCustomizingAnnotation(BindNoticeEvent.NoticeEventBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNoticeEvent {
	public static class NoticeEventBinder implements SqlStatementCustomizerFactory {
		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter param, int index,
				Type paramType) {
			return (query, value) -> {
				// A null argument passes the cast and then throws NullPointerException at the
				// first getter.
				NoticeEvent arg = (NoticeEvent) value;
				
				query.bind("id", arg.getId());
				query.bind("noticeId", arg.getNoticeId());
				query.bind("userId", arg.getUserId());
				query.bind("createdDate", arg.getCreatedDate());
				// The date bindings here are matched one for one by the clearing below; a new
				// dated field needs both a bind and a clear, or it will appear in its column and
				// in the event JSON.
				query.bind("sentDate", arg.getSentDate());
				query.bind("lastViewedDate", arg.getLastViewedDate());
				query.bind("lastRespondedDate", arg.getLastRespondedDate());
				query.bind("respondedDate", arg.getRespondedDate());
				query.bind("escalatedDate", arg.getEscalatedDate());
				
				// Working on a clone leaves the caller's event with all its dates intact, given
				// clone returns a separate object.
				NoticeEvent copyEvent = arg.clone();
				copyEvent.setId(null);
				copyEvent.setNoticeId(null);
				copyEvent.setUserId(null);
				copyEvent.setCreatedDate(null);
				copyEvent.setSentDate(null);
				copyEvent.setLastViewedDate(null);
				copyEvent.setLastRespondedDate(null);
				copyEvent.setRespondedDate(null);
				copyEvent.setEscalatedDate(null);
				query.bind("event", SerializationUtils.toDbJson(copyEvent));
			};
		}
	}
}
