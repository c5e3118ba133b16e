/*
 * Describes a search service configured entirely by a string-to-string property map and
 * authenticated either not at all or by secret properties. isValid rejects keys that look like
 * passwords, normalize sorts the map and drops empty values, and cloneLimited hands out an
 * independent copy of the map. updateUserCredentialSensitiveFields adopts an edited map and flags
 * the credential stale when the combined transport and HTTP host entries change.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.Response;

public class ElasticsearchService extends ThirdPartyService {
    @Schema(description = "Elastic Properties")
    public Map<String, String> elasticProperties;


    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new ElasticsearchUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{elasticsearch_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.ELASTICSEARCH_SERVICE;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        return Arrays.asList(
            ThirdPartyAuthenticationMethod.NONE,
            ThirdPartyAuthenticationMethod.SECRET_PROPERTIES
        );
    }

    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);

        if (elasticProperties != null) {
            for (String key : elasticProperties.keySet()) {
                // The suffix check is case-sensitive: a key ending in password or passphrase is
                // rejected, while one ending in Password passes.
                if (key.endsWith("password") || key.endsWith("passphrase")) {
                    throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("CannotSetPasswordsInProperties"), Response.Status.BAD_REQUEST));
                }
            }
        }
    }

    @Override
    public boolean updateUserCredentialSensitiveFields(final ThirdPartyService thirdPartyService) {
        boolean userCredentialStale = super.updateUserCredentialSensitiveFields(thirdPartyService);
        final ElasticsearchService service = (ElasticsearchService) thirdPartyService;
        if (service.getElasticProperties() != null) {
            // With no previous map, previousHost stays empty while newHost always contains at
            // least a comma, so a first map always marks the credential stale.
            String previousHost = "";
            if (elasticProperties != null) {
                // Both host entries are joined with a comma, and a missing entry appears as the
                // text null; for example, transport a:9300 with no HTTP hosts gives a:9300,null.
                previousHost = "" + elasticProperties.get("nuix.transport.hosts") + "," + elasticProperties.get("nuix.http.hosts");
            }
            String newHost = "" + service.getElasticProperties().get("nuix.transport.hosts") + "," + service.getElasticProperties().get("nuix.http.hosts");

            if (!newHost.equals(previousHost)) {
                userCredentialStale = true;
            }

            // The incoming map is adopted by reference, not copied.
            setElasticProperties(service.getElasticProperties());
        }

        return userCredentialStale;
    }

    @Override
    public ThirdPartyService cloneLimited() {
        final ElasticsearchService limited = new ElasticsearchService();
        limited.applyLimitedSettingsFrom(this);
        // A fresh HashMap means edits to the clone's properties leave this instance's map
        // untouched, and a null source becomes an empty map.
        final Map<String, String> elasticPropertiesCopy = new HashMap<>();

        if (elasticProperties != null) {
            elasticPropertiesCopy.putAll(elasticProperties);
        }

        limited.setElasticProperties(elasticPropertiesCopy);
        return limited;
    }

    @Override
    public void normalize() {
        if (elasticProperties != null) {
            // TreeMap orders the keys by natural String order, so the stored map has a stable
            // order after normalization.
            final Map<String, String> normalizedProperties = new TreeMap<>();
            for (Map.Entry<String, String> entry : elasticProperties.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    normalizedProperties.put(entry.getKey(), entry.getValue());
                }
            }
            elasticProperties = normalizedProperties;
        }
    }

    @Override
    public String getPrintableServiceType() {
        return "ElasticSearch";
    }

    public Map<String, String> getElasticProperties() {
        return elasticProperties;
    }

    public void setElasticProperties(Map<String, String> elasticProperties) {
        this.elasticProperties = elasticProperties;
    }
}
