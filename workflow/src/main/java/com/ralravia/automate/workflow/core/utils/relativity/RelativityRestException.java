/*
 * An IOException that carries a RelativityError and builds its message from it, so code catching
 * IOException still gets the error's type and text.
 */
package com.ralravia.automate.workflow.core.utils.relativity;

import java.io.IOException;

public class RelativityRestException extends IOException {

    RelativityError relativityError;

    public RelativityRestException(RelativityError relativityError) {
        this.relativityError = relativityError;
    }

    public RelativityError getRelativityError() {
        return relativityError;
    }

    @Override
    public String getMessage() {
        return relativityError.getErrorType() + ": " + relativityError.getMessage();
    }
}
