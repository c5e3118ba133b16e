/*
 * Binds a NotificationRule argument: id and rule type go to their own parameters, and a copy with
 * both cleared is serialized into the rule parameter.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;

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

@SqlStatementCustomizingAnnotation(BindNotificationRule.NotificationRuleBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNotificationRule {
	public static class NotificationRuleBinder implements SqlStatementCustomizerFactory {
		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter param, int index,
				Type paramType) {
			return (query, value) -> {
				NotificationRule arg = (NotificationRule) value;
				
				query.bind("id", arg.getId());
				// The rule type is passed to bind as returned, with no name() conversion, so its
				// stored form follows Jdbi's argument handling for that type.
				query.bind("ruleType", arg.getRuleType());
				
				// Clearing id and rule type on a clone keeps them out of the JSON without altering
				// the caller's rule, given clone returns a separate object.
				NotificationRule copyRule = arg.clone();
				copyRule.setId(null);
				copyRule.setRuleType(null);
				query.bind("rule", SerializationUtils.toDbJson(copyRule));
			};
		}
	}
}
