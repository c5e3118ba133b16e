package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions;

import com.google.gson.annotations.SerializedName;

/**
 * Reference to an existing data source of a production set, by its artifact id.
 */
public class ProductionSetDataSourceIdentifier {
	/**
	 * There are no accessors. Gson fills and writes this field by reflection.
	 */
	@SerializedName(value="ArtifactID")
	private Long artifactId;
}
