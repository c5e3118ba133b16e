package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Connection settings for a graph database reached over the bolt protocol.
 */
public class GraphService extends ThirdPartyService {

    @Schema(description = "URL", example = "bolt://127.0.0.1:7687")
    private String url;

    /**
     * Updates the current {@link GraphService} instance using values from another instance.
     * <p>
     * This method merges non-{@code null} fields from the provided {@link ThirdPartyService} into the
     * current instance. Only fields that are not {@code null} in the source object will be copied.
     * </p>
     *
     * @param thirdPartyService The {@link ThirdPartyService} instance containing updated values.
     */
    @Override
    public void update(ThirdPartyService thirdPartyService) {
        super.update(thirdPartyService);

        GraphService graphService = (GraphService) thirdPartyService;

        if (graphService.getUrl() != null) {
            setUrl(graphService.getUrl());
        }
    }

    /**
     * Validates the {@link GraphService} instance to ensure that required fields are present and valid.
     *
     * @param edit a boolean indicating whether the object is in edit mode (true) or not (false).
     * @throws ResponseException if there are invalid values for {@code url}.
     */
    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);

        // On edit a null URL means "unchanged"; otherwise it must be present.
        if (!edit || url != null) {
            url = FormattingUtils.getNonEmptyTrimmedText(url);
            if (url == null) {
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("UrlMissing"), Response.Status.BAD_REQUEST));
            }
            if (!url.toLowerCase().startsWith("bolt://")) {
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("InvalidBoltUrl"), Response.Status.BAD_REQUEST));
            }
        }
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new GraphUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{knowledge_graph_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.GRAPH_SERVICE;
    }

    /**
     * Service credentials for this service are username and password.
     */
    @Override
    public AuthMethodType getOidcAuthMethodType() {
        return AuthMethodType.USERNAME_PASSWORD;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        return Arrays.asList(ThirdPartyAuthenticationMethod.NONE, ThirdPartyAuthenticationMethod.USERNAME_PASSWORD);
    }

    @Override
    public void normalize() {
        if (url != null) {
            url = url.trim();
            try {
                url = FormattingUtils.getUrlFromHostname(url, "bolt", 7687);
            } catch (URISyntaxException e) {}
        }

        ThirdPartyUserCredential userCredential = getUserCredential();

        // With no authentication, the username and password are cleared. No token is reset here,
        // unlike GenAiService.
        if (getAuthenticationMethod() != null && getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.NONE)
                && userCredential != null) {
            userCredential.setPassword("");
            userCredential.setUsername("");
        }
    }

    @Override
    public String getPrintableServiceType() {
        return "Graph Service";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
