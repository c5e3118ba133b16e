/*
 * JDBI parameter annotation whose binder stores a licence model as its id plus a JSON details
 * string. The JSON is made from a clone whose status is cleared and whose licence key, when
 * credentials are present, is replaced by its encrypted form, so status is not persisted and the
 * key is written encrypted.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.services.Credentials;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.Encryptor;

import java.io.IOException;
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

@SqlStatementCustomizingAnnotation(BindRampivaLicence.RampivaLicenceBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindRampivaLicence {

    class RampivaLicenceBinder implements SqlStatementCustomizerFactory {

        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RampivaLicenceBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                AutomateLicenceModel arg = (AutomateLicenceModel) obj;
                q.bind("id", arg.getId());
                AutomateLicenceModel copyModel = null;
                // All changes below are made on the clone; the id is bound from the argument
                // before the clone is taken.
                copyModel = arg.clone();
                copyModel.setStatus(null);
                // Models without credentials are serialized with no key encryption step.
                if (copyModel.getCredentials() != null) {
                    try {
                        Credentials credentials = copyModel.getCredentials();
                        String decryptedKey = credentials.getLicenseKey();
                        // Uses the shared user-level Encryptor rather than a per-label IdEncryptor
                        // as the other binders in this package do.
                        String encryptedKey = Encryptor.getUserInstance().encrypt(decryptedKey);
                        credentials.setLicenseKey(encryptedKey);
                    } catch (IOException e) {
                        LOGGER.error("Cannot encrypt Automate access key", e);
                    }
                }
                q.bind("details", SerializationUtils.toDbJson(copyModel));
            };
        }
    }
}
