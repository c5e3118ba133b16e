package com.ralravia.automate.utils.workflow;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;

import java.io.Serializable;

/**
 * The RelativityCondition class is used to display parameters based on the selected Relativity service
 * parameter or the selected relativity parameters.
 * Essentially, fields in a job submission form can meet certain conditions to be displayed to the user.
 *
 */
public class RelativityCondition implements Serializable, Cloneable {
	/**
	 * The filterType determines what type of parameter this conditional field will be dependent on.
	 * The filter type options are RELATIVITY_WORKSPACE, RELATIVITY_CLIENT, RELATIVITY_MATTER, 
	 * RELATIVITY_FOLDER and RELATIVITY_SAVED_SEARCH.
	 */
	@FormField
	private RelativityConditionType filterType;	
	/**
	 * filterParameter is a reference to the relativity parameter that is being referenced and compared to.
	 */
	@FormField(
			componentType = FieldComponentType.PARAMETER_DROPDOWN
	)	
	private String filterParameter;
	
	/**
	 * Shallow copy; both fields are immutable values, so the copy shares nothing mutable. Returns
	 * null only if cloning were unsupported, which Cloneable rules out here.
	 */
	@Override
	public RelativityCondition clone() {
		try {
			return (RelativityCondition) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	public RelativityConditionType getFilterType() {
		return filterType;
	}
	
	public void setFilterType(RelativityConditionType filterType) {
		this.filterType = filterType;
	}
	
	public String getFilterParameter() {
		return filterParameter;
	}
	
	public void setFilterParameter(String filterParameter) {
		this.filterParameter = filterParameter;
	}
	
	/**
	 * Determines whether this condition matches a given parameter based on type and parameter name
	 * @param parameter The parameter to test this display condition against
	 * @return true if this display condition matches the parameter, false otherwise
	 */
	@JsonIgnore
	public boolean matches(com.ralravia.automate.utils.models.api.job.Parameter parameter) {
		if (parameter == null) {
			return false;
		}
		
		// An empty condition, with no type and a null or empty parameter, matches any
		// RELATIVITY_SERVICE parameter, judged by its declared type.
		boolean serviceCondition = filterType == null && (filterParameter == null || filterParameter.equals("")) && parameter.getParameterType() == ParameterType.RELATIVITY_SERVICE;
		// With a type set, the match is on exact parameter name only. The filterType value itself
		// is never compared to the parameter.
		boolean filterCondition = filterType != null && filterParameter != null && filterParameter.equals(parameter.getName());
		return serviceCondition || filterCondition;
	}
	
	@Override
	public String toString() {
		// Renders as empty unless both fields are set, even though matches accepts an empty
		// condition.
		if (filterType != null && filterParameter != null) {
			return filterType.toLocalizedString() + " is " + filterParameter.toString();
		}		
		return "";
	}
}
