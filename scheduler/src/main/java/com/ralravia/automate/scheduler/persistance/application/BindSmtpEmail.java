/*
 * Jdbi parameter annotation that splits an SmtpEmail into individually bound parameters and a JSON
 * remainder. The customizer binds the scalar fields directly and then clones the email. It clears
 * on the clone every field already bound, plus the user permissions, and serializes the clone into
 * the email parameter.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.smtp.EmailState;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;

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

@SqlStatementCustomizingAnnotation(BindSmtpEmail.SmtpEmailBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindSmtpEmail {

    static class SmtpEmailBinder implements SqlStatementCustomizerFactory {

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                SmtpEmail arg = (SmtpEmail) obj;
                q.bind("id", arg.getId());
                q.bind("initiatorId", arg.getInitiatorId());
                q.bind("smtpServerId", arg.getSmtpServerId());
                // getType() must be non-null, since name() is called on it to bind the enum
                // constant's name.
                q.bind("type", arg.getType().name());
                q.bind("state", arg.getState());
                q.bind("to", arg.getTo());
                q.bind("createdDate", arg.getCreatedDate());
                q.bind("sentDate", arg.getSentDate());

                // The setters below act on the clone, so arg, which supplied the bindings above,
                // is not touched by them.
                SmtpEmail copyEmail = arg.clone();
                copyEmail.setId(null);
                copyEmail.setInitiatorId(null);
                copyEmail.setSmtpServerId(null);
                copyEmail.setType(null);
                copyEmail.setState(null);
                copyEmail.setTo(null);
                copyEmail.setCreatedDate(null);
                copyEmail.setSentDate(null);
                copyEmail.setUserPermissions(null);

                // Message body, workflow log, report path and attachments are kept only for
                // PENDING or ERROR emails. For any other state, including a null state, which also
                // passes both inequality tests, they are dropped before serialization.
                if (arg.getState() != EmailState.PENDING && arg.getState() != EmailState.ERROR) {
                    copyEmail.setMessage(null);
                    copyEmail.setWorkflowLog(null);
                    copyEmail.setReportFilePath(null);
                    copyEmail.setAdditionalAttachments(null);
                }
                q.bind("email", SerializationUtils.toDbJson(copyEmail));
            };
        }
    }
}
