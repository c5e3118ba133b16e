/*
 * Turns a ResourcePoolModel argument into named SQL parameters, storing its cloud and
 * auto-registration settings as JSON with secret fields encrypted. Jdbi finds ResourcePoolBinder
 * through the meta-annotation and runs its customizer on each execution. Scalar fields are bound
 * directly. The cloud settings pass through the copy constructor, have their secrets replaced with
 * output of the encryptor from SchedulerApplication, and are serialized with
 * SerializationUtils.toDbJson. A new ResourcePoolAdditionalSettings object bundles the
 * auto-registration flag with an encrypted copy of its settings. The encryptor is fetched at bind
 * time, not when the customizer is created.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.resourcepool.AutoRegistrationSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolAdditionalSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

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

@SqlStatementCustomizingAnnotation(BindResourcePool.ResourcePoolBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindResourcePool {

    static class ResourcePoolBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                Method method, Parameter param, int index, Type paramType) {
            // Runs once per statement execution and expects obj to be a ResourcePoolModel.
            // getType() must be non-null, because name() is called on it so that the enum
            // constant's name is bound as a string.
            return (q, obj) -> {
                ResourcePoolModel arg = (ResourcePoolModel) obj;
                q.bind("id", arg.getId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("active", arg.getActive());
                q.bind("type", arg.getType().name());
                q.bind("referenceId", arg.getReferenceId());

                CloudResourcePoolSettings cloudSettings = arg.getCloudSettings();
                if (cloudSettings != null) {
                    // Encryption is applied to the object returned by the copy constructor, so the
                    // secrets written into the JSON come from this instance. Each IOException
                    // below is logged and the field is blanked rather than letting the bind fail.
                    cloudSettings = new CloudResourcePoolSettings(cloudSettings);

                    AzureResourcePoolSettings azureSettingsModel = cloudSettings.getAzureSettings();
                    if (azureSettingsModel != null) {
                        try {
                            azureSettingsModel.setKey(
                                    SchedulerApplication.getInstance().getEncryptor().encrypt(azureSettingsModel.getKey()));
                        } catch (IOException e) {
                            // On failure the copy's key is emptied, so the plain key is not
                            // serialized.
                            azureSettingsModel.setKey("");
                            LOGGER.error("Cannot encrypt Azure Resource Pool Key", e);
                        }
                        try {
                            // The custom VM password is encrypted in its own try block, so a
                            // failure on the key does not stop this field from being encrypted,
                            // and the reverse holds too.
                            azureSettingsModel.setCustomVmPassword(SchedulerApplication.getInstance().getEncryptor()
                                    .encrypt(azureSettingsModel.getCustomVmPassword()));
                        } catch (IOException e) {
                            azureSettingsModel.setCustomVmPassword("");
                            LOGGER.error("Cannot encrypt Azure Resource Pool Custom VM Password", e);
                        }
                    }

                    // The remote Azure settings reuse the same local variable. Only their custom
                    // VM password is encrypted here, not their key.
                    azureSettingsModel = cloudSettings.getRemoteAzureSettings();
                    if (azureSettingsModel != null) {
                        try {
                            azureSettingsModel.setCustomVmPassword(SchedulerApplication.getInstance().getEncryptor()
                                    .encrypt(azureSettingsModel.getCustomVmPassword()));
                        } catch (IOException e) {
                            azureSettingsModel.setCustomVmPassword("");
                            LOGGER.error("Cannot encrypt Azure Resource Pool Custom VM Password", e);
                        }
                    }

                    // For AWS only the secret key is encrypted; the other AWS fields go into the
                    // JSON as they are.
                    AwsResourcePoolSettings awsResourceSettingsModel = cloudSettings.getAwsSettings();
                    if (awsResourceSettingsModel != null) {
                        try {
                            awsResourceSettingsModel.setSecretKey(SchedulerApplication.getInstance().getEncryptor()
                                    .encrypt(awsResourceSettingsModel.getSecretKey()));
                        } catch (IOException e) {
                            awsResourceSettingsModel.setSecretKey("");
                            LOGGER.error("Cannot encrypt AWS Resource Pool Secret Key", e);
                        }
                    }
                }
                // Runs whether or not cloudSettings was null, so the cloudSettings parameter is
                // always bound. With null, the bound value is whatever toDbJson returns for null.
                q.bind("cloudSettings", SerializationUtils.toDbJson(cloudSettings));

                // A fresh ResourcePoolAdditionalSettings is built on every bind, so the
                // additionalSettings JSON holds only the auto-registration flag and the settings
                // set below.
                ResourcePoolAdditionalSettings additionalSettings = new ResourcePoolAdditionalSettings();
                additionalSettings.setAutoRegistrationEnabled(arg.getAutoRegistrationEnabled());
                AutoRegistrationSettings autoRegistrationSettings = arg.getAutoRegistrationSettings();
                if (autoRegistrationSettings != null) {
                    // The access key is encrypted on the copy made here and only when it is
                    // non-null. A null key stays null in the JSON, and an IOException leaves an
                    // empty string in its place.
                    AutoRegistrationSettings updatedAutoRegistrationSettings = new AutoRegistrationSettings(autoRegistrationSettings);
                    additionalSettings.setSelfRegistrationSettings(updatedAutoRegistrationSettings);
                    if (updatedAutoRegistrationSettings.getAccessKey() != null) {
                        try {
                            updatedAutoRegistrationSettings.setAccessKey(SchedulerApplication.getInstance().getEncryptor().encrypt(updatedAutoRegistrationSettings.getAccessKey()));
                        } catch (IOException e) {
                            updatedAutoRegistrationSettings.setAccessKey("");
                            LOGGER.error("Cannot encrypt self-registration access key", e);
                        }
                    }
                }
                q.bind("additionalSettings", SerializationUtils.toDbJson(additionalSettings));
            };
        }

    }
}
