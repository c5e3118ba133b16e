/*
 * Checked exception for parameter errors, built from either a message or a cause.
 */
package com.ralravia.automate.utils.exceptions;

public class ParameterException extends Exception{
    public ParameterException(String message){
        super(message);
    }

    public ParameterException(Throwable cause){
        super(cause);
    }
}
