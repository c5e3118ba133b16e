/*
 * ParameterException subtype built only from a message, so catching ParameterException also
 * catches it.
 */
package com.ralravia.automate.utils.exceptions;

public class ParameterNotDefinedException extends ParameterException {

    public ParameterNotDefinedException(String message){
        super(message);
    }
}
