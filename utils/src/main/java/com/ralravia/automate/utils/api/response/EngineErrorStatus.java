/*
 * Holds one constant string key for an engine deletion error.
 */
package com.ralravia.automate.utils.api.response;

public class EngineErrorStatus {
    public static final String CANNOT_DELETE_ENGINE_IN_STATE = "cannotDeleteEngineItIn";
}
