/*
 * Configuration for one production data source, declared for a form builder through field and row
 * annotations. The row annotations group each identifier type with its identifier value. The
 * image-related fields and rows appear only when productionType is IMAGES or IMAGES_AND_NATIVES.
 * Within those, useImagePlaceholder decides which fields are editable: the placeholder fields when
 * it is ALWAYS or WHEN_NO_IMAGE_EXISTS, and the markup set and redaction fields when it is
 * anything but ALWAYS. Defaults are NATIVES, NEVER, ARTIFACT_ID and empty strings.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;

import java.io.Serializable;

// @formatter:off
@FormFieldRows({
		// The saved search row has no visibleOn condition, so it shows for every production type,
		// while the placeholder and markup set rows are tied to the image-producing types.
		@FormFieldRow(
				name = "savedSearchIdentifierRow",
				children={"savedSearchIdentifierType","savedSearchIdentifier"}

		),
		@FormFieldRow(
				name = "placeholderIdentifierRow",
				children={"placeholderIdentifierType","placeholderIdentifier"},
				visibleOn = @OnField(name = "productionType", value = {"IMAGES","IMAGES_AND_NATIVES"})
		),
		@FormFieldRow(
				name = "markupSetIdentifierRow",
				children={"markupSetIdentifierType","markupSetIdentifier"},
				visibleOn = @OnField(name = "productionType", value = {"IMAGES","IMAGES_AND_NATIVES"})
		)
})
// @formatter:on
public class ProductionDataSource implements Serializable {
	// Shown in the form under the label key dataSourceName; toString also returns this value, so
	// it is the text that stands for the data source.
	@FormField( label = "dataSourceName")
	private String name = "";

	// The default NATIVES hides every image-related field and row until an image type is chosen.
	@FormField
	private ProductionDataSourceType productionType = ProductionDataSourceType.NATIVES;

	// Only three identifier kinds are offered for finding the saved search, and the default
	// ARTIFACT_ID is one of them.
	@FormField(allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" })
	private RelativityIdentifierType savedSearchIdentifierType = RelativityIdentifierType.ARTIFACT_ID;

	@FormField
	private String savedSearchIdentifier = "";

	// Drives the enablement of the fields below. With the default NEVER, the placeholder fields
	// are disabled and the markup set and redaction fields are enabled.
	@FormField( visibleOn = @OnField( name = "productionType", value = { "IMAGES", "IMAGES_AND_NATIVES" }))
	private ProductionDataSourceImagePlaceholderType useImagePlaceholder = ProductionDataSourceImagePlaceholderType.NEVER;

	@FormField( allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" }, enableOn = @OnField(name = "useImagePlaceholder", value = { "ALWAYS", "WHEN_NO_IMAGE_EXISTS" }), visibleOn = @OnField( name = "productionType", value = { "IMAGES", "IMAGES_AND_NATIVES" }))
	private RelativityIdentifierType placeholderIdentifierType = RelativityIdentifierType.ARTIFACT_ID;

	@FormField( enableOn = @OnField(name = "useImagePlaceholder", value = { "ALWAYS", "WHEN_NO_IMAGE_EXISTS" }), visibleOn = @OnField( name = "productionType", value = { "IMAGES", "IMAGES_AND_NATIVES" }))
	private String placeholderIdentifier = "";

	// NOT_EQUAL keeps the markup set editable for NEVER and WHEN_NO_IMAGE_EXISTS but not for
	// ALWAYS. With WHEN_NO_IMAGE_EXISTS, the placeholder and markup set fields are both enabled at
	// once.
	@FormField( allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" }, enableOn = @OnField(comparisonOperator = ComparisonOperator.NOT_EQUAL, name = "useImagePlaceholder", value = { "ALWAYS" }), visibleOn = @OnField( name = "productionType", value = { "IMAGES", "IMAGES_AND_NATIVES" }))
	private RelativityIdentifierType markupSetIdentifierType = RelativityIdentifierType.ARTIFACT_ID;

	@FormField( enableOn = @OnField(comparisonOperator = ComparisonOperator.NOT_EQUAL, name = "useImagePlaceholder", value = { "ALWAYS" }), visibleOn = @OnField( name = "productionType", value = { "IMAGES", "IMAGES_AND_NATIVES" }))
	private String markupSetIdentifier = "";

	// Shares the markup set's visibility and enablement conditions, so redactions can be set only
	// when a markup set can be chosen.
	@FormField( enableOn = @OnField(comparisonOperator = ComparisonOperator.NOT_EQUAL, name = "useImagePlaceholder", value = { "ALWAYS" }), visibleOn = @OnField( name = "productionType", value = { "IMAGES", "IMAGES_AND_NATIVES" }))
	private boolean burnRedactions = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ProductionDataSourceType getProductionType() {
		return productionType;
	}

	public void setProductionType(ProductionDataSourceType productionType) {
		this.productionType = productionType;
	}

	public RelativityIdentifierType getSavedSearchIdentifierType() {
		return savedSearchIdentifierType;
	}

	public void setSavedSearchIdentifierType(RelativityIdentifierType savedSearchIdentifierType) {
		this.savedSearchIdentifierType = savedSearchIdentifierType;
	}

	public String getSavedSearchIdentifier() {
		return savedSearchIdentifier;
	}

	public void setSavedSearchIdentifier(String savedSearchIdentifier) {
		this.savedSearchIdentifier = savedSearchIdentifier;
	}

	public ProductionDataSourceImagePlaceholderType getUseImagePlaceholder() {
		return useImagePlaceholder;
	}

	public void setUseImagePlaceholder(ProductionDataSourceImagePlaceholderType useImagePlaceholder) {
		this.useImagePlaceholder = useImagePlaceholder;
	}

	public RelativityIdentifierType getPlaceholderIdentifierType() {
		return placeholderIdentifierType;
	}

	public void setPlaceholderIdentifierType(RelativityIdentifierType placeholderIdentifierType) {
		this.placeholderIdentifierType = placeholderIdentifierType;
	}

	public String getPlaceholderIdentifier() {
		return placeholderIdentifier;
	}

	public void setPlaceholderIdentifier(String placeholderIdentifier) {
		this.placeholderIdentifier = placeholderIdentifier;
	}

	public RelativityIdentifierType getMarkupSetIdentifierType() {
		return markupSetIdentifierType;
	}

	public void setMarkupSetIdentifierType(RelativityIdentifierType markupSetIdentifierType) {
		this.markupSetIdentifierType = markupSetIdentifierType;
	}

	public String getMarkupSetIdentifier() {
		return markupSetIdentifier;
	}

	public void setMarkupSetIdentifier(String markupSetIdentifier) {
		this.markupSetIdentifier = markupSetIdentifier;
	}

	public boolean isBurnRedactions() {
		return burnRedactions;
	}

	public void setBurnRedactions(boolean burnRedactions) {
		this.burnRedactions = burnRedactions;
	}

	// Returns only the name, which is empty by default and null if setName was given null.
	@Override
	public String toString() {
		return name;
	}
}
