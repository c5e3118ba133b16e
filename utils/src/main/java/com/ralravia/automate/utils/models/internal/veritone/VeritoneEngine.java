package com.ralravia.automate.utils.models.internal.veritone;

import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.FormattingUtils;

/**
 * <p>
 * This class represents a Veritone Engine set up for a service: its id, the name Veritone gives it
 * and the status found when the service was last tested. Subclasses add the languages that make up
 * the engine's key.
 * </p>
 */
public class VeritoneEngine {

	private String id;
	private String name;
	private Status status;

	/**
	 * Key of an engine doing the work for the given languages, in order; the same whatever the case
	 * of the languages.
	 */
	public static String getKey(String... languages) {
		// For example, getKey("EN", "Fr") gives "en-fr". The order of the languages matters.
		return String.join("-", languages).toLowerCase();
	}

	/**
	 * @return the key of this engine; an engine with no language has an empty key
	 */
	public String getKey() {
		return getKey(new String[0]);
	}

	public void normalize() {
		// Only the id is normalized; name and status are left as given.
		id = FormattingUtils.getNonEmptyTrimmedText(id);
	}

	/**
	 * Relies on normalize() having run first, so that a blank id has become null.
	 */
	public boolean isValid() {
		return id != null;
	}

	/**
	 * Clears the status before the engine is checked again.
	 */
	public void reset() {
		// Goes through getStatus, so an engine without a status gets a fresh one first instead of
		// a NullPointerException.
		getStatus().reset();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Lazily creates an empty Status, so this getter never returns null.
	 */
	public Status getStatus() {
		if (status == null) {
			status = new Status();
		}
		return status;
	}

	/**
	 * Accepts null. The next getStatus call then creates a new empty Status.
	 */
	public void setStatus(Status status) {
		this.status = status;
	}
}
