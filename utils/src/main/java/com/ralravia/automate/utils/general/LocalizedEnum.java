/*
 * Pairs an enum constant with a resource bundle name, so that toString returns the constant's
 * localized text while equality and hashing depend on the constant alone.
 */
package com.ralravia.automate.utils.general;

/**
 * Wrapper class calling LocalizableEnumUtils to get localized string from Enum.
 */
public class LocalizedEnum<E extends Enum> {
	private E e;
	private String iuBaseName;
	
	public LocalizedEnum(E e) {
		this("WorkflowText", e);
	}
	
	public LocalizedEnum(String iuBaseName, E e) {
		this.e = e;
		this.iuBaseName = iuBaseName;
	}
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(iuBaseName, e);
	}
	
	public E getValue() {
		return e;
	}
	
	@Override
	public int hashCode() {
		return e.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// The bundle name is not compared, so wrappers of the same constant from different bundles
		// are equal, which matches hashCode.
		if (obj instanceof LocalizedEnum && ((LocalizedEnum)obj).e == e) {
			return true;
		} else {
			return false;
		}
	}
}
