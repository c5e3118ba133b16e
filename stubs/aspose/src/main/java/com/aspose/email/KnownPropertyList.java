// Replacement for the e-mail library's list of well-known MAPI properties (tags from the MAPI
// property reference).
package com.aspose.email;

public final class KnownPropertyList {
    /** PidTagInternetMessageId, a Unicode string. */
    public static final PropertyDescriptor INTERNET_MESSAGE_ID = new PropertyDescriptor(0x1035001FL);

    private KnownPropertyList() {
    }
}
