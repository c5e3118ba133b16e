/*
 * Carries the branding font settings of a production set as Gson-mapped fields. All four use
 * wrapper types with no defaults, so each stays null until it is set. Under Gson's default
 * settings a null field is left out of the JSON rather than written as false or zero.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions;

import com.google.gson.annotations.SerializedName;

public class ProductionSetDetails {

	@SerializedName(value="BrandingFont")
	private String brandingFont;

	/**
	 * The size is stored exactly as given; no range is checked here.
	 */
	@SerializedName(value="BrandingFontSize")
	private Integer brandingFontSize;

	@SerializedName(value="ScaleBrandingFont")
	private Boolean scaleBrandingFont;

	@SerializedName(value="WrapBrandingText")
	private Boolean wrapBrandingText;

	public String getBrandingFont() {
		return brandingFont;
	}

	public void setBrandingFont(String brandingFont) {
		this.brandingFont = brandingFont;
	}

	public Integer getBrandingFontSize() {
		return brandingFontSize;
	}

	public void setBrandingFontSize(Integer brandingFontSize) {
		this.brandingFontSize = brandingFontSize;
	}

	public Boolean getScaleBrandingFont() {
		return scaleBrandingFont;
	}

	public void setScaleBrandingFont(Boolean scaleBrandingFont) {
		this.scaleBrandingFont = scaleBrandingFont;
	}

	public Boolean getWrapBrandingText() {
		return wrapBrandingText;
	}

	public void setWrapBrandingText(Boolean wrapBrandingText) {
		this.wrapBrandingText = wrapBrandingText;
	}
}
