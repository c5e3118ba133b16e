/*
 * A Gson-mapped service name and version pair. The SerializedName annotations bind the capitalized
 * JSON keys ServiceName and Version to the lowercase fields.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity;

import com.google.gson.annotations.SerializedName;

public class RelativityServiceVersion {

	@SerializedName("ServiceName")
	private String serviceName;
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String ServiceName) {
		this.serviceName = ServiceName;
	}
	
	@SerializedName("Version")
	private String version;
	public String getVersion() {
		return version;
	}
	public void setVersion(String Version) {
		this.version = Version;
	}
	
}
