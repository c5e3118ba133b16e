/*
 * Builds a ResourcePoolModel from a row whose cloud and additional settings are stored as JSON
 * columns instead of one column per field. After parsing, the secrets inside those objects are
 * still encrypted. Each one is decrypted in place through the application's encryptor before the
 * objects are attached to the pool.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.resourcepool.Type;
import com.ralravia.automate.utils.models.internal.resourcepool.AutoRegistrationSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolAdditionalSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ResourcePoolMapper implements RowMapper<ResourcePoolModel> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolMapper.class);

    @Override
    public ResourcePoolModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        ResourcePoolModel resourcePool = new ResourcePoolModel();
        resourcePool.setId(resultSet.getString("id"));
        resourcePool.setName(resultSet.getString("name"));
        resourcePool.setDescription(resultSet.getString("description"));
        // Type.valueOf throws on a name outside the Type enum, so the type column must hold a
        // valid name.
        resourcePool.setType(Type.valueOf(resultSet.getString("type")));
        resourcePool.setActive(resultSet.getBoolean("active"));
        resourcePool.setReferenceId(resultSet.getString("referenceId"));
        CloudResourcePoolSettings cloudSettingsModel = SerializationUtils.fromJson(resultSet.getString("cloudSettings"), CloudResourcePoolSettings.class);
        // A null result means the pool gets no cloud settings; the rest of the row is still
        // mapped.
        if (cloudSettingsModel != null) {
            AzureResourcePoolSettings azureSettingsModel = cloudSettingsModel.getAzureSettings();
            if (azureSettingsModel != null) {
                // Each secret is decrypted in its own try block so that one failure does not stop
                // the others. The setter runs only after decrypt returns, so a field that fails to
                // decrypt keeps its encrypted value.
                try {
                    azureSettingsModel.setKey(SchedulerApplication.getInstance().getEncryptor().decrypt(azureSettingsModel.getKey()));
                } catch (IOException e) {
                    LOGGER.error("Cannot decrypt Azure Resource Pool Key", e);
                }
                try {
                    azureSettingsModel.setCustomVmPassword(SchedulerApplication.getInstance().getEncryptor()
                            .decrypt(azureSettingsModel.getCustomVmPassword()));
                } catch (IOException e) {
                    LOGGER.error("Cannot decrypt Azure Resource Pool Custom VM Password", e);
                }
            }
            // The same variable is reused for the remote Azure settings, where only the custom VM
            // password is decrypted and no key is touched.
            azureSettingsModel = cloudSettingsModel.getRemoteAzureSettings();
            if (azureSettingsModel != null) {
                try {
                    azureSettingsModel.setCustomVmPassword(SchedulerApplication.getInstance().getEncryptor()
                            .decrypt(azureSettingsModel.getCustomVmPassword()));
                } catch (IOException e) {
                    LOGGER.error("Cannot decrypt Azure Resource Pool Custom VM Password", e);
                }
            }
            // A secret is decrypted only for the primary AWS settings; any remote AWS settings in
            // the JSON are left exactly as parsed.
            AwsResourcePoolSettings awsResourceSettingsModel = cloudSettingsModel.getAwsSettings();
            if (awsResourceSettingsModel != null) {
                try {
                    awsResourceSettingsModel.setSecretKey(SchedulerApplication.getInstance().getEncryptor()
                            .decrypt(awsResourceSettingsModel.getSecretKey()));
                } catch (IOException e) {
                    LOGGER.error("Cannot decrypt AWS Resource Pool Secret Key", e);
                }
            }
            resourcePool.setCloudSettings(cloudSettingsModel);
        }

        ResourcePoolAdditionalSettings additionalSettings = SerializationUtils.fromJson(resultSet
                .getString("additionalSettings"), ResourcePoolAdditionalSettings.class);
        // Additional settings are optional; without them the auto-registration fields on the pool
        // keep their defaults.
        if (additionalSettings != null) {
            // The JSON's self-registration settings become the pool's auto-registration settings,
            // and the enabled flag is copied alongside them.
            resourcePool.setAutoRegistrationSettings(additionalSettings.getSelfRegistrationSettings());
            resourcePool.setAutoRegistrationEnabled(additionalSettings.getAutoRegistrationEnabled());
            AutoRegistrationSettings autoRegistrationSettings = resourcePool.getAutoRegistrationSettings();
            if (autoRegistrationSettings != null) {
                resourcePool.setAutoRegistrationSettings(autoRegistrationSettings);
                // The access key is decrypted inside the same object the pool now holds, so the
                // pool sees the plain value. On failure the error is logged and the key keeps its
                // encrypted value.
                try {
                    autoRegistrationSettings.setAccessKey(
                            SchedulerApplication.getInstance().getEncryptor().decrypt(autoRegistrationSettings.getAccessKey()));
                } catch (IOException e) {
                    LOGGER.error("Cannot decrypt Resource Pool self-registration access key", e);
                }
            }
        }

        return resourcePool;
    }
}
