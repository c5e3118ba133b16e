/*
 * An IOException that carries the server's EccError and builds its message text from that error.
 */
package com.ralravia.automate.utils.ecc;

import com.ralravia.automate.utils.ecc.responses.EccError;

import java.io.IOException;

public class EccRestException extends IOException {
    EccError eccError;

    public EccRestException(EccError eccResponse) {
        eccError = eccResponse;
    }

    public EccError getEccResponse() {
        return eccError;
    }

    @Override
    public String getMessage() {
        // Returns an empty string when there is no EccError or it has no message; otherwise the
        // server message follows a fixed explanatory prefix.
        if (this.eccError == null) {
            return "";
        }
        if (this.eccError.getMessage() == null) {
            return "";
        }

        return "There was an error with your request, server responded with " + this.eccError.getMessage();
    }
}
