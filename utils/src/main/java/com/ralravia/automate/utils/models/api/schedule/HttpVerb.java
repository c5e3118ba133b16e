/*
 * Enumerates the three HTTP request methods GET, POST and PUT.
 */
package com.ralravia.automate.utils.models.api.schedule;

public enum HttpVerb
{
    GET, POST, PUT
}
