/*
 * Two constants plus fromString, which matches names ignoring case ("job" yields JOB) and returns
 * null otherwise.
 */
package com.ralravia.automate.utils.models.api.comment;

/**
 * Object Types for comments
 */

public enum ObjectType {
	JOB,
	COMMENT;
	
	public static ObjectType fromString(String type) {
		for (ObjectType value : ObjectType.values()) {
			if(value.name().equalsIgnoreCase(type)) return value;
		}
		return null;
    }
}
