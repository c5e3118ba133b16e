/*
 * Holds the id, licensed count, product name and description of a third party licence, and orders
 * licences by those four fields in that order. The product is kept as a raw string.
 * getThirdPartyProductType maps it onto the ThirdPartyProduct enum, with UNKNOWN as the fallback.
 * getThirdPartyProduct returns an empty string in place of null, while compareTo reads the field
 * itself.
 */
package com.ralravia.automate.utils.licence.services;

import com.ralravia.automate.utils.licence.ThirdPartyProduct;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents basic details about a third party license.
 */
public class ThirdPartyLicense implements Cloneable, Serializable, java.lang.Comparable {
	/**
	 * The Third Party License id.
	 */
	private String id;
	/**
	 * The licensed count for the applicable ThirdPartyProduct.
	 */
	private Integer count;
	/**
	 * The type of third party product that the license is for.
	 */
	private String thirdPartyProduct;
	private String description;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public Integer getCount() {
		return count;
	}
	
	public void setCount(Integer count) {
		this.count = count;
	}
	
	/**
	 * Matches the stored string against enum constant names exactly, including case. A null field
	 * yields UNKNOWN, and so does a name with no matching constant, which makes valueOf throw
	 * IllegalArgumentException, so the result is never null.
	 */
	public ThirdPartyProduct getThirdPartyProductType() {
		if(thirdPartyProduct != null) {
			try {
				ThirdPartyProduct thirdPartyProductType = ThirdPartyProduct.valueOf(thirdPartyProduct);
				if(thirdPartyProductType != null) {
					return thirdPartyProductType;
				}
			} catch (IllegalArgumentException e) {
				// Unrecognised product names fall back to UNKNOWN
			}
		}
		return ThirdPartyProduct.UNKNOWN;
	}
	
	public String getThirdPartyProduct() {
		if(this.thirdPartyProduct == null) {
			return "";
		}
		
		return this.thirdPartyProduct;
	}
	
	public void setThirdPartyProduct(String thirdPartyProduct) {
		this.thirdPartyProduct = thirdPartyProduct;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public int compareTo(@NotNull Object object) {
		if (!(object instanceof ThirdPartyLicense)) {
			return -1;
		}
		
		ThirdPartyLicense other = (ThirdPartyLicense) object;
		int result = 0;
		
		if(id != null || other.id != null) {
			if(id == null)
				return 1;
			if(other.id == null)
				return -1;
			result = id.compareTo(other.id);
			if(result != 0)
				return result;
		}
		
		if(count != null || other.count != null) {
			if(count == null)
				return 1;
			if(other.count == null)
				return -1;
			// Counts compare numerically, so 5 sorts before 12.
			result = count.compareTo(other.count);
			if(result != 0)
				return result;
		}
		
		if(thirdPartyProduct != null || other.thirdPartyProduct != null) {
			if(thirdPartyProduct == null)
				return 1;
			if(other.thirdPartyProduct == null)
				return -1;
			result = thirdPartyProduct.compareTo(other.thirdPartyProduct);
			if(result != 0)
				return result;
		}
		
		if(description != null || other.description != null) {
			if(description == null)
				return 1;
			if(other.description == null)
				return -1;
			result = description.compareTo(other.description);
			if(result != 0)
				return result;
		}
		
		return result;
	}
}
