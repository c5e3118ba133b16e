/*
 * Gives Nuix an item-modifier callback that replaces an item's text with an empty string. Any
 * failure is logged and not rethrown.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import nuix.Item;
import nuix.ItemModifier;
import nuix.ItemModifierCallback;

class RemoveTextItemModifierCallback implements ItemModifierCallback
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextFromFileModifierCallback.class);

	/**
	 * The item argument is accepted but not stored or used.
	 */
	RemoveTextItemModifierCallback(Item item)
	{
	} // RemoveTextItemModifierCallback()

	@Override
	public void execute(ItemModifier itemModifier)
	{
		try
		{
			itemModifier.replaceText("");
		} // try

		catch (Throwable e)
		{
			LOGGER.error("Cannot remove text from file", e);
		} // catch
	} // execute()
}
