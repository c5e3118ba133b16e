package com.ralravia.automate.workflow.core.utils.thirdparty;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.execution.operations.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared helper for checking third-party service parameters of an operation; use getInstance
 * rather than constructing it directly.
 */
public class ThirdPartyUtils
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ThirdPartyUtils.class);

	protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private static ThirdPartyUtils instance;

	public static ThirdPartyUtils getInstance()
	{
		// Lazy creation without synchronization, so two threads calling this at once can each
		// build their own instance.
		if(instance == null)
			instance = new ThirdPartyUtils();
		return instance;
	}

	/**
	 * Checks if there are too many default services available, or if there 
	 * are default services available which aren't being used
	 * @param o - operation to check
	 * @param services - the services to be checked
	 * @param thirdPartyType - the simple class name of the class to be checked
	 * @param type - the parameter type to be checked
	 */
	public void verifyThirdPartyServiceSettings(Operation o, Collection<ThirdPartyService> services, String thirdPartyType, ParameterType type)
	{
		List<Parameter> parameters = getUserDefinedThirdPartyServiceParameterByType(o,type);
		// Only services that are available by default, of the exact simple class name, and signed
		// in count as usable.
		List<ThirdPartyService> filteredServices = getUsableThirdPartyServices(services, thirdPartyType);
		List<String> warnings = new ArrayList<String>();
		
		// Warn if multiple default services
		if(filteredServices.size() >= 2)
		{
			// All filtered services share one class name, so the first one's printable type stands
			// for the whole group.
			String typeName = filteredServices.get(0).getPrintableServiceType();
			warnings.add(iu.getFormattedString("ThirdPartyService.Warning.MultipleDefaultServices", typeName));
		}
		
		// Warn if unused services (only check if there is usable services)
		if(parameters != null && filteredServices.size() >= 1)
		{			
			// A set so a parameter reported by more than one path is listed once; HashSet gives no
			// fixed order in the message.
			Set<String> parameterNames = new HashSet<String>();
			
			// one or more default service of this type available. If parameters are set
			// make sure one of them is to an available/signed in service - add to list if not
			if(filteredServices.size() >= 2)
			{
				// Multiple services to check. Cant check with ID alone, should warn about any defined parameters
				for(Parameter parameter : parameters)
				{
					parameterNames.add(parameter.getFriendlyNameAndName());
				}
			}
			else
			{
				// one service available. check if id matches service id. If a set
				// value does not match the ID add to list
				String thirdPartyServiceId = filteredServices.get(0).getId();				
				for(Parameter parameter : parameters)
				{
					try
					{
						// A null value means the parameter is unset and is never reported.
						String parameterValue = parameter.getMaskedValue();
						if(parameterValue == null || parameterValue.equals(thirdPartyServiceId))
							continue;
						parameterNames.add(parameter.getFriendlyNameAndName());
					}
					catch (ParameterException e)
					{
						// Parameters whose value cannot be read are skipped
					}
				}							
			}
			
			// Warn if any parameter should be removed
			if(parameterNames.size() > 0)
			{
				String typeName = filteredServices.get(0).getPrintableServiceType();
				String parameterString = String.join(", ", parameterNames);
				// The count picks the singular or plural message form, for example 2 names gives
				// the plural wording.
				warnings.add(iu.getNumeralFormattedString("ThirdPartyService.Warning.ServiceParameter", parameterNames.size(), new Object[] {parameterString, typeName}));
			}
		}
		
		// At the end after all warnings have been checked (and strings pre-formatted)
		// add all the warnings to the operation
		if(warnings.size() > 0)
		{
			// Warnings are collected first and only added at the end, so the operation sees either
			// all of them or none if a formatting call throws.
			for(String warning : warnings)
				o.addWarning(warning);
		}
	}
	
	/**
	 * Gets a list of all the currently defined parameters of the given type
	 * @param o - operation to check
	 * @param type - the type of parameter to get
	 * @return List of all currently defined parameters, or null if type is null
	 */
	private List<Parameter> getUserDefinedThirdPartyServiceParameterByType(Operation o, ParameterType type)
	{
		// Return if type is null
		if(type == null)
			return null;		
		// Returns an empty list, not null, when the type is given but no session parameter has it;
		// callers rely on null meaning only "no type".
		List<Parameter> parameters = new ArrayList<Parameter>();

		for (Parameter parameter : o.getExecutionContext().getSessionConfigParameters().getParameters())
		{
			if(parameter.getParameterType() == type)
				parameters.add(parameter);
		}		
		return parameters;
	}
	
	/**
	 * Gets the usable third party services available
	 * @param services - Full collection
	 * @param thirdPartyClassName - the simple class name of the type of service to get
	 * @return a List{@code <ThirdPartyService>} of available/signed in ThirdPartyService(s)
	 */
	private List<ThirdPartyService> getUsableThirdPartyServices(Collection<ThirdPartyService> services, String thirdPartyClassName)
	{
		List<ThirdPartyService> filtered = new ArrayList<ThirdPartyService>();
		for(ThirdPartyService service : services)
		{
			// Is null,is not available, or is not the correct type
			if(service == null || !Boolean.TRUE.equals(service.getAvailableByDefault()) || !service.getClass().getSimpleName().equals(thirdPartyClassName))
				continue;
			
			ThirdPartyUserCredential serviceCredential = service.getUserCredential();
			
			// is not signed in
			if(serviceCredential == null || !serviceCredential.getSignedIn())
				continue;

			filtered.add(service);
		}
		return filtered;
	}
}
