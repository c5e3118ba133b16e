/*
 * Gives Nuix an item-modifier callback that replaces an item's text with a fixed string. A failure
 * is logged and not rethrown.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import nuix.ItemModifier;
import nuix.ItemModifierCallback;

public class ReplaceTextFromStringModifierCallback implements ItemModifierCallback
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextFromFileModifierCallback.class);

	private final String text;

	/**
	 * The class is public but its constructor is package-private, so only code in this package can
	 * create it.
	 */
	ReplaceTextFromStringModifierCallback(String text)
	{
		this.text = text;
	} // ReplaceTextFromStringModifierCallback()

	@Override
	public void execute(ItemModifier itemModifier)
	{
		try
		{
			itemModifier.replaceText(text);
		} // try

		catch (Exception e)
		{
			LOGGER.error("Cannot replace text", e);
		} // catch
	} // execute()
}
