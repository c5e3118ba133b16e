package com.ralravia.automate.utils.models.internal.purview;

import java.util.Collection;

/**
 * Representation of a hold policy that holds custodians or non-custodial data sources.
 */
public class EDiscoveryHoldPolicy extends EDiscoveryObject
{    
    /**
     * Hold policy content query.
     */
    private String contentQuery;
    
    /**
     * Hold policy errors.
     */
    private Collection<String> errors;
    
    /**
     * Indicates whether hold policy is enabled.
     */
    private Boolean isEnabled;
    
    /**
     * Case hold policy status.
     */
    private EDiscoveryHoldPolicyStatus status;

	/**
	 * @return the contentQuery
	 */
	public String getContentQuery() {
		return contentQuery;
	}

	/**
	 * @param contentQuery the contentQuery to set
	 */
	public void setContentQuery(String contentQuery) {
		this.contentQuery = contentQuery;
	}

	/**
	 * @return the errors
	 */
	public Collection<String> getErrors() {
		// Returns the stored collection itself, not a copy. It is null until it is set.
		return errors;
	}

	/**
	 * @param errors the errors to set
	 */
	public void setErrors(Collection<String> errors) {
		// Keeps the given collection by reference, so changes the caller makes afterwards show
		// through getErrors.
		this.errors = errors;
	}

	/**
	 * @return the isEnabled
	 */
	public Boolean getIsEnabled() {
		// This is a boxed value, so null means the enabled state was never set.
		return isEnabled;
	}

	/**
	 * @param isEnabled the isEnabled to set
	 */
	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * @return the status
	 */
	public EDiscoveryHoldPolicyStatus getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(EDiscoveryHoldPolicyStatus status) {
		this.status = status;
	}
}
