package com.ralravia.automate.scheduler.utils;

import com.azure.storage.blob.BlobServiceAsyncClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.ralravia.automate.utils.models.api.dataset.AzureStorageAccount;

/**
 * Builds Blob service clients for the Azure storage accounts of data repositories, signed with the
 * account's shared key.
 */
public class AzureStorageAccountUtils {

    /**
     * The instance holds no state. Every call builds a new client, and no client is cached.
     */
    private static final AzureStorageAccountUtils INSTANCE = new AzureStorageAccountUtils();

    public static AzureStorageAccountUtils getInstance() {
        return INSTANCE;
    }

    public BlobServiceClient getBlobServiceClient(AzureStorageAccount azureStorageAccount) {
        return getBuilder(azureStorageAccount).buildClient();
    }

    public BlobServiceAsyncClient getBlobServiceAsyncClient(AzureStorageAccount azureStorageAccount) {
        return getBuilder(azureStorageAccount).buildAsyncClient();
    }

    private BlobServiceClientBuilder getBuilder(AzureStorageAccount azureStorageAccount) {
        // The account name, key and URL must all belong to the same account, since the shared key
        // signs requests sent to that endpoint.
        return new BlobServiceClientBuilder()
                .endpoint(azureStorageAccount.getAccountUrl())
                .credential(new StorageSharedKeyCredential(azureStorageAccount.getAccountName(), azureStorageAccount.getAccountKey()));
    }
}
