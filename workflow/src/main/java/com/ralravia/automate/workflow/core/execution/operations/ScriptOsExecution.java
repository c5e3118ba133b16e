/*
 * Starts an OS command through ProcessBuilder, with the command and each argument as separate
 * elements, and returns without waiting for the process or reading its output.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Nuix Script OS Execution.
 *
 * Implements:
 * OS Command Execution.
 */
public class ScriptOsExecution {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptOsExecution.class);

    /**
     * arguments must not be null, since Arrays.asList of a null array throws NullPointerException;
     * an empty array runs the command alone.
     */
    public void runCommand (final String command, final String[] arguments) throws IOException {
        ProcessBuilder builder = new ProcessBuilder();

		List<String> commandList = new ArrayList<String>();
		commandList.add(command);
		commandList.addAll(Arrays.asList(arguments));

		builder.command(commandList);

		// Joining with " | " makes argument boundaries visible in the log.
		LOGGER.info("OsExecution command: " + String.join(" | ", commandList));
		builder.start();
    }
}
