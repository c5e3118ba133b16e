/*
 * Extends VeritoneEngine with a source and a target language, both used in the key, normalization
 * and validity check.
 */
package com.ralravia.automate.utils.models.internal.veritone;

import com.ralravia.automate.utils.general.FormattingUtils;

/**
 * <p>
 * This class represents a Veritone Translation Engine
 * </p>
 */
public class VeritoneTranslationEngine extends VeritoneEngine {
	
	private String sourceLanguage;
	private String targetLanguage;
	
	@Override
	public String getKey() {
		// The parent's getKey receives the source language and then the target language, in that
		// order.
		return getKey(sourceLanguage, targetLanguage);
	}
	
	@Override
	public void normalize() {
		super.normalize();
		
		sourceLanguage = FormattingUtils.getNonEmptyTrimmedText(sourceLanguage);
		targetLanguage = FormattingUtils.getNonEmptyTrimmedText(targetLanguage);
	}
	
	/**
	 * Fails if the parent check fails or either language is null; normalize should run first,
	 * since the fields are tested as stored.
	 */
	@Override
	public boolean isValid() {
		if (!super.isValid()) {
			return false;
		}
		
		if (sourceLanguage == null) {
			return false;
		}
		
		if (targetLanguage == null) {
			return false;
		}
		
		return true;
	}
	
	public void setSourceLanguage(String sourceLanguage) {
		this.sourceLanguage = sourceLanguage;
	}
	
	public void setTargetLanguage(String targetLanguage)
	{
		this.targetLanguage = targetLanguage;
	}
	
	public String getSourceLanguage() {
		return sourceLanguage;
	}
	
	public String getTargetLanguage() {
		return targetLanguage;
	}
	
}
