package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * One setting of an operation. Identity is the operation id together with the setting name.
 */
public class OperationSetting implements Serializable {

	private String operationId;
	private String settingName;
	private String settingValue;

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getSettingName() {
		return settingName;
	}

	public void setSettingName(String settingName) {
		this.settingName = settingName;
	}

	public String getSettingValue() {
		return settingValue;
	}

	public void setSettingValue(String settingValue) {
		this.settingValue = settingValue;
	}

	@Override
	public int hashCode() {
		// Multiplying by 7 keeps swapped values apart. Hashes 3 and 5 give 26, while 5 and 3 give
		// 38. Both fields must be non-null.
		return (operationId.hashCode() * 7) + settingName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Only the id and name are compared, so a setting with a changed value is still the same
		// setting.
		return operationId.equals(((OperationSetting) obj).operationId) && settingName.equals(((OperationSetting) obj).settingName);
	}
}
