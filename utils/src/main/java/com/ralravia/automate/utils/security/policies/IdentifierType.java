/*
 * Fixed set of identifier kinds, each a plain constant annotated with Jackson's @JsonProperty
 * without a value, so each is written and read in JSON under its own name, such as
 * "LDAP_GROUP_DN".
 */
package com.ralravia.automate.utils.security.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum IdentifierType {
    @JsonProperty
    AZURE_GROUP_ID,
    @JsonProperty
    AZURE_USERNAME,
    @JsonProperty
    OIDC_USERNAME,
    @JsonProperty
    OIDC_GROUP,
    @JsonProperty
    LDAP_USERNAME,
    @JsonProperty
    LOGIN_LINK_USERNAME,
    @JsonProperty
    CUSTODIAN,
    @JsonProperty
    LEGAL_HOLD_USERNAME,
    @JsonProperty
    LEGAL_HOLD_USER_ID,
    @JsonProperty
    SYSTEM_USERNAME,
    @JsonProperty
    LDAP_GROUP_DN,
    @JsonProperty
    INTERNAL_USERNAME,
    @JsonProperty
    BUILTIN,
    @JsonProperty
    UMS_ROLE,
    @JsonProperty
    UMS_GROUP,
    @JsonProperty
    UMS_PRIVILEGE,
    @JsonProperty
    UMS_USERNAME,
    @JsonProperty
    RELATIVITY_USER_EMAIL,
    @JsonProperty
    RELATIVITY_USER_ARTIFACT_ID,
    @JsonProperty
    RELATIVITY_GROUP_ID,
    @JsonProperty
    RELATIVITY_GROUP_NAME,
    @JsonProperty
    LIBRARY_ID,
    @JsonProperty
    WORKFLOW_ID,
    @JsonProperty
    CLIENT_ID,
    /**
     * CLIENT_ID_MATTERS is a separate constant from CLIENT_ID; nothing in the enum links the two,
     * and JSON text matching neither name fails to deserialize under Jackson's default settings.
     */
    @JsonProperty
    CLIENT_ID_MATTERS,
    @JsonProperty
    MATTER_ID,
    @JsonProperty
    RESOURCE_POOL_ID,
    @JsonProperty
    EXECUTION_PROFILE_ID,
    @JsonProperty
    NOTIFICATION_RULE_ID,
    @JsonProperty
    NUIX_LICENCE_SOURCE_ID,
    @JsonProperty
    CLIENT_POOL_ID,
    @JsonProperty
    DATA_REPOSITORY_ID,
    @JsonProperty
    SMTP_SERVER_ID,
    @JsonProperty
    USER_SERVICE_ID,
    @JsonProperty
    ECC_PROFILE_ID,
    @JsonProperty
    FILE_LIBRARY_ID,
    @JsonProperty
    NOTICE_TEMPLATE_ID,
    @JsonProperty
    THIRD_PARTY_SERVICE_ID,
    /**
     * LEGAL_HOLD_ID is last, so appending new constants after it keeps ordinal() unchanged for
     * every existing constant.
     */
    @JsonProperty
    LEGAL_HOLD_ID
}
