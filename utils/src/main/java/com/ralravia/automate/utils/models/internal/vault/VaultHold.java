/*
 * Models a vault hold on one corpus that covers either a list of accounts or a single org unit,
 * along with an optional held query and an update time. getSearchMethod derives the hold's mode
 * from whether the account list has entries. getHeldLocations and toUserPrintableString both
 * branch on that derived mode, so the account list's contents decide which of the two location
 * fields they read. The update time can arrive as a number or as text parsed by the inherited
 * parseDateTime. The nested page type carries holds for paged listings.
 */
package com.ralravia.automate.utils.models.internal.vault;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.models.internal.googleapi.PagedResponse;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldAccount;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldLocation;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldOrgUnit;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldQuery;
import com.ralravia.automate.utils.models.internal.vault.query.SearchMethod;

import java.util.ArrayList;
import java.util.List;

public class VaultHold extends VaultObject
{
    private String             holdId;
    private CorpusType         corpus;
    /**
     * Filled either directly or by setUpdateTime, whichever setter runs last.
     */
    private Long               updatedDate;
    private List<HeldAccount>  accounts;
    private HeldOrgUnit        orgUnit;
    private HeldQuery          query;

    /**
     * Page of holds whose list is supplied through setHolds and returned by getValue for the
     * PagedResponse base.
     */
    public static class PagedVaultHoldResponse extends PagedResponse<VaultHold>
    {
        private List<VaultHold> holds;

        @Override
        public List<VaultHold> getValue()
        {
            return this.holds;
        }

        public void setHolds(final List<VaultHold> holds)
        {
            this.holds = holds;
        }
    }

    /**
     * A non-empty account list yields ACCOUNT. Anything else, including a null or empty list,
     * yields ORG_UNIT even when orgUnit is null too. JsonIgnore keeps this derived value out of
     * JSON handling.
     */
    @JsonIgnore
    public SearchMethod getSearchMethod()
    {
        if (this.accounts != null && !this.accounts.isEmpty()) { return SearchMethod.ACCOUNT; }

        return SearchMethod.ORG_UNIT;
    }

    /**
     * Builds a fresh list on each call, so changing the result does not change the hold. For
     * example, accounts holding two entries, one of them null, give one location. In org-unit mode
     * the result has zero or one entry, and it is empty when orgUnit is null.
     */
    @JsonIgnore
    public List<HeldLocation> getHeldLocations()
    {
        final List<HeldLocation> heldLocations = new ArrayList<>();
        switch (this.getSearchMethod())
        {
            case ACCOUNT:
                if (this.accounts != null)
                {
                    for (final HeldAccount heldAccount : this.accounts)
                    {
                        // Null entries in the account list are skipped rather than wrapped.
                        if (heldAccount != null) { heldLocations.add(new HeldLocation(heldAccount)); }
                    }
                }
                break;
            case ORG_UNIT:
                if (this.orgUnit != null)
                {
                    heldLocations.add(new HeldLocation(this.orgUnit));
                }
                break;
            default:
                break;
        }
        return heldLocations;
    }

    public String getHoldId()
    {
        return this.holdId;
    }

    public void setHoldId(final String holdId)
    {
        this.holdId = holdId;
    }

    public CorpusType getCorpus()
    {
        return this.corpus;
    }

    public void setCorpus(final CorpusType corpus)
    {
        this.corpus = corpus;
    }

    public Long getUpdatedDate()
    {
        return this.updatedDate;
    }

    public void setUpdatedDate(final Long updatedDate)
    {
        this.updatedDate = updatedDate;
    }

    /**
     * Converts a text timestamp with the inherited parseDateTime and overwrites whatever
     * setUpdatedDate stored before.
     */
    public void setUpdateTime(final String updateTime)
    {
        this.updatedDate = this.parseDateTime(updateTime);
    }

    public List<HeldAccount> getAccounts()
    {
        return this.accounts;
    }

    public void setAccounts(final List<HeldAccount> accounts)
    {
        this.accounts = accounts;
    }

    public HeldOrgUnit getOrgUnit()
    {
        return this.orgUnit;
    }

    public void setOrgUnit(final HeldOrgUnit orgUnit)
    {
        this.orgUnit = orgUnit;
    }

    public HeldQuery getQuery()
    {
        return this.query;
    }

    public void setQuery(final HeldQuery query)
    {
        this.query = query;
    }

    /**
     * The output is the localized corpus and location-type labels, then the email count in account
     * mode or the org unit id otherwise, e.g. "..., email count: 3". corpus must be set, and in
     * org-unit mode orgUnit must be set, because both are dereferenced without checks.
     */
    public String toUserPrintableString()
    {
        final SearchMethod searchMethod = this.getSearchMethod();
        String str = "service: " + this.corpus.toLocalizedString() + ", location type: " + searchMethod.toLocalizedString();
        if (searchMethod == SearchMethod.ACCOUNT)
        {
            str += ", email count: " + this.accounts.size();
        }
        else if (searchMethod == SearchMethod.ORG_UNIT)
        {
            str += ", org unit: " + this.orgUnit.getOrgUnitId();
        }

        return str;
    }

    @Override
    public String toString()
    {
        // The corpus is always printed, even when null. Accounts are shown only as a count, e.g.
        // accounts=[3], and never as individual entries.
        String str = "Hold{name=" + this.getName() + ",corpus=" + this.corpus;
        if (this.holdId != null) { str += ",holdId=" + this.holdId; }
        if (this.updatedDate != null) { str += ",updatedDate=" + this.updatedDate; }
        if (this.accounts != null) { str += ",accounts=[" + this.accounts.size() + "]"; }
        if (this.orgUnit != null) { str += ",orgUnit=" + this.orgUnit; }
        if (this.query != null) { str += ",query=" + this.query; }

        return str + "}";
    }
}
