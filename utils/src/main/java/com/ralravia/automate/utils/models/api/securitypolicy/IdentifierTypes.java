/*
 * Serializable pair of maps that group plain name strings by IdentifierType, one map for
 * principals and one for scopes. Getters return the stored maps and setters keep the given maps
 * themselves, so callers share and can change the same instances; both fields start as null.
 */
package com.ralravia.automate.utils.models.api.securitypolicy;

import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class IdentifierTypes implements java.io.Serializable {

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Principals",
            ref = "#/components/schemas/Principals"
    )
    private Map<IdentifierType, List<String>> principal;

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Scopes",
            ref = "#/components/schemas/Scopes"
    )
    private Map<IdentifierType, List<String>> scope;

    public Map<IdentifierType, List<String>> getPrincipal() {
        return principal;
    }

    public void setPrincipal(Map<IdentifierType, List<String>> principal) {
        this.principal = principal;
    }

    public Map<IdentifierType, List<String>> getScope() {
        return scope;
    }

    public void setScope(Map<IdentifierType, List<String>> scope) {
        this.scope = scope;
    }

}
