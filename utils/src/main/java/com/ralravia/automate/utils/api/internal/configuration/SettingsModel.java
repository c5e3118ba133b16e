/*
 * Serializable map from string keys to inner maps of named object values.
 */
package com.ralravia.automate.utils.api.internal.configuration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SettingsModel extends HashMap<String, Map<String, Object>> implements Serializable {}
