/*
 * Models a vault matter as a VaultObject plus its state. A nested page type holds a list of
 * matters, set through setMatters and read by the PagedResponse base through getValue.
 */
package com.ralravia.automate.utils.models.internal.vault;

import com.ralravia.automate.utils.models.internal.googleapi.PagedResponse;

import java.util.List;

public class VaultMatter extends VaultObject
{
    /**
     * Stays null until set; no default state is assumed.
     */
    private MatterState state;

    public static class PagedVaultMatterResponse extends PagedResponse<VaultMatter>
    {
        private List<VaultMatter> matters;

        @Override
        public List<VaultMatter> getValue()
        {
            return this.matters;
        }

        public void setMatters(final List<VaultMatter> matters)
        {
            this.matters = matters;
        }
    }

    public MatterState getState()
    {
        return state;
    }

    public void setState(final MatterState state)
    {
        this.state = state;
    }
}
