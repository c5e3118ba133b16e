/*
 * Checked exception with the three usual Throwable constructor forms: message only, message with a
 * cause, or cause only.
 */
package com.ralravia.automate.utils.exceptions;

public class InvalidCustomDigestSizeException extends Exception{
    public InvalidCustomDigestSizeException(String message){
        super(message);
    }

    public InvalidCustomDigestSizeException(String message, Exception exception){
        super(message,exception);
    }

    public InvalidCustomDigestSizeException(Exception exception){
        super(exception);
    }
}
