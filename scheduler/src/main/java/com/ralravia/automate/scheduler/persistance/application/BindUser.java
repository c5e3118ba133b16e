/*
 * Binds a UserAccount argument of a JDBI SQL Object method as named parameters. The id, the
 * platform (as its string form) and the userServiceId go out as separate values, and the rest of
 * the account is serialized into one JSON value named user. JDBI finds the factory through
 * SqlStatementCustomizingAnnotation and asks it for a customizer for each parameter carrying the
 * annotation.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.user.UserAccount;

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

/**
 * Converts an UserAccount into a JDBI placeholder
 */
@SqlStatementCustomizingAnnotation(BindUser.LegalHoldUserBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindUser {
    public static class LegalHoldUserBinder implements SqlStatementCustomizerFactory {
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                                                                  Method method, Parameter param, int index, Type paramType) {
            // JDBI runs this lambda with the argument value each time the annotated method
            // executes, so an argument of any other type fails the cast with ClassCastException.
            return (q, obj) -> {
                UserAccount arg = (UserAccount) obj;
                q.bind("id", arg.getId());
                // toString is called on the platform, so a null platform throws here before
                // anything else is bound.
                q.bind("platform", arg.getPlatform().toString());
                q.bind("userServiceId", arg.getUserServiceId());

                // The three separately bound fields are nulled on the clone, not on arg, so the
                // user JSON holds null for them instead of repeating values already bound on their
                // own.
                UserAccount copyUser = arg.clone();
                copyUser.setId(null);
                copyUser.setPlatform(null);
                copyUser.setUserServiceId(null);

                q.bind("user", SerializationUtils.toDbJson(copyUser));
            };
        }
    }
}
