package com.ralravia.automate.workflow.core.utils.vault;

/**
 * Used for expressing situations in which a requested Google Vault Matter or similar object does not exist
 */
public class VaultObjectDoesNotExistException extends IllegalArgumentException
{
    /**
     * Extends IllegalArgumentException, so callers catching that type also catch a missing Vault
     * object.
     */
    public VaultObjectDoesNotExistException() {}

    public VaultObjectDoesNotExistException(String message)
    {
        super(message);
    }
}
