/*
 * Models a vault search query: a corpus, a data scope and a search method, plus free-text terms, a
 * time window and a time zone. Several location-info objects are available, and the one that
 * applies is chosen by the search method, next to per-corpus option blocks. VaultExport and
 * VaultSavedQuery both embed this class and delegate their user-facing text to
 * toUserPrintableString. That method switches on method and reads only the matching info object,
 * so the method and its info object have to be set together. toString gives a fuller debug view
 * that prints only the fields that are set.
 */
package com.ralravia.automate.utils.models.internal.vault;

import com.ralravia.automate.utils.models.internal.vault.query.AccountInfo;
import com.ralravia.automate.utils.models.internal.vault.query.DataScope;
import com.ralravia.automate.utils.models.internal.vault.query.DriveOptions;
import com.ralravia.automate.utils.models.internal.vault.query.HangoutsChatInfo;
import com.ralravia.automate.utils.models.internal.vault.query.HangoutsChatOptions;
import com.ralravia.automate.utils.models.internal.vault.query.MailOptions;
import com.ralravia.automate.utils.models.internal.vault.query.OrgUnitInfo;
import com.ralravia.automate.utils.models.internal.vault.query.SearchMethod;
import com.ralravia.automate.utils.models.internal.vault.query.SharedDriveInfo;
import com.ralravia.automate.utils.models.internal.vault.query.SitesUrlInfo;
import com.ralravia.automate.utils.models.internal.vault.query.VoiceOptions;

public class VaultQuery
{
    private CorpusType          corpus;
    private DataScope           dataScope;
    /**
     * Decides which one of the info fields below toUserPrintableString reads; the others may
     * remain null.
     */
    private SearchMethod        method;
    /**
     * Free-text search terms, stored and printed as given.
     */
    private String              terms;
    /**
     * The start time, end time and time zone are plain strings that this class never parses or
     * checks against each other.
     */
    private String              startTime;
    private String              endTime;
    private String              timeZone;
    /**
     * Location descriptions. toUserPrintableString reads accountInfo, orgUnitInfo,
     * sharedDriveInfo, sitesUrlInfo or hangoutsChatInfo according to method.
     */
    private AccountInfo         accountInfo;
    private OrgUnitInfo         orgUnitInfo;
    private HangoutsChatInfo    hangoutsChatInfo;
    private SharedDriveInfo     sharedDriveInfo;
    private SitesUrlInfo        sitesUrlInfo;
    /**
     * Per-corpus option blocks. Neither toUserPrintableString nor toString reads them, so they
     * affect no text output.
     */
    private MailOptions         mailOptions;
    private DriveOptions        driveOptions;
    private HangoutsChatOptions hangoutsChatOptions;
    private VoiceOptions        voiceOptions;

    public CorpusType getCorpus()
    {
        return corpus;
    }

    public void setCorpus(final CorpusType corpus)
    {
        this.corpus = corpus;
    }

    public DataScope getDataScope()
    {
        return dataScope;
    }

    public void setDataScope(final DataScope dataScope)
    {
        this.dataScope = dataScope;
    }

    public SearchMethod getMethod()
    {
        return method;
    }

    public void setMethod(final SearchMethod method)
    {
        this.method = method;
    }

    public String getTerms()
    {
        return terms;
    }

