/*
 * Models a saved query in a matter, pairing a saved-query id with a VaultQuery. It can be created
 * empty or with a matter id handed to the VaultObject base. The nested page type carries saved
 * queries for paged listings. Its text forms either delegate to the query's summary or list the
 * display name, matter id and set fields.
 */
package com.ralravia.automate.utils.models.internal.vault;

import com.ralravia.automate.utils.models.internal.googleapi.PagedResponse;

import java.util.List;

public class VaultSavedQuery extends VaultObject
{
    private String savedQueryId;
    private VaultQuery query;

    public VaultSavedQuery() {}

    /**
     * Hands matterId to the VaultObject constructor, while the no-argument form leaves the base's
     * fields unset.
     */
    public VaultSavedQuery(final String matterId)
    {
        super(matterId);
    }

    /**
     * Page of saved queries filled through setSavedQueries and read by the PagedResponse base
     * through getValue.
     */
    public static class PagedVaultSavedQueryResponse extends PagedResponse<VaultSavedQuery>
    {
        private List<VaultSavedQuery> savedQueries;

        @Override
        public List<VaultSavedQuery> getValue()
        {
            return this.savedQueries;
        }

        public void setSavedQueries(final List<VaultSavedQuery> savedQueries)
        {
            this.savedQueries = savedQueries;
        }
    }

    public String getSavedQueryId()
    {
        return this.savedQueryId;
    }

    public void setSavedQueryId(final String savedQueryId)
    {
        this.savedQueryId = savedQueryId;
    }

    public VaultQuery getQuery()
    {
        return this.query;
    }

    public void setQuery(final VaultQuery query)
    {
        this.query = query;
    }

    /**
     * Returns an empty string when no query is set, and otherwise exactly the query's summary.
     */
    public String toUserPrintableString()
    {
        String str = "";
        if (this.query != null)
        {
            str += this.query.toUserPrintableString();
        }
        return str;
    }

    @Override
    public String toString()
    {
        // The display name and matter id come from VaultObject and are always printed, even when
        // null.
        String str = "SavedQuery{displayName=" + this.getDisplayName() + ",matterId=" + this.getMatterId();
        if (this.savedQueryId != null) { str += ",savedQueryId=" + this.savedQueryId; }
        if (this.query != null) { str += ",query=" + this.query; }

        return str + "}";
    }
}
