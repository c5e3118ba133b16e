package com.ralravia.automate.utils.models.api.dataset;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

/**
 * Connection settings of an Azure storage account. Two accounts are equal when url, name and key
 * are all equal.
 */
public class AzureStorageAccount implements Serializable, Cloneable {
    @Schema(description = "Account URL", example = "https://account.blob.core.windows.net")
    private String accountUrl;
    @Schema(description = "Account Name", example = "account")
    private String accountName;
    @Schema(description = "Account Key")
    private String accountKey;

    @Override
    public AzureStorageAccount clone() {
        try {
            // A field-by-field copy is enough because all three fields are Strings.
            return (AzureStorageAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while this class implements Cloneable.
            return null;
        }
    }

    public String getAccountUrl() {
        return accountUrl;
    }

    public void setAccountUrl(String accountUrl) {
        this.accountUrl = accountUrl;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing classes, not using instanceof, means a subclass instance never equals an
        // instance of this class.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AzureStorageAccount other = (AzureStorageAccount) obj;
        return Objects.equals(accountUrl, other.accountUrl) && Objects.equals(accountName, other.accountName) && Objects.equals(accountKey, other.accountKey);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal accounts always hash alike.
        return Objects.hash(accountUrl, accountName, accountKey);
    }
}