    public void setTerms(final String terms)
    {
        this.terms = terms;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(final String startTime)
    {
        this.startTime = startTime;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public void setEndTime(final String endTime)
    {
        this.endTime = endTime;
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(final String timeZone)
    {
        this.timeZone = timeZone;
    }

    public AccountInfo getAccountInfo()
    {
        return accountInfo;
    }

    public void setAccountInfo(final AccountInfo accountInfo)
    {
        this.accountInfo = accountInfo;
    }

    public OrgUnitInfo getOrgUnitInfo()
    {
        return orgUnitInfo;
    }

    public void setOrgUnitInfo(final OrgUnitInfo orgUnitInfo)
    {
        this.orgUnitInfo = orgUnitInfo;
    }

    public HangoutsChatInfo getHangoutsChatInfo()
    {
        return hangoutsChatInfo;
    }

    public void setHangoutsChatInfo(final HangoutsChatInfo hangoutsChatInfo)
    {
        this.hangoutsChatInfo = hangoutsChatInfo;
    }

    public SharedDriveInfo getSharedDriveInfo()
    {
        return sharedDriveInfo;
    }

    public void setSharedDriveInfo(final SharedDriveInfo sharedDriveInfo)
    {
        this.sharedDriveInfo = sharedDriveInfo;
    }

    public SitesUrlInfo getSitesUrlInfo()
    {
        return sitesUrlInfo;
    }

    public void setSitesUrlInfo(final SitesUrlInfo sitesUrlInfo)
    {
        this.sitesUrlInfo = sitesUrlInfo;
    }

    public MailOptions getMailOptions()
    {
        return mailOptions;
    }

    public void setMailOptions(final MailOptions mailOptions)
    {
        this.mailOptions = mailOptions;
    }

    public DriveOptions getDriveOptions()
    {
        return driveOptions;
    }

    public void setDriveOptions(final DriveOptions driveOptions)
    {
        this.driveOptions = driveOptions;
    }

    public HangoutsChatOptions getHangoutsChatOptions()
    {
        return hangoutsChatOptions;
    }

    public void setHangoutsChatOptions(final HangoutsChatOptions hangoutsChatOptions)
    {
        this.hangoutsChatOptions = hangoutsChatOptions;
    }

    public VoiceOptions getVoiceOptions()
    {
        return voiceOptions;
    }

    public void setVoiceOptions(final VoiceOptions voiceOptions)
    {
        this.voiceOptions = voiceOptions;
    }

    /**
     * Starts from the localized corpus and method labels and appends one count or id for the
     * chosen method. For example, ACCOUNT with three emails gives "..., email count: 3". corpus
     * and method must be non-null, because a switch on a null enum throws NullPointerException.
     * The matching info object and its list must also be non-null.
     */
    public String toUserPrintableString()
    {
        String str = "service: " + this.corpus.toLocalizedString() + ", location type: " + this.method.toLocalizedString();
        switch (this.method)
        {
            case ACCOUNT:
                str += ", email count: " + this.accountInfo.getEmails().size();
                break;
            case ORG_UNIT:
                // ORG_UNIT is the only case that prints an identifier instead of a count.
                str += ", org unit: " + this.orgUnitInfo.getOrgUnitId();
                break;
            case SHARED_DRIVE:
                str += ", shared drive count: " + this.sharedDriveInfo.getSharedDriveIds().size();
                break;
            case SITES_URL:
                str += ", sites count: " + this.sitesUrlInfo.getUrls().size();
                break;
            case ROOM:
                // Counts the entries returned by the Hangouts Chat info's getRoomId.
                str += ", chat space count: " + this.hangoutsChatInfo.getRoomId().size();
                break;
            // Any other method, such as ENTIRE_ORG, adds nothing beyond the two labels.
            default:
                break;
        }

        return str;
    }

    @Override
    public String toString()
    {
        // The corpus, method and data scope always appear, possibly as null. Other fields are
        // appended only when set, and the option blocks never appear.
        String str = "Query{corpusType=" + this.corpus + ",method=" + this.method + ",dataScope=" + this.dataScope;
        if (this.terms != null) { str += ",terms=" + this.terms; }
        if (this.timeZone != null) { str += ",timeZone=" + this.timeZone; }
        if (this.startTime != null) { str += ",startTime=" + this.startTime; }
        if (this.endTime != null) { str += ",endTime=" + this.endTime; }
        if (this.accountInfo != null) { str += ",accountInfo=" + this.accountInfo; }
        if (this.orgUnitInfo != null) { str += ",orgUnitInfo=" + this.orgUnitInfo; }
        if (this.hangoutsChatInfo != null) { str += ",hangoutsChatInfo=" + this.hangoutsChatInfo; }
        if (this.sitesUrlInfo != null) { str += ",sitesUrlInfo=" + this.sitesUrlInfo; }
        if (this.sharedDriveInfo != null) { str += ",sharedDriveInfo=" + this.sharedDriveInfo; }

        return str + "}";
    }
}
