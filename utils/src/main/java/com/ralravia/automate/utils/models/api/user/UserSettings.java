package com.ralravia.automate.utils.models.api.user;

import com.ralravia.automate.utils.api.configuration.Setting;

import java.io.Serializable;
import java.util.HashMap;

/**
 * User Settings
 */
public class UserSettings extends HashMap<String, Setting> implements Serializable {
}
