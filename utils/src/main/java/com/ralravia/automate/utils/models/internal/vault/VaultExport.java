/*
 * Models a vault export: its id, an optional parent export id, the requester, the query it ran,
 * and its options, status, statistics and cloud storage destination. Instances are mutable and
 * filled through setters. The nested page type carries a list of exports for paged listings. There
 * are two text forms: a user-facing one that reduces to the query's own summary, and a toString
 * that adds the name and id.
 */
package com.ralravia.automate.utils.models.internal.vault;

import com.ralravia.automate.utils.models.internal.googleapi.PagedResponse;
import com.ralravia.automate.utils.models.internal.vault.export.CloudStorageSink;
import com.ralravia.automate.utils.models.internal.vault.export.ExportOptions;
import com.ralravia.automate.utils.models.internal.vault.export.ExportStats;
import com.ralravia.automate.utils.models.internal.vault.export.ExportStatus;

import java.util.List;

public class VaultExport extends VaultObject
{
    private String id;
    /**
     * Set only through its setter; nothing in this class reads it except the getter.
     */
    private String parentExportId;
    private UserInfo requester;
    private VaultQuery query;
    private ExportOptions exportOptions;
    private ExportStatus status;
    private ExportStats stats;
    private CloudStorageSink cloudStorageSink;

    /**
     * Page of exports whose list is supplied through setExports and returned by getValue, the
     * accessor the PagedResponse base overrides. The list is stored and returned as the same
     * reference.
     */
    public static class PagedVaultExportResponse extends PagedResponse<VaultExport>
    {
        private List<VaultExport> exports;

        @Override
        public List<VaultExport> getValue()
        {
            return this.exports;
        }

        public void setExports(final List<VaultExport> exports)
        {
            this.exports = exports;
        }
    }

    public String getId()
    {
        return this.id;
    }

    /**
     * Stores the argument unchanged as the export id read by getId and printed by toString.
     */
    public void setId(final String googleId)
    {
        this.id = googleId;
    }

    public String getParentExportId()
    {
        return this.parentExportId;
    }

    public void setParentExportId(final String parentExportId)
    {
        this.parentExportId = parentExportId;
    }

    public UserInfo getRequester()
    {
        return this.requester;
    }

    public void setRequester(final UserInfo requester)
    {
        this.requester = requester;
    }

    public VaultQuery getQuery()
    {
        return this.query;
    }

    public void setQuery(final VaultQuery query)
    {
        this.query = query;
    }

    public ExportOptions getExportOptions()
    {
        return this.exportOptions;
    }

    public void setExportOptions(final ExportOptions exportOptions)
    {
        this.exportOptions = exportOptions;
    }

    public ExportStatus getStatus()
    {
        return this.status;
    }

    public void setStatus(final ExportStatus status)
    {
        this.status = status;
    }

    public ExportStats getStats()
    {
        return this.stats;
    }

    public void setStats(final ExportStats stats)
    {
        this.stats = stats;
    }

    public CloudStorageSink getCloudStorageSink()
    {
        return this.cloudStorageSink;
    }

    public void setCloudStorageSink(final CloudStorageSink cloudStorageSink)
    {
        this.cloudStorageSink = cloudStorageSink;
    }

    /**
     * Returns an empty string when no query is set, and otherwise exactly the query's summary, so
     * the export's own name and id never appear here.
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
        // The inherited name is always printed, even when it is null. The id and query are
        // appended only when set, e.g. Export{name=x,id=7}.
        String str = "Export{name=" + this.getName();
        if (this.id != null) { str += ",id=" + this.id; }
        if (this.query != null) { str += ",query=" + this.query; }

        return str + "}";
    }
}
