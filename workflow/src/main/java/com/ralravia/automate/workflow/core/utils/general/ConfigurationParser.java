package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates constants retrieved from Internal Nuix Java Preferences into assignable nuix.process() metadata.
 */
public class ConfigurationParser
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigurationParser.class);
	
	/**
	 * Maps camel-cased preference key names to the property names used for processing, where the
	 * two differ. Keys not listed keep their camel-cased name.
	 */
	Map<String, String> propertyNamesDictionary = new HashMap<>();
	Map<String, String> namingStrategyDictionary;
	
	/**
	 * Initializes a new ConfigurationParser instance which can be used to retrieve and process Nuix wizard settings or
	 * default legal export settings.
	 */
	public ConfigurationParser()
	{
		propertyNamesDictionary.put("maxBinarySize", "maxStoredBinarySize");
		propertyNamesDictionary.put("stemmingEnabled", "stemming");
		propertyNamesDictionary.put("stopWordsEnabled", "stopWords");
		propertyNamesDictionary.put("calculateSsDeepFuzzyHash", "calculateSSDeepFuzzyHash");
		propertyNamesDictionary.put("faceDetection", "detectFaces");
		propertyNamesDictionary.put("addBccToEmailDigest", "addBccToEmailDigests");
		propertyNamesDictionary.put("addCommunicationDateToEmailDigest", "addCommunicationDateToEmailDigests");
		
		// Maps naming types as stored in the preferences to naming strategy names.
		namingStrategyDictionary = new HashMap<>();
		namingStrategyDictionary.put("DocumentId", "document_id");
		namingStrategyDictionary.put("DocumentIdWithPage", "document_id_with_page");
		namingStrategyDictionary.put("PageOnly", "page_only");
		namingStrategyDictionary.put("FullFile", "full");
		namingStrategyDictionary.put("FullFileWithPeriods", "full_with_periods");
		namingStrategyDictionary.put("Item", "item_name");
		namingStrategyDictionary.put("ItemWithPath", "item_name_with_path");
		namingStrategyDictionary.put("GUID", "guid");
		namingStrategyDictionary.put("MD5", "md5");
	}
	
	/**
	 * Classifies a value by attempting the full conversion, so unit-suffixed values such as "2 GB"
	 * count as long. Callers parse the value again to get the number.
	 */
	boolean isValueLong(String value)
	{
		try
		{
			getLongValue(value);
			return true;
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
	}
	
	long getLongValue(String value)
	{
		int multiplier = 1;
		// Only the first matching unit suffix is applied, and the units are decimal: "5 MB" gives
		// 5 * 1000000 = 5000000. A value with no suffix is parsed as-is, and any non-numeric
		// remainder throws NumberFormatException.
		if(value.contains(" GB"))
		{
			value = value.replace(" GB", "");
			multiplier = 1000000000;
		}
		else if(value.contains(" MB"))
		{
			value = value.replace(" MB", "");
			multiplier = 1000000;
		}
		else if(value.contains(" KB"))
		{
			value = value.replace(" KB", "");
			multiplier = 1000;
		}
		return Long.parseLong(value) * multiplier;
	}
	
	String settingKeyToName(String key)
	{
		StringBuilder name = new StringBuilder();
		boolean upperCase = false;
		// A dash is dropped and upper-cases the next character, so "max-binary-size" becomes
		// "maxBinarySize". A trailing dash adds nothing.
		for(char c:key.toCharArray())
		{
			if(c == '-')
			{
				upperCase = true;
			}
			else if(upperCase)
			{
				name.append(String.valueOf(c).toUpperCase());
				upperCase = false;
			}
			else
			{
				name.append(c);
			}
		}
		// The rename lookup runs after camel-casing, so the dictionary keys must be in camelCase
		// form. For example, "maxBinarySize" is renamed to "maxStoredBinarySize".
		if(propertyNamesDictionary.containsKey(name.toString()))
			name = new StringBuilder(propertyNamesDictionary.get(name.toString()));
		return name.toString();
	}
	
	/**
	 * Retrieves naming strategy name associated with given naming type
	 * @param namingType Name of the naming type as stored in the preferences
	 * @return String containing naming strategy name, or "document_id" if the type is unknown
	 */
	public String getNamingStrategyFromType(String namingType)
	{
		if(namingStrategyDictionary.containsKey(namingType))
			return namingStrategyDictionary.get(namingType);
		else
			return "document_id";
	}
	
	/**
	 * Retrieves parallel processing settings from the default legal export settings node
	 * See more details in getParallelProcessingSettingsFromNodePath
	 * @return Map of settings with appropriate data types 
	 */
	public Map<String, Object> getParallelProcessingLegalExportSettings()
	{
		String settingsNode = "com/nuix/investigator/export/legal/parallelProcessingSettings64";
		return getParallelProcessingSettingsFromNodePath(settingsNode);
	}
	
	/**
	 * Retrieves parallel processing settings from wizard settings default nodeName
	 * See more details in getParallelProcessingSettingsFromNodePath
	 * @return Map of settings with appropriate data types 
	 */
	public Map<String, Object> getParallelProcessingSettings()
	{
		String settingsNode = "com/nuix/investigator/wizard/parallelProcessingSettings64";
		return getParallelProcessingSettingsFromNodePath(settingsNode);
	}
	
	/**
	 * Retrieves Parallel Processing Settings from wizard settings nodeName
	 * @param settingsNodePath nodeName for desired parallel processing settings 
	 * @return Map of Settings assigned with appropriate data types
	 */
	Map<String, Object> getParallelProcessingSettingsFromNodePath(String settingsNodePath)
	{
		LOGGER.info("Extracting parallel processing settings from node " + settingsNodePath);
		Map<String, Object> parallelProcessingSettings = new HashMap<>();
		
		Preferences parallelProcessingSettingsNode = Preferences.userRoot().node(settingsNodePath);
		// A missing value defaults to "0", and zero or negative counts are left out of the map. A
		// non-numeric stored value throws NumberFormatException out of this method.
		int workerCount = Integer.parseInt(parallelProcessingSettingsNode.get("worker-count", "0"));
		if(workerCount > 0)
			parallelProcessingSettings.put("workerCount", workerCount);
		long workerMemory = Long.parseLong(parallelProcessingSettingsNode.get("worker-memory", "0"));
		if(workerMemory > 0)
			parallelProcessingSettings.put("workerMemory", workerMemory);
		String userDefinedTempDirectory = parallelProcessingSettingsNode.get("user-defined-temp-directory", "");
		// The temp directory is only used when the user-defined flag is exactly "true"; otherwise
		// any stored directory is ignored.
		if(userDefinedTempDirectory.length() > 0 && userDefinedTempDirectory.equals("true"))
		{
			String workerTemp = parallelProcessingSettingsNode.get("worker-temp-directory", "");
			if(workerTemp.length() > 0)
				parallelProcessingSettings.put("workerTemp", workerTemp);
		}
		String embedBroker = parallelProcessingSettingsNode.get("embed-broker", "");
		if(embedBroker.length() > 0)
			parallelProcessingSettings.put("embedBroker", embedBroker.equals("true")?true:false);
		String runLocalWorkers = parallelProcessingSettingsNode.get("run-local-workers", "");
		if(runLocalWorkers.length() > 0)
			parallelProcessingSettings.put("runLocalWorkers", runLocalWorkers.equals("true")?true:false);
		long brokerMemory = Long.parseLong(parallelProcessingSettingsNode.get("broker-memory", "0"));
		if(brokerMemory > 0)
			parallelProcessingSettings.put("brokerMemory", brokerMemory);
		// "NUIX-NULL-VALUE" is both the default and the stored marker for no value. An empty
		// address is therefore still added.
		String workerBrokerAddress = parallelProcessingSettingsNode.get("worker-broker-address", "NUIX-NULL-VALUE");
		if(!workerBrokerAddress.equals("NUIX-NULL-VALUE"))
			parallelProcessingSettings.put("workerBrokerAddress", workerBrokerAddress);
		
		String settingType;
		// This loop only logs the collected settings; it does not change the map.
		for(String key:parallelProcessingSettings.keySet())
		{
			Object settingValue = parallelProcessingSettings.get(key);
			if(settingValue != null)
			{
				settingType = settingValue.getClass().toString();
			}
			else
			{
				settingType = "n/a";
			}
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("# Setting: " + key + "\tValue: " + settingValue + "\tType: " + settingType);
		}
		return parallelProcessingSettings;
	}
	
	/**
	 * Retrieves settings for each Mime type as defined per Wizard Settings
	 * @return Map of Mime types (key) with a corresponding Map of their respective Settings (value)
	 */
	public Map<String, Map<String, Object>> getMimeTypeSettings()
	{
		Map<String, Map<String, Object>> mimeTypeProperties = new HashMap<>();
		getMimeTypePropertiesFromNode("com/ralravia/investigator/wizard/mime-type-settings", mimeTypeProperties);
		try
		{
			// Version-specific nodes are read after the base node, so a setting there overwrites
			// the same setting for the same mime type. Order among version nodes follows
			// childrenNames().
			for(String configuratioNodeName:getWizardNuixVersions())
			{
				getMimeTypePropertiesFromNode("com/ralravia/investigator/wizard/" + configuratioNodeName + "/mime-type-settings", mimeTypeProperties);
			}
		}
		catch(Exception e)
		{
			LOGGER.error(e);
		}
		return mimeTypeProperties;
	}
	
	/**
	 * Decodes an encoded Mime Type name as stored in the preference node names
	 * @param mimeTypeName Mime Type name which need to have characters un-encoded
	 * @return Decoded Mime Type name
	 */
	String decodeMimeTypeName(String mimeTypeName)
	{
		String originalMimeTypeName = mimeTypeName;
		// Temporarily represent a manually escaped dash using a placeholder so we can replace it once
		// we have stripped out the escaping values.
		final String tempDashEncoding = "__AUTOMATE_DASH__";
		// The escaped dash is parked in a placeholder first because every remaining "-" is
		// stripped afterwards; a decoded dash must survive that strip. For example,
		// "application#-47x#-45tar" becomes "application/x-tar". Reordering these replacements
		// changes the result.
		String decodedMimeTypeName = mimeTypeName
				.replace("#-45", tempDashEncoding).replace("#-46", ".").replace("#-32", " ").replace("#-47", "/").replace("#-35", "#")
				.replace("-", "").replace(tempDashEncoding, "-");
		
		if(!originalMimeTypeName.equals(decodedMimeTypeName))
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Decoded " + originalMimeTypeName + " to " + decodedMimeTypeName);
		}
		
		return decodedMimeTypeName;
	}
	
	List<String> getWizardNuixVersions()
	{
		LOGGER.info("Searching for Nuix configuration file wizard versions");
		List<String> results = new ArrayList<>();

		Preferences wizardNode = Preferences.userRoot().node("com/ralravia/investigator/wizard");
		try
		{
			// match child node names like "7.4" or "7.4.0.0"
			Pattern nuixVersionPattern = Pattern.compile("^\\d+(\\.\\d+)*");
			for(String childName:wizardNode.childrenNames())
			{
				LOGGER.info("Testing node " + childName);
				Matcher matcher = nuixVersionPattern.matcher(childName);
				if(matcher.matches())
				{
					LOGGER.info("Detected Nuix version " + childName);
					results.add(childName);
				}
			}
		}
		catch(java.util.prefs.BackingStoreException bse)
		{
			LOGGER.error("Error while listing Nuix versions.", bse);
		}
		return results;
	}
	
	void getMimeTypePropertiesFromNode(String settingsNodePath, Map<String, Map<String, Object>> mimeTypeProperties)
	{
		LOGGER.info("Extracting MimeType settings from node " + settingsNodePath);
		Preferences mimeSettingsNode = Preferences.userRoot().node(settingsNodePath);
		try
		{
			for(String childName: mimeSettingsNode.childrenNames())
			{
				// Settings for each mime type live in a child node whose name is the encoded mime
				// type.
				Preferences settingsNode = Preferences.userRoot().node(settingsNodePath + "/" + childName);
				String mimeType = decodeMimeTypeName(childName);
				if(!mimeTypeProperties.containsKey(mimeType))
				{
					mimeTypeProperties.put(mimeType, new HashMap<>());
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("# Properties for mime type " + mimeType + " observed for first time");
				}
				else 
				{
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("# Properties for mime type " + mimeType + " were previously defined");
				}
				Map<String, Object> properties = mimeTypeProperties.get(mimeType);
				for(String settingKey:settingsNode.keys())
				{
					String settingValue = settingsNode.get(settingKey, "");
					String settingName = settingKeyToName(settingKey);
					// Plain boolean values are recognized before any name-specific handling,
					// whatever the setting name.
					if(settingValue.equals("true"))
					{
						properties.put(settingName, true);
						if(LOGGER.isDebugEnabled())
							LOGGER.debug("## " + settingName + ": true");
					}
					else if(settingValue.equals("false"))
					{
						properties.put(settingName, false);
						if(LOGGER.isDebugEnabled())
							LOGGER.debug("## " + settingName + ": false");
					}
					else if(settingName.equals("textProcessingMode"))
					{
						// processText and textStrip are kept mutually exclusive, so a later node
						// can switch mode without leaving the other flag behind.
						if(settingValue.equals("process_text"))
						{
							properties.put("processText", true);
							properties.remove("textStrip");
							if(LOGGER.isDebugEnabled())
								LOGGER.debug("## processText: true");
						}
						else if(settingValue.equals("strip_text"))
						{
							properties.remove("processText");
							properties.put("textStrip", true);
							if(LOGGER.isDebugEnabled())
								LOGGER.debug("## textStrip: true");
						}
						else if(settingValue.equals("skip_text"))
						{
							properties.put("processText", false);
							properties.remove("textStrip");
							if(LOGGER.isDebugEnabled())
								LOGGER.debug("## processText: false");
						}
						else
						{
							LOGGER.warn("## Unexpected " + settingName + " value " + settingValue + ", skipping");
						}
					}
					else
					{
						LOGGER.warn("## Unexpected setting name/value " + settingName + "/" + settingValue + ", skipping");
					}
				}
			}
		}
		catch(java.util.prefs.BackingStoreException bse)
		{
			LOGGER.error("Error while listing properties.", bse);
		}
	}
	
	/**
	 * Retrieves Product properties assigned to nodeName corresponding to legal export name
	 * Includes naming, suffix, and path of product export
	 * Also includes mail format and attachment settings if product is native
	 * @param legalExportType Name of legal export product type
	 * @param productName Type of product (e.g. native)
	 * @return Map of appropriate properties
	 */
	public Map<String, Object> getExportProductProperties(String legalExportType, String productName)
	{
		Map<String, Object> properties = new HashMap<>();
		String nodePath = "com/ralravia/investigator/export/legal/" + legalExportType;
		LOGGER.info("Extracting " + productName + " legal export settings from node " + nodePath);
		Preferences node = Preferences.userRoot().node(nodePath);
		String suffix = node.get(productName + "FileNameSuffix", "");
		properties.put("suffix", suffix);
		if(LOGGER.isDebugEnabled()) LOGGER.debug("# suffix: " + suffix);
		// The default sub-folder is the product name upper-cased, so "native" gives "NATIVE".
		String subFolder = node.get(productName + "SubFolder", productName.toUpperCase());
		properties.put("path", subFolder);
		if(LOGGER.isDebugEnabled()) LOGGER.debug("# path: " + subFolder);
		String namingStrategy = node.get(productName + "FileNamingStrategy", "DocumentId");
		// An unknown naming type falls back to "guid" here, whereas getNamingStrategyFromType
		// falls back to "document_id".
		if(namingStrategyDictionary.containsKey(namingStrategy))
			namingStrategy = namingStrategyDictionary.get(namingStrategy);
		else
		{
			LOGGER.warn("Unsupported naming strategy " + namingStrategy + ", defaulting to guid");
			namingStrategy = "guid";
		}
		properties.put("naming", namingStrategy);
		if(LOGGER.isDebugEnabled()) LOGGER.debug("# naming: " + namingStrategy);
		if(productName.equals("native"))
		{
			String mailFormat = node.get("mailFormat", "NATIVE");
			properties.put("mailFormat", mailFormat.toLowerCase());
			if(LOGGER.isDebugEnabled()) LOGGER.debug("# mailFormat: " + mailFormat.toLowerCase());
			String separateEmailAttachments = node.get("separateEmailAttachments", "false");
			String includeAttachments;
			// The two settings are inverse: separated attachments mean they are not included with
			// the mail. The value is stored as the String "true" or "false", not as a Boolean.
			if(separateEmailAttachments.equals("true"))
				includeAttachments = "false";
			else
				includeAttachments = "true";
			properties.put("includeAttachments", includeAttachments);
			if(LOGGER.isDebugEnabled()) LOGGER.debug("# includeAttachments: " + includeAttachments);
		}
		return properties;
	}
	
	/**
	 * Retrieves Ringtail-specific Export Settings; settings missing from the node are left out
	 * @return Map of appropriate Ringtail Settings for legal exports
	 */
	public Map<String, Object> getRingtailExportSettings()
	{
		Map<String, Object> properties = new HashMap<>();
		String ringtailNodePath = "com/ralravia/investigator/export/legal/Ringtail";
		LOGGER.info("Extracting Ringtail-specific legal export settings from node " + ringtailNodePath);
		Preferences ringtailNode = Preferences.userRoot().node(ringtailNodePath);
		try
		{
			// Keys are enumerated only for debug logging; the values read below are looked up by
			// fixed names.
			for(String key:ringtailNode.keys())
			{
				if(LOGGER.isDebugEnabled()) LOGGER.debug("# Ringtail key: " + key);
			}
		}
		catch(java.util.prefs.BackingStoreException bse)
		{
			LOGGER.error("Unexpected error", bse);
		}
		Object value = ringtailNode.get("targetVersion", null);
		if(value != null)
			properties.put("version", value);
		value = ringtailNode.get("inheritDatesEnabled", null);
		if(value != null)
		{
			try
			{
				// Boolean.valueOf yields true only for "true", ignoring case; any other text
				// becomes false.
				properties.put("inheritDates", Boolean.valueOf(value.toString()));
			}
			catch(Exception e)
			{
				LOGGER.warn("Cannot convert property inheritDates value " + value);
			}
		}
		value = ringtailNode.get("directParent", null);
		if(value != null)
		{
			try
			{
				properties.put("directParent", Boolean.valueOf(value.toString()));
			}
			catch(Exception e)
			{
				LOGGER.warn("Cannot convert property directParent value " + value);
			}
		}
		value = ringtailNode.get("docIdPage", null);
		if(value != null)
		{
			try
			{
				properties.put("useDocumentId", Boolean.valueOf(value.toString()));
			}
			catch(Exception e)
			{
				LOGGER.warn("Cannot convert property docIdPage value " + value);
			}
		}
		value = ringtailNode.get("useNativePageCount", null);
		if(value != null)
		{
			try
			{
				properties.put("nativePageCount", Boolean.valueOf(value.toString()));
			}
			catch(Exception e)
			{
				LOGGER.warn("Cannot convert property useNativePageCount value " + value);
			}
		}
		
		return properties;
	}
	
	/**
	 * Retrieves the first non-empty Metadata Profile name found among the legal export type nodes
	 * @return The String name of the Metadata Profile, or null if none is found
	 */
	public String getDefaultMetadataProfileName()
	{
		String legalNodePath = "com/ralravia/investigator/export/legal";
		Preferences legalNode = Preferences.userRoot().node(legalNodePath);
		try
		{
			// The first child in childrenNames() order with a non-empty profile name wins. The
			// Preferences API does not promise any particular order.
			for(String legalTypeName:legalNode.childrenNames())
			{
				Preferences legalTypeNode = Preferences.userRoot().node(legalNodePath + "/" + legalTypeName);
				String metadataProfileName = legalTypeNode.get("metadataProfileName", null);
				if(metadataProfileName != null && metadataProfileName.length() > 0)
				{
					return metadataProfileName;
				}
			}
		}
		catch(java.util.prefs.BackingStoreException bse)
		{
			LOGGER.error(bse);
		}
		if(LOGGER.isDebugEnabled()) LOGGER.debug("Could not retrieve default legal export metadata profile ");
		return null;
	}
	
	/**
	 * Retrieves Nuix wizard's preference values from the general, text index and version-specific wizard nodes
	 * @param nuixVersion Nuix version (currently not used)
	 * @return Map of preference values needed for ProcessSettings class within Nuix
	 */
	public Map<String, Object> getProperties(Version nuixVersion)
	{
		Map<String, Object> properties = new HashMap<>();
		// Nodes are read from general to specific: wizard, then text index, then each version
		// node. A later node overwrites a setting of the same name.
		getPropertiesFromNode("com/ralravia/investigator/wizard", properties);
		getPropertiesFromNode("com/ralravia/investigator/wizard/textIndexSettings", properties);
		try
		{
			for(String configuratioNodeName:getWizardNuixVersions())
			{
				getPropertiesFromNode("com/ralravia/investigator/wizard/" + configuratioNodeName, properties);
			}
		}
		catch(Exception e) {
			LOGGER.error(e);
		}
		return properties;
	}
	
	/**
	 * Retrieves Properties from a given node of wizard settings
	 * @param settingsNodePath path of the preferences node to read
	 * @param properties map the converted settings are added to
	 */
	private void getPropertiesFromNode(String settingsNodePath, Map<String, Object> properties)
	{
		LOGGER.info("Extracting general settings from node " + settingsNodePath);
		Preferences settingsNode = Preferences.userRoot().node(settingsNodePath);
		try
		{
			for(String settingKey:settingsNode.keys())
			{
				String settingValue = settingsNode.get(settingKey, "");
				String settingName = settingKeyToName(settingKey);
				if(LOGGER.isDebugEnabled()) LOGGER.debug("# Converted key " + settingKey + " to name " + settingName);
				//
				// handle known custom, specific and simple value settings
				// 
				if(settingValue.equals("NUIX-NULL-VALUE"))
				{
					if(LOGGER.isDebugEnabled()) LOGGER.debug("## " + settingName + " is " + settingValue + ", skipping");
				}
				else if(settingName.equals("calculateProcessingSize"))
				{
					if(settingValue.equals("true"))
					{
						properties.put("reportProcessingStatus", "physical_files");
						if(LOGGER.isDebugEnabled()) LOGGER.debug("## reportProcessingStatus is String (custom): physical_files");
					}
					else
					{
						properties.put("reportProcessingStatus", "none");
						if(LOGGER.isDebugEnabled()) LOGGER.debug("## reportProcessingStatus is String (custom): none");
					}
				}
				else if(settingValue.equals("true"))
				{
					properties.put(settingName, true);
					if(LOGGER.isDebugEnabled()) LOGGER.debug(settingName + " is Boolean: true");
				}
				else if(settingValue.equals("false"))
				{
					properties.put(settingName, false);
					if(LOGGER.isDebugEnabled()) LOGGER.debug("## " + settingName + " is Boolean: false");
				}
				
				//
				// handle general cases
				// 
				else if(isValueLong(settingValue))
				{
					long longValue = getLongValue(settingValue);
					properties.put(settingName, longValue);
					if(LOGGER.isDebugEnabled()) LOGGER.debug("## " + settingName + " is Long: " + settingValue + " parsed as " + longValue);
				}
				else if(settingValue.contains(","))
				{
					// Parts are not trimmed, so "a, b" gives "a" and " b".
					properties.put(settingName, settingValue.split(","));
					if(LOGGER.isDebugEnabled()) LOGGER.debug("## " + settingName + " is Array");
				}
				else if(settingName.equals("analysisLanguage"))
				{
					// Only the first two characters are kept, lower-cased; "English" gives "en".
					settingValue = settingValue.substring(0, 2).toLowerCase();
					properties.put(settingName, settingValue);
					if(LOGGER.isDebugEnabled()) LOGGER.debug("## " + settingName + " is String (2 lowercase): " + settingValue);
				}
				else
				{
					// Whitespace-only values are skipped, so they do not overwrite a value set by
					// an earlier node.
					settingValue = settingValue.trim();
					if(settingValue.length() > 0)
					{
						properties.put(settingName, settingValue);
						if(LOGGER.isDebugEnabled()) LOGGER.debug("## " + settingName + " is String (default, length:" + settingValue.length() + "): " + settingValue);
					}
					else 
					{
						if(LOGGER.isDebugEnabled()) LOGGER.debug("## " + settingName + " is String (blank), skipping");
					}
				}
			}
		}
		catch(java.util.prefs.BackingStoreException bse)
		{
			LOGGER.error("Error while listing properties.", bse);
		}
	}
}
