/*
 * Builds a ResourcePoolModel from a row that stores each setting in its own column. The common
 * columns fill the pool itself. For AWS and Azure pools a CloudResourcePoolSettings is built and
 * attached, and an AWS or Azure settings object is nested inside it. Encrypted secrets are
 * decrypted through the application's shared encryptor, and JSON array columns are parsed into
 * sets. Pools of any other type come back with no cloud settings.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.resourcepool.InstanceIdleAction;
import com.ralravia.automate.utils.models.api.resourcepool.Type;
import com.ralravia.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ResourcePoolLegacyMapper implements RowMapper<ResourcePoolModel> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolLegacyMapper.class);

    @Override
    public ResourcePoolModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        ResourcePoolModel resourcePool = new ResourcePoolModel();
        resourcePool.setId(resultSet.getString("id"));
        resourcePool.setName(resultSet.getString("name"));
        resourcePool.setDescription(resultSet.getString("description"));
        // Type.valueOf throws when the column holds a name outside the Type enum, so every row
        // must carry a valid type before anything else is mapped.
        resourcePool.setType(Type.valueOf(resultSet.getString("type")));
        resourcePool.setActive(resultSet.getBoolean("active"));
        resourcePool.setReferenceId(resultSet.getString("referenceId"));

        // Cloud settings are built only for AWS and Azure; any other type goes straight to the
        // return with its cloud settings left unset.
        if (resourcePool.getType().equals(Type.AWS) || resourcePool.getType().equals(Type.AZURE)) {
            CloudResourcePoolSettings cloudSettingsModel = new CloudResourcePoolSettings();
            cloudSettingsModel.setNuixLicenceSourceId(resultSet.getString("nuixLicenceSourceId"));
            // getInt returns 0 for a SQL NULL, so a missing worker count becomes 0 rather than
            // causing a failure.
            cloudSettingsModel.setTargetNuixWorkers(resultSet.getInt("targetNuixWorkers"));
            cloudSettingsModel.setUseRemoteEngines(resultSet.getBoolean("useRemoteEngines"));
            cloudSettingsModel.setRemoteNoIdleDuringJob(resultSet.getBoolean("remoteNoIdleDuringJob"));
            cloudSettingsModel.setRemoteNoIdleBeforeFirstJob(resultSet.getBoolean("remoteNoIdleBeforeFirstJob"));
            cloudSettingsModel.setRemoteNuixLicenceSourceId(resultSet.getString("remoteNuixLicenceSourceId"));
            cloudSettingsModel.setRemoteTargetNuixWorkers(resultSet.getInt("remoteTargetNuixWorkers"));
            // The column is read as a string first because getInt cannot tell NULL from 0. When
            // the value is NULL or empty, the minimum falls back to the target already read above.
            // For example, a NULL minimum with a target of 4 gives a minimum of 4.
            String minNuixWorkersName = resultSet.getString("minNuixWorkers");
            if (minNuixWorkersName == null || minNuixWorkersName.length() == 0) {
                cloudSettingsModel.setMinNuixWorkers(cloudSettingsModel.getTargetNuixWorkers());
            } else {
                cloudSettingsModel.setMinNuixWorkers(resultSet.getInt("minNuixWorkers"));
            }
            String remoteMinNuixWorkersName = resultSet.getString("remoteMinNuixWorkers");
            // The remote pair uses the same fallback, taking the remote target read above, so the
            // remote target must be set before this step.
            if (remoteMinNuixWorkersName == null || remoteMinNuixWorkersName.length() == 0) {
                cloudSettingsModel.setRemoteMinNuixWorkers(cloudSettingsModel.getRemoteTargetNuixWorkers());
            } else {
                cloudSettingsModel.setRemoteMinNuixWorkers(resultSet.getInt("remoteMinNuixWorkers"));
            }
            // The column holds a JSON array, which is parsed as a raw Set and passed through
            // FormattingUtils.normalizeCertificateFingerprints before it is stored.
            cloudSettingsModel.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(SerializationUtils
                    .fromJson(resultSet.getString("whitelistedCertFingerprints"), Set.class)));
            // Attaching the settings before the remaining fields are filled works because the pool
            // holds this same object, so the later setters still reach it.
            resourcePool.setCloudSettings(cloudSettingsModel);
            cloudSettingsModel.setForceIdleActionBetweenJobs(resultSet.getBoolean("forceIdleActionBetweenJobs"));
            // The idle action is left unset when the column is NULL; a name outside
            // InstanceIdleAction would make valueOf throw.
            if (resultSet.getString("instanceIdleAction") != null) {
                cloudSettingsModel.setInstanceIdleAction(InstanceIdleAction
                        .valueOf(resultSet.getString("instanceIdleAction")));
            }
            if (resourcePool.getType().equals(Type.AWS)) {
                AwsResourcePoolSettings awsSettingsModel = new AwsResourcePoolSettings();
                cloudSettingsModel.setAwsSettings(awsSettingsModel);
                awsSettingsModel.setAccessKey(resultSet.getString("awsAccessKey"));
                // If decryption fails, the error is logged and the secret key is never set, so
                // mapping still finishes without it.
                try {
                    awsSettingsModel.setSecretKey(
                            SchedulerApplication.getInstance().getEncryptor().decrypt(resultSet.getString("awsSecretKey")));
                } catch (IOException e) {
                    LOGGER.error("Cannot decrypt AWS Resource Pool Secret", e);
                }
                // The region is written only when the column is present, so a NULL leaves whatever
                // region the new settings object starts with.
                if (resultSet.getString("awsRegion") != null) {
                    awsSettingsModel.setRegion(resultSet.getString("awsRegion"));
                }
                awsSettingsModel.setInstanceIds(SerializationUtils
                        .fromJson(resultSet.getString("awsInstanceIds"), Set.class));
                awsSettingsModel.setTagName(resultSet.getString("awsTagName"));
                awsSettingsModel.setTagValue(resultSet.getString("awsTagValue"));
                awsSettingsModel.setLaunchTemplateId(resultSet.getString("awsLaunchTemplateId"));
                awsSettingsModel.setMaxConcurrentInstances(resultSet.getInt("awsMaxConcurrentInstances"));

                // The remote AWS settings receive only instance, tag, launch template and
                // concurrency fields; no access key, secret or region is read for them.
                AwsResourcePoolSettings remoteAwsSettingsModel = new AwsResourcePoolSettings();
                cloudSettingsModel.setRemoteAwsSettings(remoteAwsSettingsModel);
                remoteAwsSettingsModel.setInstanceIds(SerializationUtils
                        .fromJson(resultSet.getString("remoteAwsInstanceIds"), Set.class));
                remoteAwsSettingsModel.setTagName(resultSet.getString("remoteAwsTagName"));
                remoteAwsSettingsModel.setTagValue(resultSet.getString("remoteAwsTagValue"));
                remoteAwsSettingsModel.setLaunchTemplateId(resultSet.getString("remoteAwsLaunchTemplateId"));
                remoteAwsSettingsModel.setMaxConcurrentInstances(resultSet.getInt("remoteAwsMaxConcurrentInstances"));
                // The remote idle action is read only inside the AWS branch, so Azure pools never
                // get one from this mapper.
                if (resultSet.getString("remoteInstanceIdleAction") != null) {
                    cloudSettingsModel.setRemoteInstanceIdleAction(InstanceIdleAction
                            .valueOf(resultSet.getString("remoteInstanceIdleAction")));
                }
            }

            // Azure pools get a single settings object, with no remote counterpart built here.
            if (resourcePool.getType().equals(Type.AZURE)) {
                AzureResourcePoolSettings azureSettingsModel = new AzureResourcePoolSettings();
                cloudSettingsModel.setAzureSettings(azureSettingsModel);
                azureSettingsModel.setAppId(resultSet.getString("azureAppId"));
                azureSettingsModel.setTenant(resultSet.getString("azureTenant"));
                // As with the AWS secret, a failed decryption is logged and leaves the key unset
                // while the rest of the row is still mapped.
                try {
                    azureSettingsModel.setKey(
                            SchedulerApplication.getInstance().getEncryptor().decrypt(resultSet.getString("azureKey")));
                } catch (IOException e) {
                    LOGGER.error("Cannot decrypt Azure Resource Pool Key", e);
                }
                azureSettingsModel.setSubscriptionId(resultSet.getString("azureSubscriptionId"));
                azureSettingsModel.setVmNames(SerializationUtils
                        .fromJson(resultSet.getString("azureVmNames"), Set.class));
            }
        }

        return resourcePool;
    }
}
