/*
 * Mutable holder for a keystore's path and password, the passwords of individual keys, and a
 * target string, all set through the constructor and changeable by setters.
 */
package com.ralravia.automate.workflow.core.execution.options.configuration;

import java.util.Map;

public class KeystoreFile {
	private String keystoreFilePath;
	private String keystoreFilePassword;
	/**
	 * Entries map a string to an Object value, so callers must cast each value they read.
	 */
	private Map<String,Object> keyPasswords;
	private String target;
	
	/**
	 * Stores every argument as given, without null checks or copying, so later changes to the
	 * passed map show through getKeyPasswords.
	 */
	public KeystoreFile(String keystoreFilePath, String keystoreFilePassword, Map<String,Object> keyPasswords,
			String target) {
		this.keystoreFilePath = keystoreFilePath;
		this.keystoreFilePassword = keystoreFilePassword;
		this.keyPasswords = keyPasswords;
		this.target = target;
	}
	
	public String getKeystoreFilePath() {
		return keystoreFilePath;
	}

	public void setKeystoreFilePath(String keystoreFilePath) {
		this.keystoreFilePath = keystoreFilePath;
	}

	public String getKeystoreFilePassword() {
		return keystoreFilePassword;
	}

	public void setKeystoreFilePassword(String keystoreFilePassword) {
		this.keystoreFilePassword = keystoreFilePassword;
	}

	public Map<String, Object> getKeyPasswords() {
		return keyPasswords;
	}

	public void setKeyPasswords(Map<String, Object> keyPasswords) {
		this.keyPasswords = keyPasswords;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
