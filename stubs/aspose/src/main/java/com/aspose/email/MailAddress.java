// Replacement for the e-mail library's mail address, parsed by Jakarta Mail ("Name <a@b>" or
// "a@b").
package com.aspose.email;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

public class MailAddress {
    private final InternetAddress address;

    public MailAddress(String address) {
        try {
            this.address = new InternetAddress(address);
        } catch (AddressException e) {
            throw new IllegalArgumentException("Invalid mail address " + address + ": " + e.getMessage(), e);
        }
    }

    InternetAddress getInternetAddress() {
        return address;
    }
}
