/*
 * A serializable map from string keys to arbitrary values, adding nothing to HashMap.
 */
package com.ralravia.automate.utils.api.configuration;

import java.io.Serializable;
import java.util.HashMap;

public class Setting extends HashMap<String, Object> implements Serializable {
}
