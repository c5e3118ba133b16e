/*
 * Turns an EccProfileModel method argument into named JDBI bindings when a SQL object method
 * parameter carries @BindEccProfile. JDBI reads the factory class from the meta-annotation, calls
 * createForParameter, and applies the returned customizer with the statement and the argument
 * value. Id, name, description, server URL and username go to their own named parameters, and the
 * password is bound after encryption with the application's encryptor. The other fields are
 * serialized as JSON into adSettings, and the remote agent password inside that JSON is also
 * encrypted.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.ecc.EccProfileModel;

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

@SqlStatementCustomizingAnnotation(BindEccProfile.EccProfileBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindEccProfile {
    class EccProfileBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccProfileBinder.class);

        /**
         * The annotation, method and parameter details are not used, so the returned customizer
         * behaves the same for every annotated parameter.
         */
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, arg) -> {
                // A null argument passes the cast but fails with NullPointerException at the first
                // getter; an argument of another type fails with ClassCastException.
                EccProfileModel eccProfile = (EccProfileModel) arg;

                q.bind("id",eccProfile.getId());
                q.bind("name",eccProfile.getName());
                q.bind("description",eccProfile.getDescription());
                q.bind("serverUrl",eccProfile.getServerUrl());
                q.bind("username",eccProfile.getUsername());
                try {
                    // The encryptor is taken from the application singleton at bind time; on
                    // IOException an empty string is bound instead, and the statement still runs.
                    q.bind("password", SchedulerApplication.getInstance().getEncryptor().encrypt(eccProfile.getPassword()));
                } catch (IOException e) {
                    q.bind("password", "");
                    LOGGER.error("Cannot ECC Profile password", e);
                }
                q.bind("whitelistedCertFingerprints", SerializationUtils.toDbJson(eccProfile.getWhitelistedCertFingerprints()));
                // Fields with their own parameters are set to null on the clone, and so are status
                // and version, so the adSettings JSON carries only the remaining settings.
                EccProfileModel adSettingsModel = eccProfile.clone();
                adSettingsModel.setId(null);
                adSettingsModel.setName(null);
                adSettingsModel.setDescription(null);
                adSettingsModel.setServerUrl(null);
                adSettingsModel.setUsername(null);
                adSettingsModel.setPassword(null);
                adSettingsModel.setWhitelistedCertFingerprints(null);
                adSettingsModel.setStatus(null);
                adSettingsModel.setVersion(null);
                // If encryption fails here the clone's remote agent password is set to an empty
                // string, so adSettings is still written but with no usable remote agent password.
                try {
                    adSettingsModel.setRemoteAgentPassword(SchedulerApplication.getInstance().getEncryptor().encrypt(eccProfile.getRemoteAgentPassword()));
                } catch (IOException e) {
                    adSettingsModel.setRemoteAgentPassword("");
                    LOGGER.error("Cannot ECC Profile password", e);
                }
                q.bind("adSettings", SerializationUtils.toDbJson(adSettingsModel));
            };
        }
    }
}
