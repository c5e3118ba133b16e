/*
 * Binds a NoticeTemplate argument: id and type go to their own parameters, and a copy with both
 * cleared is serialized into the noticeTemplate parameter.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;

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

@SqlStatementCustomizingAnnotation(BindNoticeTemplate.NoticeTemplateBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNoticeTemplate {
	public static class NoticeTemplateBinder implements SqlStatementCustomizerFactory {
		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter param, int index,
				Type paramType) {
			return (query, value) -> {
				NoticeTemplate arg = (NoticeTemplate) value;
				
				query.bind("id", arg.getId());
				// The type is stored by its enum constant name, so a null type throws
				// NullPointerException before the JSON is built.
				query.bind("type", arg.getType().name());
				
				// Only id and type are cleared, so every other template field travels in the JSON;
				// the caller's template keeps its id and type, given clone returns a separate
				// object.
				NoticeTemplate copyNoticeTemplate = arg.clone();
				copyNoticeTemplate.setId(null);
				copyNoticeTemplate.setType(null);
				query.bind("noticeTemplate", SerializationUtils.toDbJson(copyNoticeTemplate));
			};
		}
	}
}
