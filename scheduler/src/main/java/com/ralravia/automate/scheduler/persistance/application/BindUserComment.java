/*
 * Binds a UserComment argument for JDBI. The id, objectId, userId and createdDate are bound as
 * separate named values, and the remaining comment fields are serialized into one JSON string
 * named userComment. Before serialization, the clone is stripped of the separately bound fields
 * and also of username and viewedByUser.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.comment.UserComment;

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
 * Converts a UserComment into a JDBI placeholder
 *
 */
@SqlStatementCustomizingAnnotation(BindUserComment.UserCommentBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindUserComment {
    public static class UserCommentBinder implements SqlStatementCustomizerFactory {
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                                                                  Method method, Parameter param, int index, Type paramType) {
            // Invoked with the argument value on each run of the annotated method; a
            // non-UserComment argument fails the cast.
            return (q, obj) -> {
                UserComment arg = (UserComment) obj;
                q.bind("id", arg.getId());
                q.bind("objectId", arg.getObjectId());
                q.bind("userId", arg.getUserId());
                q.bind("createdDate", arg.getCreatedDate());

                // Besides the four fields bound above, username and viewedByUser are also cleared,
                // so neither is carried with a value in userComment. The setters act on the clone
                // rather than on arg.
                UserComment copyUserComment = arg.clone();
                copyUserComment.setId(null);
                copyUserComment.setObjectId(null);
                copyUserComment.setUserId(null);
                copyUserComment.setUsername(null);
                copyUserComment.setCreatedDate(null);
                copyUserComment.setViewedByUser(null);

                q.bind("userComment", SerializationUtils.toDbJson(copyUserComment));
            };
        }
    }
}
