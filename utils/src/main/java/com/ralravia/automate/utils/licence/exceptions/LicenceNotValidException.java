/*
 * A licence error with a caller-supplied message, which the base class turns into a web exception
 * with HTTP 403 Forbidden status.
 */
package com.ralravia.automate.utils.licence.exceptions;

import com.ralravia.automate.utils.general.InternationalizationUtils;

public class LicenceNotValidException extends LicenceValidationException
{
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public LicenceNotValidException (String errorMessage)
	{
		super(errorMessage);
	}
}
