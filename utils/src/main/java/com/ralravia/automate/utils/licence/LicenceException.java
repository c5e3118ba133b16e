/*
 * A checked exception carrying only a message.
 */
package com.ralravia.automate.utils.licence;

public class LicenceException extends Exception {
    public LicenceException(String message) {
        super(message);
    }
}
