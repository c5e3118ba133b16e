/*
 * Lists HTTP methods; toString returns the constant's name, for example "POST", not a localized
 * label.
 */
package com.ralravia.automate.workflow.core.execution.options.callapi;

public enum Verb {

    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    OPTIONS;

    @Override
    public String toString() {return this.name();}
}
