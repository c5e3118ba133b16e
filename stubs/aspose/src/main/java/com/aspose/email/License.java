// Replacement for the e-mail library's licence class: this replacement needs no licence and takes
// none; it reads nothing from the stream it is given.
package com.aspose.email;

import java.io.InputStream;

public class License {
    /** Reads nothing: the replacement has no licensed mode. */
    public void setLicense(InputStream stream) {
    }
}
