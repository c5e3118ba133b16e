package com.ralravia.automate.utils.exceptions;

/**
 * A JSON Web Token that cannot be read.
 */
public class JwtException extends RuntimeException {
}
