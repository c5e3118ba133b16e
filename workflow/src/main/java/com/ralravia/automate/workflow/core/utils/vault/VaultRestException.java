package com.ralravia.automate.workflow.core.utils.vault;

import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;

/**
 * Thrown for Google Vault request errors, such as a matter not matching the
 * requested state or a name matching more than one matter.
 */
public class VaultRestException extends ThirdPartyRestException
{
    /**
     * Unlike the other Vault exceptions, this extends the shared third-party REST exception type.
     */
    public VaultRestException(String message)
    {
        super(message);
    }
}
