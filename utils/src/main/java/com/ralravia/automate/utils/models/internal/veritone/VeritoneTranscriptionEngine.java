/*
 * Extends VeritoneEngine with a target language that feeds the key, normalization and validity
 * check.
 */
package com.ralravia.automate.utils.models.internal.veritone;

import com.ralravia.automate.utils.general.FormattingUtils;

/**
 * <p>
 * This class represents a Veritone Transcription Engine
 * </p>
 */
public class VeritoneTranscriptionEngine extends VeritoneEngine {
	
	private String targetLanguage;
	
	@Override
	public String getKey() {
		return getKey(targetLanguage);
	}
	
	@Override
	public void normalize() {
		super.normalize();
		
		targetLanguage = FormattingUtils.getNonEmptyTrimmedText(targetLanguage);
	}
	
	/**
	 * Checks the parent's rules first, then rejects a null language; the field is tested as
	 * stored, so normalize should run first.
	 */
	@Override
	public boolean isValid() {
		if (!super.isValid()) {
			return false;
		}
		
		if (targetLanguage == null) {
			return false;
		}
		
		return true;
	}
	
	public void setTargetLanguage(String targetLanguage)
	{
		this.targetLanguage = targetLanguage;
	}
	
	public String getTargetLanguage() {
		return targetLanguage;
	}

	
	
}
