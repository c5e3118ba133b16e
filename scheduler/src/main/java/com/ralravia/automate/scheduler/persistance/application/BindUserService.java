/*
 * Binds a UserService configuration for JDBI: id and userServiceType go out as scalars, and a
 * clone with id, type and status cleared is serialized into the config JSON. Before serialization,
 * the clone's credential field is encrypted for each handled subtype: the OidcUserService client
 * secret, the RelativityUserImpersonationService secret, the MicrosoftUserService refresh token,
 * and the UmsUserService and LdapUserService service account passwords. Encryption uses the
 * encryptor held by the SchedulerApplication instance, so that instance must be reachable whenever
 * a statement binds this parameter.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.RelativityUserImpersonationService;
import com.ralravia.automate.utils.models.internal.user.UmsUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;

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

/**
 * Converts an UserService into a JDBI placeholder
 */
@SqlStatementCustomizingAnnotation(BindUserService.UserServiceBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindUserService {
    class UserServiceBinder implements SqlStatementCustomizerFactory {
        /**
         * Receives encryption failures; these are logged and not rethrown, so the statement still
         * runs.
         */
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlStatementCustomizerFactory.class);

        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                                                                  Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                UserService arg = (UserService) obj;
                q.bind("id", arg.getId());
                q.bind("userServiceType", arg.getUserServiceType());

                // id and userServiceType are already bound on their own, and status is cleared so
                // it is not written into config at all.
                UserService copyConfig = arg.clone();
                copyConfig.setId(null);
                copyConfig.setUserServiceType(null);
                copyConfig.setStatus(null);

                // Each subtype check is a separate if rather than else-if, so an object that is an
                // instance of more than one of these types has every matching credential
                // processed.
                if (copyConfig instanceof OidcUserService) {
                    OidcUserService copyOidcConfig = (OidcUserService) copyConfig;

                    String clientSecret = copyOidcConfig.getClientSecret();
                    String encryptedClientSecret = null;
                    // A null, empty or whitespace-only secret is not encrypted; for example "  "
                    // trims to "" and the stored secret becomes null.
                    if (clientSecret != null && !clientSecret.trim().equals("")) {
                        try {
                            encryptedClientSecret = SchedulerApplication.getInstance().getEncryptor()
                                    .encrypt(clientSecret);

                        } catch (IOException e) {
                            // On IOException the service name and cause are logged and
                            // encryptedClientSecret stays null, so the row is written without a
                            // client secret rather than failing.
                            LOGGER.error(
                                    "Cannot encrypt OIDC Authentication Service clientSecret for: " + copyConfig.getName(),
                                    e);
                        }
                    }
                    // The plain secret on the clone is overwritten in every case, with the
                    // ciphertext or with null, so the plain value is not serialized.
                    copyOidcConfig.setClientSecret(encryptedClientSecret);
                }

                if (copyConfig instanceof RelativityUserImpersonationService) {
                    RelativityUserImpersonationService copyRelativityUserImpersonationConfig = (RelativityUserImpersonationService) copyConfig;

                    // Same encrypt-or-null rule as the OIDC branch, applied through getSecret and
                    // setSecret.
                    String clientSecret = copyRelativityUserImpersonationConfig.getSecret();
                    String encryptedClientSecret = null;
                    if (clientSecret != null && !clientSecret.trim().equals("")) {
                        try {
                            encryptedClientSecret = SchedulerApplication.getInstance().getEncryptor()
                                    .encrypt(clientSecret);

                        } catch (IOException e) {
                            LOGGER.error("Cannot encrypt secret for: " + copyConfig.getName(), e);
                        }
                    }
                    copyRelativityUserImpersonationConfig.setSecret(encryptedClientSecret);
                }

                if (copyConfig instanceof MicrosoftUserService) {
                    MicrosoftUserService copyMicrosoftConfig = (MicrosoftUserService) copyConfig;

                    // The refresh token follows the same pattern: blank or null becomes null, and
                    // an encryption failure is logged and also yields null.
                    String refreshToken = copyMicrosoftConfig.getRefreshToken();
                    String encryptedRefreshToken = null;
                    if (refreshToken != null && !refreshToken.trim().equals("")) {
                        try {
                            encryptedRefreshToken = SchedulerApplication.getInstance().getEncryptor()
                                    .encrypt(refreshToken);

                        } catch (IOException e) {
                            LOGGER.error(
                                    "Cannot encrypt Microsoft Authentication Service refreshToken for: " + copyConfig.getName(),
                                    e);
                        }
                    }
                    copyMicrosoftConfig.setRefreshToken(encryptedRefreshToken);
                }

                if (copyConfig instanceof UmsUserService) {
                    UmsUserService copyUmsUserService = (UmsUserService) copyConfig;

                    // The service account password uses the same steps; only a non-blank value is
                    // encrypted.
                    String serviceAccountPassword = copyUmsUserService.getServiceAccountPassword();
                    String encryptedServiceAccountPassword = null;
                    if (serviceAccountPassword != null && !serviceAccountPassword.trim().equals("")) {
                        try {
                            encryptedServiceAccountPassword = SchedulerApplication.getInstance().getEncryptor()
                                    .encrypt(serviceAccountPassword);

                        } catch (IOException e) {
                            LOGGER.error(
                                    "Cannot encrypt Authentication Service serviceAccountPassword for: " + copyConfig.getName(),
                                    e);
                        }
                    }
                    copyUmsUserService.setServiceAccountPassword(encryptedServiceAccountPassword);
                }

                if (copyConfig instanceof LdapUserService) {
                    LdapUserService copyLdapUserService = (LdapUserService) copyConfig;

                    // Identical handling for the LDAP service account password.
                    String serviceAccountPassword = copyLdapUserService.getServiceAccountPassword();
                    String encryptedServiceAccountPassword = null;
                    if (serviceAccountPassword != null && !serviceAccountPassword.trim().equals("")) {
                        try {
                            encryptedServiceAccountPassword = SchedulerApplication.getInstance().getEncryptor()
                                    .encrypt(serviceAccountPassword);

                        } catch (IOException e) {
                            LOGGER.error(
                                    "Cannot encrypt Authentication Service serviceAccountPassword for: " + copyConfig.getName(),
                                    e);
                        }
                    }
                    copyLdapUserService.setServiceAccountPassword(encryptedServiceAccountPassword);
                }

                // config therefore carries credential fields as produced by the encryptor, or
                // null, never the values read from arg.
                q.bind("config", SerializationUtils.toDbJson(copyConfig));
            };
        }
    }
}
