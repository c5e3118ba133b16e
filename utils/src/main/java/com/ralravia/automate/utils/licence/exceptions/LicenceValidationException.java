/*
 * Base class for the licence exceptions, a JAX-RS WebApplicationException whose HTTP status
 * depends on the constructor used.
 */
package com.ralravia.automate.utils.licence.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LicenceValidationException extends WebApplicationException
{
	public LicenceValidationException (String message)
	{
		super(message, Response.Status.FORBIDDEN);
	}

	/**
	 * Uses the JAX-RS default status of 500, not 403, so errors built from a cause report a server
	 * error.
	 */
	public LicenceValidationException (Throwable cause)
	{
		super(cause);
	}
}
