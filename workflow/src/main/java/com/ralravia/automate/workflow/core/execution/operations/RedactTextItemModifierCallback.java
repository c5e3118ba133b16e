package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.Set;

import nuix.Item;
import nuix.ItemModifier;
import nuix.ItemModifierCallback;

// Callback called by nuix API to redact text on Nuix items.
// If redaction cannot be performed on one item, we store this item so it can be tagged
class RedactTextItemModifierCallback implements ItemModifierCallback {
	
	/**
	 * Failures are logged with the ReplaceTextFromFileModifierCallback class as the logger name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextFromFileModifierCallback.class);
	
	private Item item;
	private String replacedText;
	/**
	 * The set is shared across the callbacks the caller creates, so if modifications run in
	 * parallel it must be safe for concurrent adds.
	 */
	Set<Item> failedItems;
	
	RedactTextItemModifierCallback(Item item, String replacedText, Set<Item> failedItems) {
		this.item = item;
		this.replacedText = replacedText;
		this.failedItems = failedItems;
	}

	@Override
	public void execute(ItemModifier itemModifier) {
		try {
			itemModifier.replaceText(replacedText);
		}
		catch(Exception e) {
			failedItems.add(item);
			LOGGER.error("Cannot redact text for item with guid " + item.getGuid(), e);
		}
	}
}
