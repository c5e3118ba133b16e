package com.ralravia.automate.workflow.core.utils.purview;

import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;

/**
 * Thrown when the Purview REST Api response is not successful.
 */
public class PurviewRestException extends ThirdPartyRestException {

    /**
     * The message is passed unchanged to the shared third-party REST exception type.
     */
    public PurviewRestException(String message) {
        super(message);
    }
}
