/*
 * Gives Nuix an item-modifier callback that replaces an item's text with the contents of a given
 * file, decoded with a given charset. A failure is logged together with the file's absolute path
 * and is not rethrown.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.File;
import java.nio.charset.Charset;

import nuix.ItemModifier;
import nuix.ItemModifierCallback;

/**
 * Replaces an item's text with the contents of a text file.
 *
 */
class ReplaceTextFromFileModifierCallback implements ItemModifierCallback
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextFromFileModifierCallback.class);

	private File textFile;
	private Charset charset;

	/**
	 * The file and charset are kept as given and are first used when Nuix calls execute.
	 */
	ReplaceTextFromFileModifierCallback(File textFile, Charset charset)
	{
		this.textFile = textFile;
		this.charset = charset;
	} // ReplaceTextFromFileModifierCallback()

	@Override
	public void execute(ItemModifier itemModifier)
	{
		try
		{
			itemModifier.replaceTextFromFile(textFile, charset);
		} // try

		catch (Exception e)
		{
			LOGGER.error("Cannot replace text from file " + textFile.getAbsolutePath(), e);
		} // catch
	} // execute()
}
