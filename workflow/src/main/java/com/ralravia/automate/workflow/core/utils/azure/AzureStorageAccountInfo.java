/*
 * Holds a storage account's API version, SKU name and account kind, read from the headers of a
 * REST response.
 */
package com.ralravia.automate.workflow.core.utils.azure;

import javax.ws.rs.core.MultivaluedMap;

public class AzureStorageAccountInfo {
    private final String version;
    private final String skuName;
    private final String accountKind;

    /**
     * Each header's first value is cast to String, so a missing header leaves its field null and a
     * non-String value throws ClassCastException.
     */
    public AzureStorageAccountInfo(MultivaluedMap<String, Object> headers) {
        this.version = (String) headers.getFirst("x-ms-version");
        this.skuName = (String) headers.getFirst("x-ms-sku-name");
        this.accountKind = (String) headers.getFirst("x-ms-account-kind");
    }
    public String getVersion() {
        return this.version;
    }
    public String getSkuName() {
        return this.skuName;
    }
    public String getAccountKind() {
        return this.accountKind;
    }
}
