package com.ralravia.automate.utils.models.internal.googleapi;

/**
 * Common base of the objects read from the Google APIs.
 */
public class GoogleApiObject {
}
