/*
 * Jdbi parameter annotation that persists a ThirdPartyUserCredential with its secrets encrypted.
 * The customizer clones the argument and nulls the fields that are bound separately. On the clone
 * it encrypts the token, refresh token, password and every properties value, and for a
 * PurviewUserCredential also the download credential's tokens. It then binds the scalar parameters
 * from the original argument and the clone as JSON. Both encrypt helpers fetch the encryptor from
 * SchedulerApplication on each call and log any IOException instead of rethrowing it.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewDownloadUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

@SqlStatementCustomizingAnnotation(BindThirdPartyUserCredential.UserCredentialBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindThirdPartyUserCredential {

    static class UserCredentialBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserCredentialBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                ThirdPartyUserCredential arg = (ThirdPartyUserCredential) obj;
                // Service id, scope and user id are cleared on the clone but still bound from arg
                // below, so their values reach the SQL as separate parameters rather than through
                // the JSON.
                ThirdPartyUserCredential copyCredential = arg.clone();
                copyCredential.setThirdPartyServiceId(null);
                copyCredential.setAuthenticationScope(null);
                copyCredential.setUserId(null);
                copyCredential.setToken(encrypt(copyCredential.getToken()));
                copyCredential.setRefreshToken(encrypt(copyCredential.getRefreshToken()));
                copyCredential.setPassword(encrypt(copyCredential.getPassword()));
                copyCredential.setProperties(encrypt(copyCredential.getProperties()));

                // Only a Purview credential carries a download credential. Its token and refresh
                // token go through the same String encrypt helper and are set in place on the
                // object the clone returns.
                if (copyCredential instanceof PurviewUserCredential) {
                    PurviewUserCredential purviewUserCredential = (PurviewUserCredential) copyCredential;
                    PurviewDownloadUserCredential downloadUserCredential = purviewUserCredential.getDownloadUserCredential();
                    if (downloadUserCredential != null) {
                        downloadUserCredential.setToken(encrypt(downloadUserCredential.getToken()));
                        downloadUserCredential.setRefreshToken(encrypt(downloadUserCredential.getRefreshToken()));
                    }
                }

                q.bind("id", arg.getId());
                q.bind("thirdPartyServiceId", arg.getThirdPartyServiceId());
                q.bind("scope", arg.getAuthenticationScope());
                q.bind("userId", arg.getUserId());
                q.bind("stale", arg.getStale());
                q.bind("credential", SerializationUtils.toDbJson(copyCredential));
            };
        }

        /**
         * Returns the encrypted text, or null in three cases: null input, blank input such as
         * three spaces, or an IOException from the encryptor, which is logged. So a blank token
         * ends up null, and a failed encryption stores null rather than the plain value.
         */
        private String encrypt(String value) {
            if (value != null && !value.trim().isEmpty()) {
                try {
                    return SchedulerApplication.getInstance().getEncryptor().encrypt(value);
                } catch (IOException e) {
                    LOGGER.error("Error during encryption", e);
                }
            }
            return null;
        }

        /**
         * Encrypts each value under its original key into a new HashMap. Null input gives null and
         * an empty map gives an empty map. An entry whose encryption throws IOException is logged
         * and left out, so two entries with one failure yield a one-entry map. Unlike the String
         * overload, values are not checked for null or blank first.
         */
        private Map<String, String> encrypt(Map<String, String> map) {
            Map<String, String> result = new HashMap<>();
            if (map != null) {
                for (String key : map.keySet()) {
                    String value = map.get(key);

                    try {
                        result.put(key, SchedulerApplication.getInstance().getEncryptor().encrypt(value));
                    } catch (IOException e) {
                        LOGGER.error("Error during encryption", e);
                    }
                }
            } else {
                return null;
            }
            return result;
        }
    }
}
