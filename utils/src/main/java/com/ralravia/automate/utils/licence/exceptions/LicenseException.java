/*
 * Generic licence error: a message gives HTTP 403 through the base class, while wrapping a cause
 * gives the JAX-RS default 500.
 */
package com.ralravia.automate.utils.licence.exceptions;

import com.ralravia.automate.utils.general.InternationalizationUtils;

public class LicenseException extends LicenceValidationException
{
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public LicenseException (String s)
	{
		super(s);
	}

	public LicenseException (Throwable cause)
	{
		super(cause);
	}
}
