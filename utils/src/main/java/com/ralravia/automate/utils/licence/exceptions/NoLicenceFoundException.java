/*
 * Thrown when no licence is present; carries a 403 status and a message taken from the
 * WorkflowText bundle.
 */
package com.ralravia.automate.utils.licence.exceptions;

import com.ralravia.automate.utils.general.InternationalizationUtils;

public class NoLicenceFoundException extends LicenceValidationException
{
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public NoLicenceFoundException()
	{
		super(iu.getString("Licence.Error.NoLicenceFound"));
	}

	/**
	 * Reads the bundle text again on each call instead of returning the message passed to super;
	 * both come from the same key.
	 */
	@Override
	public String getMessage()
	{
		return iu.getString("Licence.Error.NoLicenceFound");
	}
}
