package com.ralravia.automate.workflow.core.utils.general;

/**
 * Listener notified for each line of output.
 */
public interface OutputListener {

    /**
     * Called when a line of output has been produced.
     *
     * @param line - a string representing a line of output
     */
    void lineOutputted(String line);
}
