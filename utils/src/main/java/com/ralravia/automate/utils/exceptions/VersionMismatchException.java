/*
 * Checked exception carrying only a message; it declares no cause constructor.
 */
package com.ralravia.automate.utils.exceptions;

public class VersionMismatchException extends Exception{
    public VersionMismatchException(String message){
        super(message);
    }
}
