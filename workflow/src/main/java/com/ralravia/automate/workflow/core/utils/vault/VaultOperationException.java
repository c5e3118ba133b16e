package com.ralravia.automate.workflow.core.utils.vault;

/**
 * A general exception class used for issues specific to the Automate Workflow operation interface
 * rather than the API utility interface.
 */
public class VaultOperationException extends RuntimeException
{
    /**
     * Unchecked, so it can pass through code that does not declare IOException.
     */
    public VaultOperationException() {}

    public VaultOperationException(String message)
    {
        super(message);
    }
}
