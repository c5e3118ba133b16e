package com.ralravia.automate.utils.general;

public class LocalizableEnumUtils {
	
	/**
	 * Gets Enum localized value.<br/>
	 * By default, looks for WorkflowText bundle.<br/>
	 * Localized string is obtained by combining the enum class name with enum constant name.<br/>
	 * Example: "MyEnum.HELLO"
	 * @param e
	 * 			Enum.
	 * @return
	 * 			Localized value.
	 */
	public static String getLocalizedString(Enum<?> e) {
		// Uses the default bundle "WorkflowText".
		return getLocalizedString("WorkflowText", e);
	}
	
	/**
	 * Gets Enum localized value searching in specified bundle.<br/>
	 * Localized string is obtained by combining the enum class name with enum constant name.<br/>
	 * Example: "MyEnum.HELLO"
	 * @param iuBaseName
	 * 			Resource bundle name.
	 * @param e
	 * 			Enum.
	 * @return
	 * 			Localized value.
	 */
    public static String getLocalizedString(String iuBaseName, Enum<?> e){    	
    	InternationalizationUtils iu = InternationalizationUtils.getInstance(iuBaseName);
        // The key uses the declaring class, so constants with their own bodies still resolve under
        // the enum's name, e.g. "MyEnum.HELLO". Nested enums contribute only their inner simple
        // name.
        return iu.getString(e.getDeclaringClass().getSimpleName() + "." + e.name());
    }	
}
