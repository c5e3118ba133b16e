// Replacement for the word-processing library's licence class: this replacement needs no licence and
// takes none; it reads nothing from the stream it is given.
package com.aspose.words;

import java.io.InputStream;

public class License {
    /** Reads nothing: the replacement has no licensed mode. */
    public void setLicense(InputStream stream) {
    }
}
