package com.ralravia.automate.scheduler.utils;

import com.azure.core.management.AzureEnvironment;
import com.ralravia.automate.scheduler.SchedulerApplication;

/**
 * The Azure clouds the Scheduler can sign in to and manage resources in, by display name.
 */
public enum AzureEnv {
    /**
     * The display names are what toString returns and what resolveEnvironmentFromName matches.
     * Renaming one stops names that used the old text from resolving to it.
     */
    AZURE("Azure", AzureEnvironment.AZURE),
    AZURE_CHINA("Azure China", AzureEnvironment.AZURE_CHINA),
    AZURE_US_GOVERNMENT("Azure US Government", AzureEnvironment.AZURE_US_GOVERNMENT),
    AZURE_GERMANY("Azure Germany", AzureEnvironment.AZURE_GERMANY);

    private final String displayName;
    private final AzureEnvironment azureEnvironment;

    AzureEnv(String displayName, AzureEnvironment azureEnvironment) {
        this.displayName = displayName;
        this.azureEnvironment = azureEnvironment;
    }

    public AzureEnvironment getAzureEnvironment() {
        return azureEnvironment;
    }

    /**
     * The sign-in (Active Directory) endpoint of this cloud, without a trailing slash.
     */
    public String getAuthorityUrl() {
        return cloudUrl(azureEnvironment.getActiveDirectoryEndpoint());
    }

    /**
     * The Microsoft Graph endpoint of this cloud, without a trailing slash.
     */
    public String getGraphUrl() {
        return cloudUrl(azureEnvironment.getMicrosoftGraphEndpoint());
    }

    /**
     * The Scheduler's microsoftCloudUrl setting when it is set, in place of the cloud's host.
     */
    private static String cloudUrl(String url) {
        // The instance is null-checked, so without an application or a configuration the cloud's
        // own endpoint is used.
        SchedulerApplication schedulerApplication = SchedulerApplication.getInstance();
        if (schedulerApplication != null && schedulerApplication.getConfiguration() != null
                && schedulerApplication.getConfiguration().getMicrosoftCloudUrl() != null) {
            // The setting replaces the whole endpoint. The authority URL and the Graph URL both
            // become this one value.
            return trimSlash(schedulerApplication.getConfiguration().getMicrosoftCloudUrl());
        }
        return trimSlash(url);
    }

    private static String trimSlash(String url) {
        // Only one trailing slash is removed. For example, "x//" becomes "x/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
