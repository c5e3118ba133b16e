/*
 * Signals that a module is not licensed, building its 403 message from the WorkflowText bundle key
 * Licence.Error.ModuleNotLicensed filled with the module's display label, and keeping the
 * ModuleType for callers.
 */
package com.ralravia.automate.utils.licence.exceptions;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.licence.ModuleType;

public class ModuleNotLicensedException extends LicenceValidationException
{
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private ModuleType moduleType;

	public ModuleNotLicensedException (ModuleType moduleType)
	{
		// A null moduleType throws NullPointerException here, before the exception object is
		// finished.
		super(iu.getFormattedString("Licence.Error.ModuleNotLicensed", moduleType.toLocalizedString()));
		this.moduleType = moduleType;
	}

	public ModuleType getModuleType()
	{
		return moduleType;
	}
}
