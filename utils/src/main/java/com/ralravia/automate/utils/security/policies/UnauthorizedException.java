package com.ralravia.automate.utils.security.policies;

/**
 * Thrown when a user attempts to access restricted resources
 */
public class UnauthorizedException extends Exception {
}
